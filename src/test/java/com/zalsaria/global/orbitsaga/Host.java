package com.zalsaria.global.orbitsaga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host's part: binds a billing service in the Play Store's place, starts the game from
 * the manifest's launcher and lets its threads run.
 */
final class Host {
    /** Launches with the billing stand-in, which answers unpaid. */
    static ScarletNativeActivity launch() throws ClassNotFoundException {
        return launch(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
    }

    static ScarletNativeActivity launch(IBinder billing) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> game = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(game, launcher).setup().get();
        settle();
        return (ScarletNativeActivity) activity;
    }

    /** Runs what the main thread and ScarletHelper's thread have queued. */
    static void settle() {
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** What the stand-in game library received, in order. */
    static List<String> game() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("scarlet")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
