package com.cytevo.framework.listeners;

import java.util.ArrayList;

// call a listener then after check if a package exists on user wallet
public interface OnWalletPackageListener {
    void onPackageCheck(ArrayList<String> packagesName);
    void onOffline();
    /**
     * Not being logged in and being offline are reported apart from general failure.
     */
    void onUserNotLogged();
    void onFailed();
}
