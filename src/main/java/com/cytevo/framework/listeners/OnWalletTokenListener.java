package com.cytevo.framework.listeners;

public interface OnWalletTokenListener {
    /**
     * interface used to retrieve wallet tokens amount
     */
    void onTokenReceived(int tokenAmount);
    void onUserNotLogged();
    void onFailed();
    void onOffline();
}
