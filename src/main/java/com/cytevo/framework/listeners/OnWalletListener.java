/*
 * Wallet load outcome: the loaded wallet ParseObject, being offline, or failure.
 */
package com.cytevo.framework.listeners;

import com.parse.ParseObject;

public interface OnWalletListener {
    void onWalletLoaded(ParseObject walletPo); // reference to wallet
    void onOffline();
    void onFailed();
}
