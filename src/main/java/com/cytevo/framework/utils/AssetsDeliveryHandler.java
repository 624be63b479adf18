/*
 * Wraps Play Asset Delivery's AssetPackManager to query pack states, fetch packs while forwarding
 * status changes to an OnPackDownloadListener, and resolve file paths inside packs. The first
 * getInstance call creates the manager from its Context; later calls return the same instance and
 * ignore their Context. fetchAssets keeps a single state listener: each call unregisters the
 * previous one before registering its own, so only the latest caller receives updates. The
 * cellular-data prompt opens at most once per fetch.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.cytevo.framework.listeners.OnPackDownloadListener;
import com.cytevo.framework.listeners.OnPackStatusListener;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.RuntimeExecutionException;

import org.apache.commons.io.FilenameUtils;

import java.util.List;

public class AssetsDeliveryHandler {

    private static AssetsDeliveryHandler instance;

    public static AssetsDeliveryHandler getInstance(Context ctx) {
        if (instance != null) return instance;
        instance = new AssetsDeliveryHandler();
        instance.assetPackManager = AssetPackManagerFactory.getInstance(ctx);
        return instance;
    }

    /**
     * Listener from the latest fetchAssets call, kept so that the next call can unregister it.
     */
    private AssetPackStateUpdateListener assetPackStateUpdateListener;
    /**
     * Reset by each fetch and set once the cellular prompt opens, so repeated WAITING_FOR_WIFI
     * updates do not reopen it.
     */
    private boolean waitForWifiConfirmationShown = false;
    private AssetPackManager assetPackManager;

    /**
     * retrieve the asset(s) state by packName,
     * such as INSTALLED, DOWNLOADING, NOT_INSTALLED, etc
     */
    public void getDownloadState(List<String> assetsName, OnPackStatusListener listener) {
        // With no manager set, this returns without ever calling the listener.
        if (assetPackManager == null) return;
        assetPackManager.getPackStates(assetsName)
                .addOnCompleteListener(task -> {
                    // getResult throws RuntimeExecutionException when the task failed; the
                    // exception is dropped, so the listener gets no call on failure.
                    try {
                        AssetPackStates packStates = task.getResult();
                        if (listener != null) listener.onPackStateReady(packStates);
                    } catch (RuntimeExecutionException e) {
                    }
                });

    }

    /**
     * start fetching assets, will be notified by OnPackDownloadListener callback interface
     */
    public void fetchAssets(Activity ctx, List<String> assetsName, OnPackDownloadListener listener) {
        if (assetPackManager == null) return;
        waitForWifiConfirmationShown = false;
        if (assetPackStateUpdateListener != null) {
            assetPackManager.unregisterListener(assetPackStateUpdateListener);
        }
        // Each update describes one pack, and the pack name is not passed on, so a fetch of
        // several packs reaches the listener with their updates mixed together.
        assetPackStateUpdateListener = state -> {
            switch (state.status()) {
                case AssetPackStatus.DOWNLOADING: {
                    long totalBytes = state.totalBytesToDownload();
                    long downloadedBytes = state.bytesDownloaded();
                    // For example, 25,000,000 of 100,000,000 bytes gives 25.0; a total of 0 gives
                    // NaN or Infinity in double division.
                    double progress = (double) downloadedBytes * 100 / totalBytes;
                    if (listener != null) listener.onProgress(progress);
                    break;
                }
                case AssetPackStatus.TRANSFERRING:
                    if (listener != null) listener.onTransferring();
                    break;
                case AssetPackStatus.COMPLETED: {
                    if (listener != null) listener.onComplete();
                    break;
                }
                case AssetPackStatus.NOT_INSTALLED: {
                    if (listener != null) listener.onNotInstalled();
                    break;
                }
                case AssetPackStatus.FAILED:
                    if (listener != null) listener.onFailed();
                    break;
                case AssetPackStatus.CANCELED:
                    if (listener != null) listener.onCanceled();
                    break;
                // The flag is set right after the prompt is requested, before the user answers.
                case AssetPackStatus.WAITING_FOR_WIFI:
                    if (!waitForWifiConfirmationShown) {
                        assetPackManager.showCellularDataConfirmation(ctx)
                                .addOnSuccessListener(resultCode -> {
                                    if (resultCode == Activity.RESULT_OK) {
                                        // The user has accepted downloading through cellular.
                                    } else if (resultCode == Activity.RESULT_CANCELED) {
                                        // The user has not accepted downloading through cellular.
                                        // If the asset pack (or packs) is required for the app to run,
                                        // the app should close.
                                    }
                                });
                        waitForWifiConfirmationShown = true;
                    }
                    break;
                default:
                    break;
            }
        };

        // Registered before fetch so no early state update is missed. The listener registered by
        // the previous fetch is unregistered above, so only the latest one receives updates.
        assetPackManager.registerListener(assetPackStateUpdateListener);
        // Download results arrive only through the registered listener, not through the value
        // fetch returns.
        assetPackManager.fetch(assetsName);
    }

    /**
     * Returns null when the pack has no location, such as when it is not installed. Otherwise it
     * joins the pack's assets directory with the asset name using FilenameUtils.concat.
     */
    public String getAbsoluteAssetPath(@NonNull String packName, @NonNull String assetName) {
        AssetPackLocation assetPackPath = assetPackManager.getPackLocation(packName);
        if (assetPackPath == null) return null;

        // Path of an asset inside the asset pack.
        return FilenameUtils.concat(assetPackPath.assetsPath(), assetName);
    }

}
