// Stand-in for Google Sign-In: not rebuilt; sign-in is always cancelled, so no account exists.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public abstract class GoogleSignInAccount {

    public abstract String getEmail();

    public abstract String getDisplayName();

    public abstract Uri getPhotoUrl();

    public abstract String getId();

    public abstract String getIdToken();
}
