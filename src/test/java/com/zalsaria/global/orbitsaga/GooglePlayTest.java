/*
 * Exercises Google Play Games sign-in, sign-out and achievements through the activity, with the
 * accounts and the GET_ACCOUNTS grant planted before launch. Sign state reaches the game as
 * nativeNotifyGooglePlaySign calls, read from Host.game. The chosen account is kept as
 * GoogleAccount in the private.data preferences. Unlocks appear as log lines under the Games tag.
 */
package com.zalsaria.global.orbitsaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private static final String PILOT = "pilot@example.org";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScarletNativeActivity game;

    /** The host's part: GET_ACCOUNTS granted or not, and the accounts on the device. */
    private void launch(boolean granted, String... accounts) throws Exception {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        }
        for (String name : accounts) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
        }
        game = Host.launch();
    }

    private void authenticate(boolean enable) {
        game.authenticateGooglePlay(enable);
        // settle lets the sign-in or sign-out work on the loopers finish before anything is
        // asserted.
        Host.settle();
    }

    private String storedAccount() {
        // null means the key was never written. Sign-out leaves an empty string instead.
        return app.getSharedPreferences("private.data", 0).getString("GoogleAccount", null);
    }

    private static List<String> unlocked() {
        List<String> ids = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Games")) {
            if (item.msg.startsWith("Achievement unlocked")) {
                ids.add(item.msg);
            }
        }
        return ids;
    }

    @Test
    public void signInStoresAccountAndTellsGame() throws Exception {
        launch(true, PILOT);
        authenticate(true);
        assertTrue(game.isGooglePlayAuthenticated());
        assertEquals(PILOT, storedAccount());
        assertEquals(List.of("nativeNotifyGooglePlaySign(1)"), Host.game());
    }

    @Test
    public void achievementUnlocksOnlyMappedIdsWhileConnected() throws Exception {
        launch(true, PILOT);
        authenticate(true);
        game.unlockAchievement(220010011);
        // Only ids the activity maps to an achievement unlock. 12345 has no mapping and logs
        // nothing.
        game.unlockAchievement(12345);
        assertEquals(List.of("Achievement unlocked: CgkI-ZjP6ooQEAIQAQ for " + PILOT), unlocked());

        authenticate(false);
        // After sign-out the unlock is dropped, so the count stays at one.
        game.unlockAchievement(220010031);
        assertEquals(1, unlocked().size());
    }

    @Test
    public void withoutPermissionItAsksAndNeitherSignsInNorOut() throws Exception {
        launch(false, PILOT);
        authenticate(true);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(ScarletNativeActivity.MY_PERMISSIONS_REQUEST_GET_ACCOUNTS, request.requestCode);
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        // Without the grant, enabling only requests the permission and disabling does nothing: the
        // state does not change and the game receives no calls.
        authenticate(false);
        assertFalse(game.isGooglePlayAuthenticated());
        assertEquals(List.of(), Host.game());
    }

    @Test
    public void signOutDisconnectsClearsAccountAndTellsGame() throws Exception {
        launch(true, PILOT);
        authenticate(true);
        authenticate(false);
        assertFalse(game.isGooglePlayAuthenticated());
        assertEquals("", storedAccount());
        // Sign-out reports state 2 after the earlier 1.
        assertEquals(List.of("nativeNotifyGooglePlaySign(1)", "nativeNotifyGooglePlaySign(2)"), Host.game());
    }

    @Test
    public void withNoAccountTheSignInErrorShows() throws Exception {
        launch(true);
        authenticate(true);
        assertFalse(game.isGooglePlayAuthenticated());
        // With no account on the device, sign-in fails and an alert shows the signin_other_error
        // text.
        assertEquals(game.getString(R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void storedAccountReconnectsOnLaunchOnlyWhileOnDevice() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("private.data", 0);
        // commit writes at once, so the stored account is already there when the launch reads it.
        prefs.edit().putString("GoogleAccount", PILOT).commit();
        launch(true, PILOT);
        // There is no authenticate call here: the launch itself reconnects the stored account and
        // reports state 1.
        assertTrue(game.isGooglePlayAuthenticated());
        assertEquals(List.of("nativeNotifyGooglePlaySign(1)"), Host.game());

        shadowOf(AccountManager.get(app)).removeAllAccounts();
        // Relaunching with the account gone leaves the game signed out and clears the stored name
        // to an empty string.
        game = Host.launch();
        assertFalse(game.isGooglePlayAuthenticated());
        assertEquals("", storedAccount());
    }

    @Test
    public void canceledSignInResultTellsGameSignedOut() throws Exception {
        launch(true, PILOT);
        authenticate(true);
        // A canceled result for request 9001 reports state 2 to the game.
        game.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("nativeNotifyGooglePlaySign(1)", "nativeNotifyGooglePlaySign(2)"), Host.game());
    }
}
