// Stand-in for Google Play services' sign-in client. connect() signs in with the builder's account name,
// else the device's first "com.google" account, and reports on the main thread; with no account it fails.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;
        private String mAccountName;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        /**
         * Ignored here, whereas Play services registers the API; addScope likewise drops its
         * scope.
         */
        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAccountName;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public void connect() {
        String account = mBuilder.mAccountName;
        if (account == null) {
            Account[] accounts = AccountManager.get(mBuilder.mContext).getAccountsByType("com.google");
            if (accounts.length > 0) {
                account = accounts[0].name;
            }
        }
        final String signedIn = account;
        mMainHandler.post(new Runnable() {
            public void run() {
                if (signedIn == null) {
                    mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                } else {
                    mAccountName = signedIn;
                    mBuilder.mCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mAccountName = null;
    }

    public boolean isConnected() {
        return mAccountName != null;
    }

    /** The signed-in account, or null when not connected. */
    public String getAccountName() {
        return mAccountName;
    }
}
