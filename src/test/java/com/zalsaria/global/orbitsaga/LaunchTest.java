/*
 * Checks that one launch does three things: it registers for push, marks EverLaunched in the
 * private.data preferences, and binds billing so that the connection holds a service.
 */
package com.zalsaria.global.orbitsaga;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalsaria.pushno.GCM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchRegistersPushStoresFirstLaunchAndBindsBilling() throws Exception {
        // Clearing the shared token first makes the nonempty check prove that this launch
        // registered.
        GCM.Token = "";
        ScarletNativeActivity game = Host.launch();

        assertFalse(game.getPushToken().isEmpty());
        assertTrue(game.getSharedPreferences("private.data", 0).getBoolean("EverLaunched", false));
        assertNotNull(game.getBillingServiceConn().getService());
    }
}
