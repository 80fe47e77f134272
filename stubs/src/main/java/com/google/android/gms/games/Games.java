// Stand-in for Google Play Games' Games entry points: the player is the client's signed-in Google account;
// unlocked achievements and best leaderboard scores are kept on the device, in the SharedPreferences
// "gms_games_<account>". The achievement and leaderboard screens are plain intents.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final PlayersApi Players = new PlayersApi();

    public static String getCurrentAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }

    private static SharedPreferences store(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getContext().getSharedPreferences("gms_games_" + client.getAccountName(), 0);
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            store(client).edit().putBoolean("achievement_" + id, true).commit();
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class LeaderboardsApi {
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            SharedPreferences prefs = store(client);
            if (score > prefs.getLong("leaderboard_" + leaderboardId, Long.MIN_VALUE)) {
                prefs.edit().putLong("leaderboard_" + leaderboardId, score).commit();
            }
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }
    }

    public static final class PlayersApi {
        /**
         * Gives the account name, whereas Play Games returns its own player id rather than an
         * account name.
         */
        public String getCurrentPlayerId(GoogleApiClient client) {
            return client.getAccountName();
        }

        public Player getCurrentPlayer(GoogleApiClient client) {
            // The display name is the part of the account name before the first '@'; Play Games
            // gives the player's profile name.
            return new Player(client.getAccountName().split("@")[0]);
        }
    }

    public static final class Player {
        private final String displayName;

        Player(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
