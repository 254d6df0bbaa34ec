// Stand-in for the push registration (the push server can't be had here): the token is made once at
// random and kept in the app's preferences, as an instance id is.
package com.zalsaria.pushno;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCM {
    public static final String TAG = "GCM";

    public static String Token = "";

    public static void Register(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("pushno", Activity.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        Token = token;
        Log.i(TAG, "Registered, token=" + Token);
    }

    public static void onPause() {
    }

    public static void onResume() {
    }
}
