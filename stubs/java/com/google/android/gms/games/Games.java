// Stand-in for Google Play Games: unlocks and sign-outs are written to the Android log.
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final String TAG = "Games";
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            Log.i(TAG, "Achievement unlocked: " + id + " for " + client.getAccountName());
        }
    }

    public static void signOut(GoogleApiClient client) {
        Log.i(TAG, "Signed out: " + client.getAccountName());
    }
}
