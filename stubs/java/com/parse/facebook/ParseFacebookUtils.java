// Stand-in for Parse Facebook Utils: not rebuilt; a Facebook log-in ends as a cancel does in the
// Parse SDK (null user, no error), posted on the main thread.
package com.parse.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.parse.LogInCallback;

import java.util.Collection;

public class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, LogInCallback callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> callback.done(null, null));
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
