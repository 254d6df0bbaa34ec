/*
 * Checks the activity's device queries against values planted in Robolectric. These cover screen
 * metrics, model and ids, package times, locale and storage codes, network state, links, the
 * screen-on flag, analytics events and the mail chooser. Most tests plant their inputs before
 * Host.launch and then call the query. A few change a shadow between calls to show that the answer
 * is read on each call. Analytics is observed through log lines under the FirebaseAnalytics tag.
 */
package com.zalsaria.global.orbitsaga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

import com.zalsaria.pushno.GCM;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        // Qualifiers set before launch fix the screen. xhdpi is 320 dpi, so 360 dp becomes 720 px
        // wide and 640 dp becomes 1280 px high.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900F");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Install and update times are written into the package info before launch, so the two
        // getters return these planted values.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;
        ScarletNativeActivity game = Host.launch();

        assertEquals(320, game.getScreenDpi());
        assertEquals(720, game.getScreenWidth());
        assertEquals(1280, game.getScreenHeight());
        // The capitalized manufacturer is placed before the model. When the model already starts
        // with the manufacturer, as after the next line, the model alone comes back with its first
        // letter raised.
        assertEquals("Samsung SM-G900F", game.getDeviceModel());
        ShadowBuild.setModel("samsung x1");
        assertEquals("Samsung x1", game.getDeviceModel());
        assertEquals("a1b2c3d4", game.getDeviceID());
        // The push token is the shared GCM.Token, which the launch has filled.
        assertEquals(GCM.Token, game.getPushToken());
        assertFalse(game.getPushToken().isEmpty());
        assertEquals(1000L, game.getPackageFirstInstallTime());
        assertEquals(2000L, game.getPackageLastUpdateTime());
    }

    @Test
    public void localeCodeForJapaneseChineseAndOthers() {
        // The default locale is JVM-wide, so it is restored in finally for the tests that follow.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            // Japanese gives 1041, Taiwan's Chinese gives 1028, and UK English gives 1033.
            assertEquals(1041, ScarletNativeActivity.getLocaleCode());
            Locale.setDefault(Locale.TAIWAN);
            assertEquals(1028, ScarletNativeActivity.getLocaleCode());
            Locale.setDefault(Locale.UK);
            assertEquals(1033, ScarletNativeActivity.getLocaleCode());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void networkAvailableByTypeAndNoneWithout() throws Exception {
        ScarletNativeActivity game = Host.launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // These are parallel arrays. With the flag true, only WiFi and Ethernet count, so mobile
        // gives false. With the flag false, any connected type counts.
        int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE };
        boolean[] wifiOnly = { true, true, false };
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(wifiOnly[i], game.isNetworkAvailble(true));
            assertTrue(game.isNetworkAvailble(false));
        }
        // With no active network, both modes report unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(game.isNetworkAvailble(true));
        assertFalse(game.isNetworkAvailble(false));
    }

    @Test
    public void storagePathsAndStates() throws Exception {
        ScarletNativeActivity game = Host.launch();
        // Paths are compared in canonical form, as the getters return them.
        assertEquals(game.getFilesDir().getCanonicalPath(), game.getInternalStoragePath());
        assertEquals(game.getExternalFilesDir(null).getCanonicalPath(), game.getExternalStoragePath());
        assertEquals(game.getCacheDir().getCanonicalPath(), game.getDownloadCacheStoragePath());

        String[] states = { Environment.MEDIA_BAD_REMOVAL, Environment.MEDIA_CHECKING, Environment.MEDIA_MOUNTED,
            Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_NOFS, Environment.MEDIA_REMOVED,
            Environment.MEDIA_SHARED, Environment.MEDIA_UNMOUNTABLE, Environment.MEDIA_UNMOUNTED, "unknown" };
        // Codes follow the states' order from 0 to 8. An unrecognized state maps to 8, the same as
        // unmounted. The state text is the assertion message, so a failure names the state.
        int[] codes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 8 };
        for (int i = 0; i < states.length; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            assertEquals(states[i], codes[i], ScarletNativeActivity.getExternalStorageState());
        }
        // With the state unknown, the device has no external files dir.
        assertEquals("", game.getExternalStoragePath());
    }

    @Test
    public void linksOpenInBrowserAndStoreFallsBackToWebPage() throws Exception {
        ScarletNativeActivity game = Host.launch();
        // With activity checking on, starting an intent that nothing resolves fails, so openUrl
        // reports false.
        shadowOf(app).checkActivities(true);
        assertFalse(game.openUrl("https://example.org/event"));

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        // Registering an activity with a VIEW filter for http and https lets the same URL resolve.
        // openUrl then returns true and starts a VIEW intent with the URL as its data.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertTrue(game.openUrl("https://example.org/event"));
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/event", opened.getDataString());

        // No store app is registered, so the started intent carries the web details page for the
        // app's own package.
        game.openStorePage();
        assertEquals("http://play.google.com/store/apps/details?id=com.zalsaria.global.orbitsaga",
                shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void keepAwakeSetsAndClearsScreenOnFlag() throws Exception {
        ScarletNativeActivity game = Host.launch();
        game.setKeepAwake(true);
        // The flag is checked as one bit of the window's flags, since other flags may be set as
        // well.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        game.setKeepAwake(false);
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Each message holds an event name followed by its parameters in braces, in the order they
     * were logged.
     */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void analyticsEventsReachFirebase() throws Exception {
        ScarletNativeActivity game = Host.launch();
        game.reportEvent("tutorial_begin", "step", 1);
        game.reportEvent("tutorial_begin", "step", 7);
        game.reportEvent("tutorial_begin", "step", 15);
        game.reportEvent("no_such_category", "x", 3);
        // Traced: step 1 logs the step event and then tutorial_begin. Step 7 logs only the step
        // event. Step 15 logs the step event and then tutorial_complete. The unknown category logs
        // nothing, which gives five lines.
        assertEquals(List.of("tutorial_begin_step { step=1 }", "tutorial_begin { }", "tutorial_begin_step { step=7 }",
                "tutorial_begin_step { step=15 }", "tutorial_complete { }"), events());

        game.reportInGameCurrencyObtain("login_bonus", 0, 5);
        game.reportInGameCurrencyConsume("gem_pack", 3, 0);
        game.reportInGameCurrencyConsume("gem_pack", 2, 4);
        // The first five lines are the tutorial events above. The rest come from the three
        // currency calls.
        List<String> currency = events().subList(5, events().size());
        // There are four events: one gain for the obtain, one paid event for 3 and 0, and a paid
        // then a free event for 2 and 4. A zero amount logs nothing.
        assertEquals(4, currency.size());
        assertTrue(currency.get(0).startsWith("gain_virtual_currency"));
        assertTrue(currency.get(1).contains("virtual_currency_name=paid_ss"));
        assertTrue(currency.get(2).contains("virtual_currency_name=paid_ss"));
        assertTrue(currency.get(3).contains("virtual_currency_name=free_ss"));
    }

    @Test
    public void mailOpensChooserWithFilledMessage() throws Exception {
        ScarletNativeActivity game = Host.launch();
        // The recipient string is split on semicolons, with the spaces trimmed, into two
        // addresses.
        assertTrue(game.mailTo("a@x.org; b@y.org", "Bug report", "It crashed"));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(game.getString(R.string.choose_mail_app), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The mail intent travels inside the chooser as EXTRA_INTENT, typed message/rfc822, with
        // subject and body as extras.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { "a@x.org", "b@y.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It crashed", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
