package com.zalsaria.global.orbitsaga;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Holds the Google Play billing service while it is bound; getService() is null before it
 * connects and after it disconnects.
 */
public class ScarletInAppBillingServiceConnection implements ServiceConnection {
    private IInAppBillingService mService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(ScarletHelper.PURCHASE_TAG, "Billing service connected.");
        mService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(ScarletHelper.PURCHASE_TAG, "Billing service disconnected.");
        mService = null;
    }

    public IInAppBillingService getService() {
        return mService;
    }
}
