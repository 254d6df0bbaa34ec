/*
 * Hosts the native "scarlet" game library as an Android NativeActivity and gives the native code
 * platform services: storage paths, screen metrics, URLs and mail, local notifications, Firebase
 * analytics, in-app billing, and Google Play Games sign-in and achievements. Results bound for
 * native code go through runOnGLThread, which queues Runnables in mPendingRunnables and calls
 * nativeNotify; processPendingRunnables later runs the queue in FIFO order on whatever thread
 * calls it. Purchases, consumption, clipboard copies and dialogs are posted as Messages to
 * mHelper's handler. Sign-in state is shared by the lifecycle callbacks through mGoogleApiClient,
 * mExplicitSignOut and mResolvingConnectionFailure, and the account name is kept under
 * "GoogleAccount" in the "private.data" preferences.
 */
package com.zalsaria.global.orbitsaga;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalsaria.pushno.GCM;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Cocos2d-x helper listener for dialogs and GL-thread work, and the GoogleApiClient
 * callbacks, so this activity is both the connection listener and the resolver for sign-in
 * failures.
 */
public class ScarletNativeActivity extends NativeActivity
        implements Cocos2dxHelper.Cocos2dxHelperListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Treated like RESULT_CANCELED when a sign-in resolution returns: either result marks the user
     * as explicitly signed out.
     */
    private static final int RESULT_LEFT_ROOM = 10005;
    private static final int REQUEST_ACHIEVEMENTS = 9002;

    /**
     * Request code passed both to startResolutionForResult and to the error dialog, so
     * onActivityResult routes every sign-in resolution through the same case.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code handed to requestPermissions when GET_ACCOUNTS is missing.
     */
    public static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 9925;
    /**
     * Stays null until initializeGoogleApiClient finds a valid stored account or signInGooglePlay
     * builds one, so every user of it checks for null first.
     */
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Empty means no account; after deserializeDefaultConnectionAccount only a name containing "@"
     * that also exists on the device survives.
     */
    private String mDefaultGoogleAccount = "";
    /**
     * When true, onStart does not connect and onStop disconnects; when false, the connection is
     * restored on start and kept across stop.
     */
    private boolean mExplicitSignOut = false;
    /**
     * True while a resolution activity started by resolveConnectionFailure is pending, so further
     * failures are ignored; cleared when the RC_SIGN_IN result arrives.
     */
    private boolean mResolvingConnectionFailure = false;

    /**
     * Zero means not yet measured; getScreenWidth fills it on first call and returns the cached
     * value afterwards.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Stays empty unless onCreate obtains a content resolver and reads ANDROID_ID.
     */
    private String android_id = "";
    /**
     * Work handed to runOnGLThread from any thread; a thread-safe deque lets producers add while
     * processPendingRunnables removes from the front.
     */
    private LinkedBlockingDeque<Runnable> mPendingRunnables = new LinkedBlockingDeque<Runnable>();

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Status values passed to nativeNotifyPurchaseStatus; onActivityResult also forwards a nonzero
     * RESPONSE_CODE from the billing intent unchanged in this same int.
     */
    public static final int PURCHASE_OK = 0;
    public static final int PURCHASE_USERCANCEL = 1;
    public static final int PURCHASE_ERROR_NETWORK_UNAVIL = 2;
    public static final int PURCHASE_ERROR_BILLING_UNAVIL = 3;
    public static final int PURCHASE_ERROR_PRODUCT_UNAVIL = 4;
    public static final int PURCHASE_ERROR_API = 5;
    public static final int PURCHASE_ERROR_FATAL = 6;
    public static final int PURCHASE_ERROR_ALREADYOWNED = 7;
    public static final int PURCHASE_ERROR_NOTOWNED = 8;

    /**
     * Codes returned by getExternalStorageState, one for each Environment media state it
     * recognizes.
     */
    public static final int EXT_MEDIA_BAD_REMOVAL = 0x00;
    public static final int EXT_MEDIA_CHECKING = 0x01;
    public static final int EXT_MEDIA_MOUNTED = 0x02;
    public static final int EXT_MEDIA_MOUNTED_READ_ONLY = 0x03;
    public static final int EXT_MEDIA_NOFS = 0x04;
    public static final int EXT_MEDIA_REMOVED = 0x05;
    public static final int EXT_MEDIA_SHARED = 0x06;
    public static final int EXT_MEDIA_UNMOUNTABLE = 0x07;
    public static final int EXT_MEDIA_UNMOUNTED = 0x08;

    // Billing
    public static final String DEBUG_TAG = "Game-Java";

    /**
     * Request code for the billing intent sender, matched in onActivityResult to read the purchase
     * data.
     */
    public static final int BILLING_ACTIVITY_REQUEST_CODE = 5429;

    /**
     * Bound in onCreate and unbound in onDestroy; getBillingServiceConn exposes it to other code.
     */
    private ScarletInAppBillingServiceConnection mBillingServiceConn;
    /**
     * Receipt JSON, signature and token of the last purchase, set either by a successful billing
     * result or by scheduleSendPurchaseReceipt; the token is what consumeLastBoughtProduct
     * consumes.
     */
    private String mBillingReceipt;
    private String mBillingSignature;
    private String mBillingToken;

    /**
     * Built once on first use by scheduleLocalNotification and reused for every later
     * notification.
     */
    private Bitmap  mLargeNotificationIcon;
    /**
     * Filled by prepareAchievementMap in onCreate; unlockAchievement translates game ids through
     * it.
     */
    private HashMap<Integer, String> mAchievementMap;

    //Cocos2d-x
    private ScarletHelper mHelper;

    static {
        // Runs when the class loads, so the native methods declared below are linked before any
        // instance is created.
        System.loadLibrary("scarlet");
    }

    /**
     * Runs before onCreate: registers this activity as the Cocos2d-x bitmap context and helper
     * listener, and starts mHelper, whose handler receives the Messages posted by the methods
     * below.
     */
    public ScarletNativeActivity() {
        Cocos2dxBitmap.setContext(this);

        Cocos2dxHelper.init(this, this);

        mHelper = new ScarletHelper(this);
        mHelper.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the Google client must exist (or stay null) before onStart decides
        // whether to connect, and billing binding and the achievement map are set up before native
        // code can request purchases or unlocks.
        super.onCreate(savedInstanceState);

        // Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Google API
        this.initializeGoogleApiClient();

        // Facebook SDK
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Init private data storage.
        SharedPreferences privatePrefs = getSharedPreferences("private.data", MODE_PRIVATE);
        // Set once on the first launch; commit writes synchronously, so the flag is on disk before
        // onCreate continues.
        if (!privatePrefs.getBoolean("EverLaunched", false)) {
            privatePrefs.edit().putBoolean("EverLaunched", true).commit();
        }

        // Initialize Google Cloud Messaging (GCM) push service.
        Log.i(DEBUG_TAG, "Start GCM.Register");
        GCM.Register(this);

        // Only logs which path tryImmersiveFullScreenMode will take; the API-level check that
        // matters is repeated inside it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.i(DEBUG_TAG, "API-Level >= 19. Has ImmersiveFullScreen.");
        } else {
            Log.i(DEBUG_TAG, "API-Level < 19. No ImmersiveFullScreen.");
        }
        this.tryImmersiveFullScreenMode();

        // Init Google Billing.
        mBillingServiceConn = new ScarletInAppBillingServiceConnection();
        // Binds to the Play Store billing service; setPackage limits the intent to that package,
        // since newer Android versions reject implicit service intents.
        Intent serviceIntent = new    Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mBillingServiceConn, BIND_AUTO_CREATE);

        prepareAchievementMap();

        // Fetch Android ID.
        ContentResolver cr = this.getContentResolver();
        // ANDROID_ID is read once here and served later by getDeviceID.
        if (cr != null)
            android_id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    }

    /**
     * Hides status and navigation bars with sticky immersive mode on API 19 and above; below that
     * it does nothing. It is reapplied on resume and on regaining focus because the system can
     * drop these flags while the activity is away.
     */
    private void tryImmersiveFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Reconnects only when a client exists, the user has not explicitly signed out and it isn't
     * already connected; a freshly restored stored account connects here on launch.
     */
    @Override
    protected void onStart() {
        Log.i(DEBUG_TAG, "ScarletNativeActivity onStart");
        super.onStart();
        if (mGoogleApiClient != null) {
            if (!mExplicitSignOut) {
                if (!mGoogleApiClient.isConnected()) {
                    Log.d(DEBUG_TAG, "Google Center start to connecting...");
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(DEBUG_TAG, "ScarletNativeActivity onPause");
        super.onPause();
        GCM.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(DEBUG_TAG, "ScarletNativeActivity onResume");
        super.onResume();
        this.tryImmersiveFullScreenMode();
        GCM.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            this.tryImmersiveFullScreenMode();
    }

    /**
     * Disconnects only after an explicit sign-out; a signed-in user keeps the connection while the
     * activity is stopped.
     */
    @Override
    protected void onStop() {
        Log.i(DEBUG_TAG, "ScarletNativeActivity onStop");
        if (mGoogleApiClient != null) {
            if (mExplicitSignOut) {
                if (mGoogleApiClient.isConnected()) {
                    Log.d(DEBUG_TAG, "Google Center try to disconnect");
                    mGoogleApiClient.disconnect();
                }
            }
        }
        super.onStop();
    }

    /**
     * Drops any Google connection regardless of the sign-out flag and releases the billing service
     * bound in onCreate.
     */
    public void onDestroy() {
        Log.i(DEBUG_TAG, "ScarletNativeActivity onDestroy");
        super.onDestroy();
        // Close connection for Google Api.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                Log.d(DEBUG_TAG, "Google Center try to disconnect");
                mGoogleApiClient.disconnect();
            }
        }
        if (mBillingServiceConn != null)
            unbindService(mBillingServiceConn);
    }

    /**
     * Dispatches on requestCode to three flows: sign-in resolution, the in-game web view's host
     * request and the billing activity result; other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int responseCode;
        String purchaseData, dataSignature;
        JSONObject jo;

        switch (requestCode) {
            case RC_SIGN_IN:
                if (mGoogleApiClient == null) {
                    Log.e(DEBUG_TAG, "onActivityResult with requestCode == RC_SIGN_IN, but GoogleApiClient = null.");
                    return;
                }
                Log.d(DEBUG_TAG, "onActivityResult with requestCode == RC_SIGN_IN, resultCode=" + resultCode + ", intent=" + data);
                // Cleared for every resolution outcome so a later connection failure may start a
                // new resolution.
                mResolvingConnectionFailure = false;
                // On RESULT_OK the resolution fixed the problem, so connecting again should now
                // reach onConnected; other result codes besides the cancel pair only clear the
                // flag.
                if (resultCode == RESULT_OK) {
                    // Ready if connected, otherwise try to connect.
                    if (!mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                } else if (resultCode == RESULT_LEFT_ROOM || resultCode == RESULT_CANCELED) {
                    // Set the explicit sign-out flag.
                    Log.d(DEBUG_TAG, "For google center connection flag, mExplicitSignOut set => true.");
                    mExplicitSignOut = true;
                    // Notify to onNotifyGooglePlaySign() subscribers (in game).
                    nativeNotifyGooglePlaySign(2);
                }
                break;
            // The web view opened by openInGameUrl returns here; the "host" extra is forwarded to
            // native code.
            case WebViewActivity.RESULT_HOST_REQUESTED:
                // Host requested from the in-game web view.
                if (data != null) {
                    Log.d(DEBUG_TAG, "onActivityResult with requestCode == RESULT_HOST_REQUESTED");
                    nativeHostRequest(data.getExtras().getString("host"));
                }
                break;
            // RESULT_OK alone is not success: the intent's RESPONSE_CODE must also be 0 and the
            // purchase JSON must parse.
            case BILLING_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A missing RESPONSE_CODE extra defaults to 0 and is treated as success.
                    responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    // A nonzero code is reported to native as-is, e.g. 7 would arrive as
                    // PURCHASE_ERROR_ALREADYOWNED.
                    if (responseCode != 0) {
                        Log.e("Scarlet-Purchase", "Billing activity returns OK but got an error response code in Intent: " + responseCode);
                        schedulePurchaseResultNotify(responseCode);
                        return;
                    }

                    // Both "productId" and "purchaseToken" must be present; if either is missing
                    // or the JSON is malformed, getString throws and PURCHASE_ERROR_FATAL is
                    // reported.
                    try {
                        jo = new JSONObject(purchaseData);
                        String pid = jo.getString("productId");
                        Log.d("Scarlet-Purchase", "User has purchased product: " + pid);
                        mBillingToken = jo.getString("purchaseToken");
                    } catch (JSONException e) {
                        Log.e("Scarlet-Purchase", "Invalid purchase receipt JSON content!");
                        schedulePurchaseResultNotify(PURCHASE_ERROR_FATAL);
                        return;
                    }

                    // Receipt and signature are stored only after parsing succeeded, so a failed
                    // parse leaves the previous purchase's values in place.
                    mBillingReceipt = purchaseData;
                    mBillingSignature = dataSignature;
                    schedulePurchaseResultNotify(PURCHASE_OK);
                } else if (resultCode == RESULT_CANCELED) {
                    Log.w("Scarlet-Purchase", "User has canceled the billing process.");
                    schedulePurchaseResultNotify(PURCHASE_USERCANCEL);
                } else {
                    Log.e("Scarlet-Purchase", "Billing activity end up with an unexpected resultCode = " + resultCode);
                    schedulePurchaseResultNotify(PURCHASE_ERROR_FATAL);
                }
                break;
            default:
                break;
        }
    }

    // A map from the in-game achievement id to the Google play achievement token.
    private void prepareAchievementMap() {
        // Ten entries; an id not in this map makes unlockAchievement log a warning and do nothing.
        mAchievementMap = new HashMap<>();
        mAchievementMap.put(220010011, "CgkI-ZjP6ooQEAIQAQ");
        mAchievementMap.put(220010031, "CgkI-ZjP6ooQEAIQAg");
        mAchievementMap.put(220010051, "CgkI-ZjP6ooQEAIQAw");
        mAchievementMap.put(220011021, "CgkI-ZjP6ooQEAIQBA");
        mAchievementMap.put(220012021, "CgkI-ZjP6ooQEAIQBQ");
        mAchievementMap.put(220012051, "CgkI-ZjP6ooQEAIQBg");
        mAchievementMap.put(220014021, "CgkI-ZjP6ooQEAIQBw");
        mAchievementMap.put(220014031, "CgkI-ZjP6ooQEAIQCA");
        mAchievementMap.put(220015011, "CgkI-ZjP6ooQEAIQCQ");
        mAchievementMap.put(220014011, "CgkI-ZjP6ooQEAIQCg");
    }

    /**
     * Returns whatever token GCM currently holds.
     */
    public String getPushToken() {
        return GCM.Token;
    }

    public int getScreenDpi() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    /**
     * Measured once and cached; API 19 and above use getRealSize, which includes the system bar
     * area, while older versions use getSize. Later rotations don't change the returned value.
     */
    public int getScreenWidth() {
        if (mScreenWidth == 0) {
            WindowManager wmgr = getWindowManager();
            Display d = wmgr.getDefaultDisplay();
            Point p = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                d.getRealSize(p);
            } else {
                d.getSize(p);
            }
            mScreenWidth = p.x;
        }
        return mScreenWidth;
    }

    /**
     * Same caching and API-level choice as getScreenWidth, keeping the y component.
     */
    public int getScreenHeight() {
        if (mScreenHeight == 0) {
            WindowManager wmgr = getWindowManager();
            Display d = wmgr.getDefaultDisplay();
            Point p = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                d.getRealSize(p);
            } else {
                d.getSize(p);
            }
            mScreenHeight = p.y;
        }
        return mScreenHeight;
    }

    /**
     * Returns the canonical path of the private files directory, or an empty string if resolving
     * it throws.
     */
    public String getInternalStoragePath() {
        File dir = getFilesDir();
        String path = "";
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            Log.w(DEBUG_TAG, "IOException in getInternalStoragePath().");
        }
        return path;
    }

    /**
     * getExternalFilesDir returns null when external storage isn't available, which yields an
     * empty string here as well as on IOException.
     */
    public String getExternalStoragePath() {
        File dir = getExternalFilesDir(null);
        String path = "";
        // External storage may be unavailable.
        if (dir == null) {
            return path;
        }
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            Log.w(DEBUG_TAG, "IOException in getExternalStoragePath().");
        }
        return path;
    }

    /**
     * Compares the state string against each Environment constant in turn; the first match wins
     * and any unmatched state, including MEDIA_UNMOUNTED and unknown values, maps to
     * EXT_MEDIA_UNMOUNTED. For example MEDIA_MOUNTED gives 0x02.
     */
    public static int getExternalStorageState() {
        String stat = Environment.getExternalStorageState();
        return Environment.MEDIA_BAD_REMOVAL.equals(stat) ? EXT_MEDIA_BAD_REMOVAL : Environment.MEDIA_CHECKING.equals(stat) ? EXT_MEDIA_CHECKING : Environment.MEDIA_MOUNTED.equals(stat) ? EXT_MEDIA_MOUNTED : Environment.MEDIA_MOUNTED_READ_ONLY.equals(stat) ? EXT_MEDIA_MOUNTED_READ_ONLY : Environment.MEDIA_NOFS.equals(stat) ? EXT_MEDIA_NOFS : Environment.MEDIA_REMOVED.equals(stat) ? EXT_MEDIA_REMOVED : Environment.MEDIA_SHARED.equals(stat) ? EXT_MEDIA_SHARED : Environment.MEDIA_UNMOUNTABLE.equals(stat) ? EXT_MEDIA_UNMOUNTABLE : EXT_MEDIA_UNMOUNTED;
    }

    /**
     * Canonical path of the app cache directory, or an empty string on IOException.
     */
    public String getDownloadCacheStoragePath() {
        File dir = getCacheDir();
        String path = "";
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            Log.w(DEBUG_TAG, "IOException in getDownloadCacheStoragePath().");
        }
        return path;
    }

    /**
     * Milliseconds since the epoch from PackageInfo; any exception during lookup yields 0.
     */
    public long getPackageFirstInstallTime() {
        PackageManager pm = getPackageManager();
        long ret = 0;
        try {
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
            ret = pinfo.firstInstallTime;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Same lookup as getPackageFirstInstallTime, returning lastUpdateTime or 0 on failure.
     */
    public long getPackageLastUpdateTime() {
        PackageManager pm = getPackageManager();
        long ret = 0;
        try {
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
            ret = pinfo.lastUpdateTime;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Hands the product id and payload to mHelper's handler rather than starting billing here; the
     * outcome reaches native code through nativeNotifyPurchaseStatus once the billing activity
     * returns to onActivityResult.
     */
    public void purchaseProduct(String productID, String billingPayload) {
        Bundle b = new Bundle();
        b.putString("ProductID", productID);
        b.putString("Payload", billingPayload);

        Message msg = new Message();
        msg.what = ScarletHelper.HANDLER_BUY_PRODUCT;
        msg.obj = b;
        mHelper.getHandler().sendMessage(msg);
    }

    /**
     * Consumes the token from the last successful purchase or from scheduleSendPurchaseReceipt;
     * with no token it only logs an error and native code gets no notification.
     */
    public void consumeLastBoughtProduct() {
        if (mBillingToken != null && !mBillingToken.isEmpty()) {
            Message msg = new Message();
            msg.what = ScarletHelper.HANDLER_CONSUME_PRODUCT;
            msg.obj = mBillingToken;
            mHelper.getHandler().sendMessage(msg);
        } else {
            Log.e("Scarlet-Purchase", "Empty product purchase token! Something wrong in the billing process.");
        }
    }

    /**
     * Defers the native callback through runOnGLThread so it runs where processPendingRunnables
     * drains the queue, not on the calling thread.
     */
    public void schedulePurchaseResultNotify(final int code) {
        this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeNotifyPurchaseStatus(code);
            }
        });
    }

    /**
     * The billing UI launch is queued like a callback; if the sender fails, PURCHASE_ERROR_FATAL
     * is queued from inside that runnable and runs on a later drain or on the same one.
     */
    public void scheduleSendPurchaseIntentForResult(final PendingIntent pendingBuyIntent) {
        this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    startIntentSenderForResult(pendingBuyIntent.getIntentSender(), BILLING_ACTIVITY_REQUEST_CODE, new Intent(),
                            0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.e("Scarlet-Purchase", "Exception on startIntentSenderForResult().");
                    schedulePurchaseResultNotify(PURCHASE_ERROR_FATAL);
                }
            }
        });
    }

    /**
     * Fields are set immediately on the caller's thread, before the PURCHASE_OK notification is
     * queued, so native code reading the receipt after the callback sees these values.
     */
    public void scheduleSendPurchaseReceipt(String receiptContent, String signature, String token) {
        mBillingReceipt = receiptContent;
        mBillingSignature = signature;
        mBillingToken = token;

        this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeNotifyPurchaseStatus(PURCHASE_OK);
            }
        });
    }

    public ScarletInAppBillingServiceConnection getBillingServiceConn() {
        return mBillingServiceConn;
    }

    public String getBillingReceipt() {
        return mBillingReceipt;
    }

    public String getBillingSignature() {
        return mBillingSignature;
    }

    /**
     * Lets the video player activity notify native code that playback has returned.
     */
    public static void notifyGameEventVideoPlayerReturn() {
        nativeNotifyVideoPlayerReturn();
    }

    /**
     * Returns true as soon as startActivity returns; completion is reported separately through
     * notifyGameEventVideoPlayerReturn.
     */
    public boolean openAndPlayVideo(String path) {
        Intent vintent = new Intent(this, VideoPlayerActivity.class);
        vintent.putExtra("FILE", path);
        startActivity(vintent);
        return true;
    }

    /**
     * Started for result with RESULT_PROGRESSBAR_REQUESTED as the request code, which is exactly
     * what endIndeterminateProgressBar passes to finishActivity to close it.
     */
    public void startIndeterminateProgressBar() {
        Intent progIntent = new Intent(this, ProgressbarActivity.class);
        startActivityForResult(progIntent, ProgressbarActivity.RESULT_PROGRESSBAR_REQUESTED);
    }

    public void endIndeterminateProgressBar() {
        finishActivity(ProgressbarActivity.RESULT_PROGRESSBAR_REQUESTED);
    }

    public boolean openInGameUrl(String url) {
        Log.v(DEBUG_TAG, "openInGameUrl TID" + Thread.currentThread().getId());
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("URL", url);
        // The result is handled in onActivityResult, which passes the "host" extra to native.
        startActivityForResult(intent, WebViewActivity.RESULT_HOST_REQUESTED);
        return true;
    }

    /**
     * Returns false only when no activity can handle ACTION_VIEW for the URL; the value lets
     * openStorePage fall back.
     */
    public boolean openUrl(String url) {
        Log.v(DEBUG_TAG, "openUrl TID" + Thread.currentThread().getId());
        boolean ret = false;
        try {
            Intent launchBrowsingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.startActivity(launchBrowsingIntent);
            ret = true;
        } catch (ActivityNotFoundException e) {
            // default browser does not exist on the device
        }
        return ret;
    }

    /**
     * Tries the market: scheme first and opens the web store page only when no app handles it.
     */
    public void openStorePage() {
        final String appPackageName = getPackageName();

        if (!openUrl("market://details?id=" + appPackageName)) {
            openUrl("http://play.google.com/store/apps/details?id=" + appPackageName);
        }
    }

    // Schedule local notification through AlarmManager.
    public void scheduleLocalNotification(int afterSecs, String msg) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent notificationIntent = new Intent(this, ScarletNotificationPublisher.class);

        // afterSecs 0 with an empty msg means cancel: a PendingIntent for the same component and
        // request code 0 matches the scheduled one, since extras are ignored in that match. A null
        // msg throws here.
        if (afterSecs == 0 && msg.equals("")) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        } else {
            // Init large notification icon bitmap if necessary.
            if (mLargeNotificationIcon == null) {
                Resources res = this.getResources();
                Bitmap largeIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
                int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
                int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
                mLargeNotificationIcon = Bitmap.createScaledBitmap(largeIcon, width, height, false);
            }
            Notification.Builder builder = new Notification.Builder(this);
            builder.setAutoCancel(true);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(msg);
            // Tapping the notification opens this activity; auto-cancel removes it afterwards.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ScarletNativeActivity.class), 0));
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setLargeIcon(mLargeNotificationIcon);
            Notification notification = builder.build();
            notificationIntent.putExtra(ScarletNotificationPublisher.NOTIFICATION_ID, 1);
            notificationIntent.putExtra(ScarletNotificationPublisher.NOTIFICATION, notification);

            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, replacing its
            // extras, so a new call replaces any alarm still pending instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // afterSecs * 1000 is computed in int before being added to the long, e.g. 3600 gives
            // 3,600,000 ms; values above 2147483 wrap.
            long futureInMillis = SystemClock.elapsedRealtime() + afterSecs * 1000;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    /**
     * Locale.equals compares language, country and variant, so e.g. a ja_JP default matches JAPAN
     * and returns 1041, while zh_HK matches none of the Chinese constants and falls through to
     * 1033.
     */
    public static int getLocaleCode() {
        Locale loc = Locale.getDefault();
        if (loc.equals(Locale.JAPANESE) || loc.equals(Locale.JAPAN)) {
            return 1041;
        } else if (loc.equals(Locale.CHINA) || loc.equals(Locale.CHINESE)
                || loc.equals(Locale.SIMPLIFIED_CHINESE) || loc.equals(Locale.TAIWAN)
                || loc.equals(Locale.TRADITIONAL_CHINESE)) {
            return 1028;
        }
        // Fall back to US.
        return 1033;
    }

    /**
     * Passed to mHelper's handler as a Bundle with "label" and "content" keys.
     */
    public void copyToClipBoard(String label, String text) {
        Bundle b = new Bundle();
        b.putString("label", label);
        b.putString("content", text);

        Message msg = new Message();
        msg.what = ScarletHelper.HANDLER_COPYTO_CLIPBOARD;
        msg.obj = b;
        mHelper.getHandler().sendMessage(msg);
    }

    /**
     * startsWith is case-sensitive; e.g. manufacturer "acme" and model "acme X1" gives "Acme X1",
     * while model "X1" gives "Acme X1" built from both parts.
     */
    public String getDeviceModel() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        return model.startsWith(manufacturer) ? this.capitalize(model) : this.capitalize(manufacturer) + " " + model;
    }

    /**
     * Null or empty input becomes ""; only the first character is upper-cased and the rest is left
     * unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Window flags must be changed on the UI thread, so the change is posted there; the Window is
     * captured as final for the Runnable.
     */
    public void setKeepAwake(boolean awake) {
        final Window w = this.getWindow();
        if (awake) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } else {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    /**
     * A network that is still connecting counts as available; with wifiOnly, Ethernet is accepted
     * as well as Wi-Fi. No active network gives false.
     */
    public boolean isNetworkAvailble(boolean wifiOnly) {
        boolean ret = false;

        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) {
            if (wifiOnly) {
                ret = (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET);
            } else {
                ret = true;
            }
        }

        return ret;
    }

    public void reportPurchasement(String itemIdentifier, int numberOfCoin) {
    }

    /**
     * Both counts are logged as doubles in one "gain_virtual_currency" event.
     */
    public void reportInGameCurrencyObtain(String source, int numberOfPaidStarSand, int numberOfFreeStarSand) {
        // Firebase
        Bundle params = new Bundle();
        params.putString("reason", source);
        params.putDouble("paid_ss", numberOfPaidStarSand);
        params.putDouble("free_ss", numberOfFreeStarSand);
        mFirebaseAnalytics.logEvent("gain_virtual_currency", params);
    }

    /**
     * Logs one event per currency, only for a positive amount; e.g. paid 5 and free 0 yields a
     * single "paid_ss" event, and both positive yields two.
     */
    public void reportInGameCurrencyConsume(String itemIdentifier, int numberOfPaidStarSand, int numberOfFreeStarSand) {
        // Firebase
        if(numberOfPaidStarSand > 0) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, itemIdentifier);
            b.putDouble(FirebaseAnalytics.Param.VALUE, numberOfPaidStarSand);
            b.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "paid_ss");
            mFirebaseAnalytics.logEvent("spend_virtual_currency", b);
        }
        if(numberOfFreeStarSand > 0) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, itemIdentifier);
            b.putDouble(FirebaseAnalytics.Param.VALUE, numberOfFreeStarSand);
            b.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "free_ss");
            mFirebaseAnalytics.logEvent("spend_virtual_currency", b);
        }
    }

    /**
     * Dispatches on category to one Firebase event carrying value; unknown categories log nothing.
     */
    public void reportEvent(String category, String name, int value) {
        // Firebase
        if (category.equals("tutorial_begin")) {
            // Tutorial begin.
            Bundle b = new Bundle();
            b.putInt("step", value);
            mFirebaseAnalytics.logEvent("tutorial_begin_step", b);

            // Step 1 also logs "tutorial_begin" and step 15 also logs "tutorial_complete",
            // alongside the per-step event.
            if (value == 1) {
                // Log begin.
                Bundle b2 = new Bundle();
                mFirebaseAnalytics.logEvent("tutorial_begin", b2);
            } else if (value == 15) {
                // Tutorial complete.
                Bundle b2 = new Bundle();
                mFirebaseAnalytics.logEvent("tutorial_complete", b2);
            }
        } else if (category.equals("use_item")) {
            // Use item.
            Bundle b = new Bundle();
            b.putInt("item_id", value);
            mFirebaseAnalytics.logEvent("use_item", b);
        } else if (category.equals("pve_victory")) {
            // Victory in a PvE game.
            Bundle b = new Bundle();
            b.putInt("mission_id", value);
            mFirebaseAnalytics.logEvent("pve_victory", b);
        } else if (category.equals("use_gacha")) {
            // Use gacha.
            Bundle b = new Bundle();
            b.putInt("gacha_id", value);
            mFirebaseAnalytics.logEvent("use_gacha", b);
        } else if (category.equals("achievement_reward")) {
            // Unlock achievement.
            Bundle b = new Bundle();
            // Unlike the other categories, the achievement id is sent as a string.
            b.putString("achievement_id", String.valueOf(value));
            mFirebaseAnalytics.logEvent("unlock_achievement", b);
        } else if (category.equals("finish_guild_quest")) {
            // Finish a guild quest.
            Bundle b = new Bundle();
            b.putInt("quest_id", value);
            mFirebaseAnalytics.logEvent("finish_guild_quest", b);
        }
    }

    /**
     * Splits recipients on ";" plus optional whitespace, e.g. "p; q" becomes two entries, and
     * returns false when no mail app can take the intent.
     */
    public boolean mailTo(String recipient, String title, String content) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");
        // Prepare data.
        String[] ra = recipient.split(";\\s*");
        mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, ra);
        mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

        boolean ret = false;
        try {
            startActivity(Intent.createChooser(mailIntent, getString(R.string.choose_mail_app)));
            ret = true;
        }
        catch (ActivityNotFoundException anfe) {
            Log.w(DEBUG_TAG, "Unable to bring up email app for sending mail since there is no email clients installed.");
        }
        return ret;
    }

    public Object OPENREC_Initialize() { return AudioTrack.class; }
    public boolean OPENREC_IsSupported() { return false; }
    public void OPENREC_SetInfo(String title) {}
    public void OPENREC_ShowUI(int type) {}
    public void OPENREC_StartRecording(boolean isAutoStopMode) {}
    public void OPENREC_StopRecording(){}
    public void OPENREC_StartDraw(){}
    public void OPENREC_StopDraw(){}

    /**
     * Empty until onCreate has read ANDROID_ID.
     */
    public String getDeviceID() {
        return android_id;
    }

    // *****************************************************************
    // Implementation of Cocos2dxHelperListener
    // *****************************************************************
    public void showDialog(String pTitle, String pMessage) {
        // Dialog display goes through mHelper's handler using the Cocos2d-x handler message codes.
        Message msg = new Message();
        msg.what = Cocos2dxHandler.HANDLER_SHOW_DIALOG;
        msg.obj = new Cocos2dxHandler.DialogMessage(pTitle, pMessage);
        mHelper.getHandler().sendMessage(msg);
    }

    public void showEditTextDialog(String pTitle, String pMessage, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) {
        Message msg = new Message();
        msg.what = Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG;
        msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pMessage, pInputMode, pInputFlag, pReturnType, pMaxLength);
        mHelper.getHandler().sendMessage(msg);
    }

    /**
     * The runnable is queued before nativeNotify, so whatever the signal triggers already finds it
     * in the queue.
     */
    public void runOnGLThread(Runnable pRunnable) {
        mPendingRunnables.add(pRunnable);
        nativeNotify();
    }

    /**
     * Drains until empty, so runnables added while draining also run in this call; an exception
     * from a runnable propagates and leaves the rest queued. Returns how many ran.
     */
    public int processPendingRunnables() {
        int cnt = 0;
        while(mPendingRunnables.size() > 0) {
            Runnable r = mPendingRunnables.removeFirst();
            r.run();
            cnt++;
        }

        Log.i(DEBUG_TAG, cnt + " pending runnable(s) processed.");
        return cnt;
    }

    public void launchRewardOfferWall() {
    }

    /*
        Google Play service support
    */

    @Override
    public void onConnected(Bundle bundle) {
        // Persists the connected account name so the next launch's initializeGoogleApiClient can
        // rebuild the client for it, then reports 1 (signed in) to native code.
        if(mGoogleApiClient == null) {
            Log.e(DEBUG_TAG, "onConnected() called. But GoogleApiClient = null.");
        } else {
            mDefaultGoogleAccount = Plus.AccountApi.getAccountName(mGoogleApiClient);
            SharedPreferences.Editor pEditor = getSharedPreferences("private.data", MODE_PRIVATE).edit();
            pEditor.putString("GoogleAccount", mDefaultGoogleAccount).commit();
            Log.d(DEBUG_TAG, "onConnected() called. Sign in successful! Account=" + mDefaultGoogleAccount);
            // Notify signed-in event to onNotifyGooglePlaySign() subscribers (in game).
            nativeNotifyGooglePlaySign(1);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(DEBUG_TAG, "onConnectionSuspended() called. Trying to reconnect.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Ignores failures while a resolution is already on screen to avoid stacking resolution
        // activities.
        if(mGoogleApiClient == null) {
            Log.e(DEBUG_TAG, "onConnectionFailed() called. But GoogleApiClient = null.");
            return;
        }
        if (mResolvingConnectionFailure) {
            Log.d(DEBUG_TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
            return;
        }

        // Becomes true only when a resolution activity was launched; the dialog and alert paths
        // return false so a later failure can be handled again.
        mResolvingConnectionFailure = this.resolveConnectionFailure(mGoogleApiClient, connectionResult, RC_SIGN_IN, getString(R.string.signin_other_error));
    }

    // *****************************************************************
    // Google play service support persistent.
    // *****************************************************************

    public void unlockAchievement(int achivementId) {
        // Requires a connected client; otherwise it logs and returns without queuing anything for
        // later.
        if(mGoogleApiClient == null) {
            Log.e(DEBUG_TAG, "unlockAchievement() called. GoogleApiClient = null.");
            return;
        }
        if(!mGoogleApiClient.isConnected()) {
            Log.w(DEBUG_TAG, "unlockAchievement(): Google API Client is not connected.");
            return;
        }

        String token = mAchievementMap.get(achivementId);
        if(token == null) {
            Log.w(DEBUG_TAG, "unlockAchievement(): Failed on getting achievement token of achivementId=" + achivementId);
        } else {
            // Sends the unlock without waiting for or checking the result.
            Games.Achievements.unlock(mGoogleApiClient, token);
            Log.i(DEBUG_TAG, "unlockAchievement(): Unlocking of achievement \"" + achivementId + "\" (token: " + token + ") has been requested.");
        }
    }

    /**
     * Three outcomes: launch the resolution activity and return true; if sending fails, reconnect
     * to get a fresh ConnectionResult; if there is no resolution, show Play services' error dialog
     * or the fallback alert. All but the first return false.
     */
    public boolean resolveConnectionFailure(GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        Log.d(DEBUG_TAG, "ScarletNativeActivity resolveConnectionFailure");
        boolean retBool = false;
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, requestCode);
                retBool = true;
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.
                // Attempt to connect to get an updated ConnectionResult.
                Log.d(DEBUG_TAG, "Google Center start to connecting...");
                client.connect();
            }
        } else {
            // not resolvable... so show an error message
            int errorCode = result.getErrorCode();
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, requestCode);
            if (dialog != null) {
                dialog.show();
            } else {
                // no built-in dialog: show the fallback error message
                showAlert(fallbackErrorMessage);
            }
        }
        return retBool;
    }

    /**
     * nativeNotifyGooglePlaySign is sent 1 after a successful connection and 2 after sign-out or a
     * cancelled sign-in.
     */
    private native void nativeHostRequest(String host);
    private static native void nativeNotify();
    private static native void nativeNotifyVideoPlayerReturn();
    private static native void nativeNotifyPurchaseStatus(int status);
    private static native void nativeNotifyAdsRewardOffer(int amount);
    private static native void nativeNotifyGooglePlaySign(int result);

    /**
     * True only when a client exists and is currently connected.
     */
    public boolean isGooglePlayAuthenticated() {
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }

    // This is the main helper that is used to enable Google Play authentication as well as sign out.
    public void authenticateGooglePlay(boolean enable) {
        // Without GET_ACCOUNTS this call only requests the permission; the enable value isn't
        // kept, so sign-in or sign-out happens only on a later call once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
        } else {
            if (enable) {
                // Try to sign-in
                signInGooglePlay();
            } else {
                // Sign-out, and close the Google Api client connection.
                signOutGooglePlay();
            }
        }
    }

    // Explicit sign out from Google Play Games.
    private void signOutGooglePlay() {
        // The flag is set before anything else, so even without a client onStart will not
        // reconnect; the stored account is cleared and native code is notified only when a client
        // exists.
        mExplicitSignOut = true;
        if (mGoogleApiClient == null) {
            Log.i(DEBUG_TAG, "signOutGooglePlay() called. Google API Client does not exist.");
        } else {
            if (mGoogleApiClient.isConnected()) {
                Log.i(DEBUG_TAG, "signOutGooglePlay() - com.google.android.gms.games.Games.signout() for sign-out.");
                Games.signOut(mGoogleApiClient);
            }
            // Rechecked because the Games sign-out may already have left the client disconnected.
            if (mGoogleApiClient.isConnected()) {
                Log.i(DEBUG_TAG, "signOutGooglePlay() - now disconnect Google API Client");
                mGoogleApiClient.disconnect();
            }
            mDefaultGoogleAccount = "";
            // Delete persistent data.
            SharedPreferences prefs = getSharedPreferences("private.data", MODE_PRIVATE);
            prefs.edit().putString("GoogleAccount", "").commit();
            // Notify to onNotifyGooglePlaySign() subscribers (in game).
            nativeNotifyGooglePlaySign(2);
        }
    }

    /**
     * An existing client is reconnected with the account it was built with; otherwise the stored
     * account is revalidated before building a new client.
     */
    private void signInGooglePlay() {
        if(mGoogleApiClient != null) {
            // Client already exists: just try to connect.
            mExplicitSignOut = false;
            Log.i(DEBUG_TAG, "signInGooglePlay() called. Google API Client is already created.");
            if (!mGoogleApiClient.isConnected()) {
                Log.i(DEBUG_TAG, "signInGooglePlay() - Google API Client starts to connect.");
                mGoogleApiClient.connect();
            }
        } else {
            this.deserializeDefaultConnectionAccount();
            this.createGoogleApiClient();
            mGoogleApiClient.connect();
            mExplicitSignOut = false;
        }
    }

    public void showAlert(String message) {
        (new AlertDialog.Builder(this)).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }

    /**
     * Exact, case-sensitive match against the device's "com.google" accounts; an empty name
     * returns false without querying AccountManager.
     */
    private boolean checkAccountExist(String acc) {
        if (!acc.isEmpty()) {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accountArray = accountManager.getAccountsByType("com.google");
            for (int i = 0; i < accountArray.length; i++) {
                if (accountArray[i].name.equals(acc)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Both branches request the same Plus and Games APIs and scopes; only a name containing "@" is
     * pinned with setAccountName, otherwise Play services chooses the account during connection.
     */
    private void createGoogleApiClient() {
        Log.i(DEBUG_TAG, "Create Google API Client with access to Plus and Games");
        if (mDefaultGoogleAccount.contains("@")) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                            // add other APIs and scopes here as needed
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .setAccountName(mDefaultGoogleAccount)
                    .build();
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                            // add other APIs and scopes here as needed
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
        }
    }

    /**
     * Starts as signed out so onStart won't connect; only a validated stored account creates the
     * client and clears the flag. With none, mGoogleApiClient stays null until signInGooglePlay.
     */
    private void initializeGoogleApiClient() {
        mExplicitSignOut = true;
        // Load the default google account-name from persistent data.
        // Use the stored account as the default google API client account if it is valid.
        this.deserializeDefaultConnectionAccount();

        // Only create the Google API client here when a default account exists.
        if (mDefaultGoogleAccount.contains("@")) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                            // add other APIs and scopes here as needed
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .setAccountName(mDefaultGoogleAccount)
                    .build();
            mExplicitSignOut = false;
        }
    }

    /**
     * Loads the stored name and keeps it only if it contains "@" and exists on the device; e.g. a
     * stored "player" is cleared both in memory and in preferences.
     */
    private void deserializeDefaultConnectionAccount() {
        // The default google API client account name (gmail). Deserialize from .xml file.
        SharedPreferences prefs = getSharedPreferences("private.data", MODE_PRIVATE);
        mDefaultGoogleAccount = prefs.getString("GoogleAccount", "");
        Log.i(DEBUG_TAG, "Current default google account-name=[ " + mDefaultGoogleAccount + " ]");

        // Validate google account.
        boolean correct_account = true;
        if (!mDefaultGoogleAccount.contains("@") || !checkAccountExist(mDefaultGoogleAccount)) {
            mDefaultGoogleAccount = "";
            correct_account = false;
        }
        if (!correct_account) {
            // Perform error handling since the default google API client account doesn't exist!
            prefs.edit().putString("GoogleAccount", "").commit();
        }
    }
}
