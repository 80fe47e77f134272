package com.elravo.fzmobile.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player as the game tells the overlay. {@link #toString()} gives a JavaScript object
 * literal (JSON) that is passed to the page's callbacks.
 */
public class PlayerInfo {
	private final String userId;
	private final String username;
	private final long scores;

	public PlayerInfo(String userId, String username, long scores) {
		this.userId = userId;
		this.username = username;
		this.scores = scores;
	}

	public String getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public long getScores() {
		return scores;
	}

	@Override
	public String toString() {
		try {
			JSONObject json = new JSONObject();
			// Null fields become JSON null instead of being left out, so the page always sees all
			// three keys.
			json.put("user_id", userId == null ? JSONObject.NULL : userId);
			json.put("user_name", username == null ? JSONObject.NULL : username);
			json.put("user_scores", scores);
			return json.toString();
		} catch (JSONException e) {
			// "null" keeps the result a valid JavaScript literal.
			return "null";
		}
	}
}
