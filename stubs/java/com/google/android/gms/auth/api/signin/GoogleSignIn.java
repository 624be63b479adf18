// Stand-in for Google Sign-In: not rebuilt; every sign-in result is "cancelled"
// (ApiException with status 12501, SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Ignores the intent, so every result is a cancel; a non-matching exception type gives
     * IllegalStateException, where Play services throws RuntimeExecutionException.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<GoogleSignInAccount>() {
            @Override
            public <X extends Throwable> GoogleSignInAccount getResult(Class<X> exceptionType) throws X {
                ApiException cancelled = new ApiException(SIGN_IN_CANCELLED);
                if (exceptionType.isInstance(cancelled)) throw exceptionType.cast(cancelled);
                throw new IllegalStateException(cancelled);
            }
        };
    }
}
