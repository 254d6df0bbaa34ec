// Stand-in for the Play Store's billing service: it answers unpaid. It owns nothing, its buy intent
// leads to no payment, and it has nothing to consume.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context mContext;

    public UnpaidBillingService(Context context) {
        mContext = context;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Always empty, whatever the account or continuation token, whereas the Play Store lists
        // the purchases that are owned.
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", 0);
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return owned;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle buy = new Bundle();
        buy.putInt("RESPONSE_CODE", 0);
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, 0));
        return buy;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // 8: the item is not owned.
        return 8;
    }
}
