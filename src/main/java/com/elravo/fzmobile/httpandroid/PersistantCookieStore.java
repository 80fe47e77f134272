/*
 * Keeps HTTP client cookies in two places: an in-memory concurrent map and a private
 * SharedPreferences file. Each cookie is stored as a JSON string under a name|domain|path key. The
 * constructor reloads every readable stored entry and then purges the expired ones. Each mutation
 * updates the map and commits the same key to preferences, so the two stay in step. addCookies
 * turns plain name=value texts into cookies scoped to one host with path / and passes each one
 * through addCookie.
 */
package com.elravo.fzmobile.httpandroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CookieStore for HttpManager that keeps its cookies in the app's preferences, so a session
 * outlives the process. Cookies with the same name, domain and path replace each other.
 */
public class PersistantCookieStore implements CookieStore {
	private static final String PREFS_NAME = "FzCookieStore";

	private final Logger logger = Logger.getLogger("PersistantCookieStore");
	private final SharedPreferences prefs;
	/**
	 * Keyed by keyOf. It is a ConcurrentHashMap so getCookies can copy the values without taking
	 * the store's lock.
	 */
	private final Map<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();

	public PersistantCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// String.valueOf accepts any stored type. decode returns null for anything that is not
			// a readable JSON cookie, and such entries are skipped here.
			Cookie cookie = decode(String.valueOf(entry.getValue()));
			if (cookie != null) {
				cookies.put(entry.getKey(), cookie);
			}
		}
		clearExpired(new Date());
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		if (cookie == null) {
			return;
		}
		String key = keyOf(cookie);
		// An expired cookie acts as a deletion, removing any stored cookie with the same name,
		// domain and path.
		if (cookie.isExpired(new Date())) {
			cookies.remove(key);
			prefs.edit().remove(key).commit();
		} else {
			cookies.put(key, cookie);
			prefs.edit().putString(key, encode(cookie)).commit();
		}
	}

	/**
	 * Adds cookies given as "name=value" texts (as a WebView's CookieManager gives them) for the
	 * host of baseUrl.
	 */
	public void addCookies(String[] cookieTexts, String baseUrl) {
		// URI.create throws IllegalArgumentException on a malformed baseUrl. The resulting host
		// becomes the domain of every cookie added in this call.
		String host = URI.create(baseUrl).getHost();
		for (String text : cookieTexts) {
			int eq = text.indexOf('=');
			// Only the first '=' splits. For example "sid = ab=c" gives name "sid" and value
			// "ab=c". A text without '=' becomes a cookie with an empty value, and blank names are
			// skipped.
			String name = (eq < 0 ? text : text.substring(0, eq)).trim();
			if (name.length() == 0) {
				continue;
			}
			BasicClientCookie cookie = new BasicClientCookie(name, eq < 0 ? "" : text.substring(eq + 1).trim());
			cookie.setDomain(host);
			cookie.setPath("/");
			addCookie(cookie);
		}
	}

	public synchronized void removeCookie(Cookie cookie) {
		String key = keyOf(cookie);
		cookies.remove(key);
		prefs.edit().remove(key).commit();
	}

	@Override
	public List<Cookie> getCookies() {
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = false;
		SharedPreferences.Editor editor = prefs.edit();
		// An explicit iterator lets entries be removed during the walk. The preference removals go
		// into one editor, which is committed only if something was removed.
		for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Cookie> entry = it.next();
			if (entry.getValue().isExpired(date)) {
				it.remove();
				editor.remove(entry.getKey());
				removed = true;
			}
		}
		if (removed) {
			editor.commit();
		}
		return removed;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		prefs.edit().clear().commit();
	}

	private static String keyOf(Cookie cookie) {
		// For example, name sid, domain host and path / give "sid|host|/". A null domain or path
		// appears as "null" in the key.
		return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
	}

	private String encode(Cookie cookie) {
		try {
			JSONObject json = new JSONObject();
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue());
			// putOpt skips null values, so a cookie without a domain or path stores no such key,
			// and decode then leaves those fields unset.
			json.putOpt("domain", cookie.getDomain());
			json.putOpt("path", cookie.getPath());
			if (cookie.getExpiryDate() != null) {
				json.put("expiry", cookie.getExpiryDate().getTime());
			}
			json.put("secure", cookie.isSecure());
			json.put("version", cookie.getVersion());
			return json.toString();
		} catch (JSONException e) {
			logger.log(Level.WARNING, "Can't store cookie " + cookie.getName(), e);
			// On failure an empty string is stored, and new JSONObject("") in decode will throw,
			// so that entry is skipped on the next load.
			return "";
		}
	}

	private Cookie decode(String text) {
		try {
			JSONObject json = new JSONObject(text);
			BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", ""));
			if (json.has("domain")) {
				cookie.setDomain(json.getString("domain"));
				// The attribute is set as well as the field, so the restored cookie reports the
				// domain and path through both getDomain/getPath and its attribute map.
				cookie.setAttribute(ClientCookie.DOMAIN_ATTR, json.getString("domain"));
			}
			if (json.has("path")) {
				cookie.setPath(json.getString("path"));
				cookie.setAttribute(ClientCookie.PATH_ATTR, json.getString("path"));
			}
			if (json.has("expiry")) {
				// The expiry is stored as epoch milliseconds. A cookie without one is treated as a
				// session cookie by BasicClientCookie and never counts as expired.
				cookie.setExpiryDate(new Date(json.getLong("expiry")));
			}
			cookie.setSecure(json.optBoolean("secure"));
			cookie.setVersion(json.optInt("version"));
			return cookie;
		} catch (JSONException e) {
			logger.log(Level.WARNING, "Dropping unreadable stored cookie", e);
			return null;
		}
	}
}
