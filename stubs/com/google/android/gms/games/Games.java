// Stand-in for Google Play services (a sign-in and game service not had here): the games API. Scores,
// unlocked achievements and event counts are kept in memory; the leaderboard and achievements
// screens are intents that carry what is kept.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Scores, achievements and event counts ignore the client here and live in static collections for
 * the whole process, lost with it; a lower score never replaces a kept one, whatever order the
 * leaderboard uses.
 */
public final class Games {
    public static String getCurrentAccountName(GoogleApiClient client) {
        return client.getAccount().name;
    }

    public static final class Players {
        public static String getCurrentPlayerId(GoogleApiClient client) {
            return UUID.nameUUIDFromBytes(client.getAccount().name.getBytes()).toString();
        }
    }

    public static final class Leaderboards {
        private static final Map<String, Long> scores = new HashMap<>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Long best = scores.get(leaderboardId);
            if (best == null || score > best) {
                scores.put(leaderboardId, score);
            }
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
            intent.putExtra("leaderboard", leaderboardId);
            intent.putExtra("score", scores.get(leaderboardId));
            return intent;
        }
    }

    public static final class Achievements {
        private static final ArrayList<String> unlocked = new ArrayList<>();

        public static void unlock(GoogleApiClient client, String id) {
            if (!unlocked.contains(id)) {
                unlocked.add(id);
            }
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            Intent intent = new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
            intent.putStringArrayListExtra("unlocked", new ArrayList<>(unlocked));
            return intent;
        }
    }

    public static final class Events {
        private static final Map<String, Integer> counts = new HashMap<>();

        public static void increment(GoogleApiClient client, String eventId, int incrementAmount) {
            Integer count = counts.get(eventId);
            counts.put(eventId, (count == null ? 0 : count) + incrementAmount);
        }
    }
}
