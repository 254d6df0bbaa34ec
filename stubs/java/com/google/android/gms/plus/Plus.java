// Stand-in for Google+ sign-in: the account name is the one the client signed in with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    public static final class AccountApi {
        public static String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
