/*
 * AssetsDeliveryHandler.fetchAssets calls these; onProgress receives the percentage of bytes
 * downloaded.
 */
package com.cytevo.framework.listeners;

// receive callback from assets delivery
public interface OnPackDownloadListener {
    void onProgress(double progress);
    void onComplete();
    void onFailed();
    void onCanceled();
    void onNotInstalled();
    void onTransferring();
}
