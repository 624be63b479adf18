// Stand-in for the Facebook SDK: not rebuilt; nobody is ever signed in, so there is no token.
package com.facebook;

public class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
