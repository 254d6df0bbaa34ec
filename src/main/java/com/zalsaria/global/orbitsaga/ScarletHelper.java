/*
 * Runs a background looper thread that takes dialog, clipboard and Google Play in-app billing
 * requests as messages, so blocking billing calls stay off the sender's thread. The Handler exists
 * only after the thread has been started and onLooperPrepared has run, so getHandler returns null
 * before that. handleMessage switches on msg.what. A buy request first scans owned but unconsumed
 * items with getPurchases, then either resends a matching receipt or asks invokePurchase for a buy
 * intent. Purchase outcomes go back to ScarletNativeActivity through its schedule methods, a
 * failed consume is only logged, and every billing step fetches the service afresh from the
 * activity's connection.
 */
package com.zalsaria.global.orbitsaga;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class ScarletHelper extends HandlerThread implements Handler.Callback
{
    /**
     * Passed as the API version argument to each billing call in this class: getPurchases,
     * getBuyIntent and consumePurchase.
     */
    public static final int            GOOGLE_PLAY_IAB_PROTOCOL_VER = 3;

    /**
     * Custom msg.what values handled in the same switch as the Cocos2dxHandler dialog codes.
     */
    public static final int            HANDLER_BUY_PRODUCT    = 1000;
    public static final int            HANDLER_CONSUME_PRODUCT= 1001;
    public static final int            HANDLER_COPYTO_CLIPBOARD = 1002;

    public static final String         PURCHASE_TAG = "Scarlet-Purchase";

    /**
     * Supplies the billing connection, package name, system services and resources, and receives
     * every purchase result through its schedule methods.
     */
    private ScarletNativeActivity      mActivity;

    /**
     * Bound to this thread's looper, so anything sent through it runs here rather than on the
     * sender's thread.
     */
    private Handler                    mHandler;

    public ScarletHelper(ScarletNativeActivity ctx) {
        super("ScaletHelper");

        mActivity = ctx;
    }

    /**
     * Returning false for an unknown code lets the Handler fall through to its own handleMessage
     * instead of treating the message as consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean bReturn   = true;

        switch (msg.what) {
            case Cocos2dxHandler.HANDLER_SHOW_DIALOG:
                 showDialog(msg);
                 break;

            case Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG:
                 showEditBoxDialog(msg);
                 break;

            case HANDLER_BUY_PRODUCT:
                {
                    // Expects a Bundle carrying "ProductID" and "Payload"; a missing key reaches
                    // beginPurchase as null.
                    Bundle data = (Bundle) msg.obj;

                    beginPurchase(data.getString("ProductID"),
                                  data.getString("Payload"));
                }
                break;

            case HANDLER_CONSUME_PRODUCT:
                {
                    // Here msg.obj is the purchase token itself. A non-zero code is only logged,
                    // and the activity is not notified.
                    int responseCode = consumeProduct((String) msg.obj);
                    if (responseCode != 0) {
                        Log.e(PURCHASE_TAG, "Failed on consuming product. " +
                              "Response code: " +  responseCode);
                    }
                }
                break;

            case HANDLER_COPYTO_CLIPBOARD:
                {
                    // Expects a Bundle with "label" and "content"; these become the plain-text
                    // clip's label and text.
                    Bundle data = (Bundle)msg.obj;
                    ClipboardManager clipbManager = (ClipboardManager)
                        (mActivity.getSystemService(Context.CLIPBOARD_SERVICE));

                    ClipData clipData = ClipData.newPlainText(data.getString("label"),
                                                              data.getString("content"));

                    clipbManager.setPrimaryClip(clipData);
                }
                break;

            default:
                bReturn   = false;
        }

        return bReturn;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    protected void onLooperPrepared() {
        // onLooperPrepared runs on this thread after its Looper exists and before looping starts,
        // so the Handler is tied to this thread.
        mHandler = new Handler(this);
    }

    private void showDialog(Message msg) {
        // The title is read from the field named titile, as that type declares it.
        Cocos2dxHandler.DialogMessage dialogMessage = (Cocos2dxHandler.DialogMessage) msg.obj;

        new AlertDialog.Builder(mActivity)
        .setTitle(dialogMessage.titile)
        .setMessage(dialogMessage.message)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            // Does nothing itself; pressing the button still dismisses the dialog, as AlertDialog
            // buttons do.
            public void onClick(DialogInterface dialog, int whichButton) {
                return;
            }
        })
        .create()
        .show();
    }

    private void showEditBoxDialog(Message msg) {
        Cocos2dxHandler.EditBoxMessage editBoxMessage = (Cocos2dxHandler.EditBoxMessage) msg.obj;

        // The confirm button label comes from the app's string resources; every other setting is
        // copied from the message.
        new Cocos2dxEditBoxDialog(
            mActivity,
            editBoxMessage.title,
            editBoxMessage.content,
            mActivity.getResources().getString(R.string.confirm_btn_label),
            editBoxMessage.inputMode,
            editBoxMessage.inputFlag,
            editBoxMessage.returnType,
            editBoxMessage.maxLength
            ).show();
    }

    /**
     * Ends in exactly one of three ways: a result notice, a resend of an existing receipt, or a
     * scheduled buy intent. PURCHASE_ERROR_FATAL is what this class reports for every failure it
     * detects itself, such as no service, a RemoteException or a bad receipt.
     */
    private void beginPurchase(String productID,
                               String payload) {
        IInAppBillingService srv = null;
        if (( mActivity != null ) && ( mActivity.getBillingServiceConn() != null)) {
            srv = mActivity.getBillingServiceConn().getService();
        }
        // Without a service no list can be checked, so the request ends here with a fatal notice
        // and no buy intent.
        if ( srv == null )
        {
            // notify immediately if we can NOT get billing service interface
            mActivity.schedulePurchaseResultNotify(ScarletNativeActivity.PURCHASE_ERROR_FATAL);
            return;
        }

        // check if the same product is already purchased but not yet consumed.
        // In that case, skip this purchase and send the previous receipt to server instead.
        try {
            // A null continuation token asks for the first page of owned in-app items.
            Bundle ownedItems = srv.getPurchases(GOOGLE_PLAY_IAB_PROTOCOL_VER,
                                                 mActivity.getPackageName(),
                                                 "inapp",
                                                 null);
            // 0 means success; any other service code is forwarded unchanged as the purchase
            // result.
            int responseCode = ownedItems.getInt("RESPONSE_CODE");
            if (responseCode != 0)
            {
                Log.w(PURCHASE_TAG,
                      "Failed on getting list of purchased items.");

                mActivity.schedulePurchaseResultNotify(responseCode);
                return;
            }

            // The three lists run in parallel: index i in each describes the same owned product.
            ArrayList<String> ownedProducts = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> receiptDetails = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> receiptSignatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            // The first owned entry whose ID equals productID decides the outcome; later entries
            // are not looked at.
            for (int i = 0; i < ownedProducts.size(); ++i)
            {
                String pid = ownedProducts.get(i);
                if (pid.equals(productID))
                {
                    String receiptData = receiptDetails.get(i);
                    String receiptSignature = receiptSignatures.get(i);
                    JSONObject jo;
                    String token;
                    try {
                        jo = new JSONObject(receiptData);
                        // getString throws JSONException when the key is absent, so both
                        // unparsable JSON and a missing token end in the catch below.
                        token = jo.getString("purchaseToken");
                    }
                    catch (JSONException e)
                    {
                        Log.e(PURCHASE_TAG,
                              "Invalid purchase receipt JSON content!");

                        mActivity.schedulePurchaseResultNotify(ScarletNativeActivity.PURCHASE_ERROR_FATAL);
                        return;
                    }

                    if (token == null)
                    {
                        Log.e(PURCHASE_TAG, "Null purchaseToken.");
                        mActivity.schedulePurchaseResultNotify(ScarletNativeActivity.PURCHASE_ERROR_FATAL);
                        return;
                    }

                    // We found a purchased but not yet consumed product.
                    // Send the receipt info and purchaseToken to server.
                    Log.d(PURCHASE_TAG,
                          "Found a purchased but not yet consumed product." +
                          " Notify the receipt to server.");

                    // The request ends here without a buy intent, and the activity takes over
                    // sending the old receipt.
                    mActivity.scheduleSendPurchaseReceipt(receiptData, receiptSignature, token);
                    return;
                }
            }
        }
        catch (RemoteException e) {
            Log.e(PURCHASE_TAG,
                  "RemoteException happened on getting list of purchased items.");

            // treat it same as a purchase failure.
            mActivity.schedulePurchaseResultNotify(ScarletNativeActivity.PURCHASE_ERROR_FATAL);
            return;
        }

        // begin purchase events and wait for asynchronously notifications
        int responseCode = invokePurchase(productID, payload);
        // A zero result means a buy intent was scheduled; the final purchase result then reaches
        // the activity separately.
        if ( responseCode != 0 )
        {
            // Notify this result immediately if we fail on invoking API.
            mActivity.schedulePurchaseResultNotify(responseCode);
        }
    }


    /**
     * The service is looked up again here instead of being passed in, so if it disconnects in the
     * meantime the result is PURCHASE_ERROR_FATAL.
     */
    private int invokePurchase(String productID, String payload)
    {
        int responseCode = 0;

        IInAppBillingService srv = null;
        if (( mActivity != null ) && ( mActivity.getBillingServiceConn() != null)) {
            srv = mActivity.getBillingServiceConn().getService();
        }
        if ( srv == null )
        {
            return ScarletNativeActivity.PURCHASE_ERROR_FATAL;
        }

        // begin to get a buy intent from android in-app-billing service
        PendingIntent pendingBuyIntent = null;
        try {
            // get a buy intent to perform the purchase of a specific product
            Bundle buyIntentBundle = srv.getBuyIntent(GOOGLE_PLAY_IAB_PROTOCOL_VER,
                                     mActivity.getPackageName(),
                                     productID,
                                     "inapp",
                                     payload);

            // Checked before reading BUY_INTENT, so a refusal returns the service's own code to
            // beginPurchase, which forwards it.
            responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if ( responseCode != 0)
            {
                Log.e(PURCHASE_TAG,
                      "Failed on getBuyIntent(): response code = " + responseCode);
                return responseCode;
            }

            // The pending intent is stored in the result Bundle under BUY_INTENT.
            pendingBuyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        }
        catch (RemoteException e) {
            Log.e(PURCHASE_TAG,
                  "RemoteException happened on getting buy intent.");

            return ScarletNativeActivity.PURCHASE_ERROR_FATAL;
        }

        // A success code without an intent still counts as fatal, because there is nothing to
        // launch.
        if ( pendingBuyIntent == null )
        {
            Log.e(PURCHASE_TAG, "Null pendingBuyIntent!");
            return ScarletNativeActivity.PURCHASE_ERROR_FATAL;
        }

        // schedule a message to the main activity to start this pending intent
        mActivity.scheduleSendPurchaseIntentForResult(pendingBuyIntent);
        // Zero tells beginPurchase not to send a result notice now.
        return 0;
    }

    /**
     * Returns 0 on success, the service's code on refusal, or PURCHASE_ERROR_FATAL when the
     * service is missing or the call throws.
     */
    private int consumeProduct(String purchaseToken)
    {
        int responseCode = 0;

        IInAppBillingService srv = null;
        if (( mActivity != null ) && ( mActivity.getBillingServiceConn() != null)) {
            srv = mActivity.getBillingServiceConn().getService();
        }

        if ( srv == null )
        {
            return ScarletNativeActivity.PURCHASE_ERROR_FATAL;
        }

        try {
            // consume a purchased item
            responseCode = srv.consumePurchase(GOOGLE_PLAY_IAB_PROTOCOL_VER,
                                   mActivity.getPackageName(),
                                   purchaseToken);

            if ( responseCode != 0)
            {
                Log.w(PURCHASE_TAG,
                      "Failed on consuming a product. " +
                      "Token= " + purchaseToken + ", ResponseCode= " + responseCode);
                return responseCode;
            }
        }
        catch (RemoteException e) {
            Log.e(PURCHASE_TAG,
                  "RemoteException happened on consuming a product.");

            return ScarletNativeActivity.PURCHASE_ERROR_FATAL;
        }

        return 0;
    }
};
