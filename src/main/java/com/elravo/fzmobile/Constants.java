package com.elravo.fzmobile;

import java.net.URI;

/**
 * Holds constants only and is never instantiated.
 */
public final class Constants {

	/**
	 * Address the id of a push the player opened is appended to, to confirm the opening to the
	 * push server. A setting: the game (or a test) points it at its server.
	 */
	public static volatile URI GCM_CLICK_CALLBACK_URI = URI.create("http://localhost/push/opened/");

	private Constants() {
	}

	/**
	 * A page of the overlay: a path on the overlay host (news, clans) or, for any other value,
	 * an anchor of the start page.
	 */
	public static final class Location {
		public static final Location PAGE_EMPTY = new Location("");
		public static final Location PAGE_NEWS = new Location("/news");
		public static final Location PAGE_CLANS = new Location("/clans");

		private final String location;

		/**
		 * null becomes "", so new Location(null) equals PAGE_EMPTY and toString never returns
		 * null.
		 */
		public Location(String location) {
			this.location = location == null ? "" : location;
		}

		@Override
		public boolean equals(Object o) {
			// Equality depends only on the text, so any Location built from "/news" equals
			// PAGE_NEWS. hashCode follows the same text.
			return o instanceof Location && ((Location) o).location.equals(location);
		}

		@Override
		public int hashCode() {
			return location.hashCode();
		}

		@Override
		public String toString() {
			return location;
		}
	}
}
