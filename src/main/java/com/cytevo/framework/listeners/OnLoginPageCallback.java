/*
 * Login page callbacks: separate login and sign-in actions for Facebook, Google and email.
 */
package com.cytevo.framework.listeners;

public interface OnLoginPageCallback {
    void onLoginWithFacebook();
    void onLoginWithGoogle();
    void onLoginWithEmail();

    void onSignInWithFB();
    void onSignInWithGoogle();
    void onSignInWithEmail();
}
