/*
 * Wraps the Play Billing client in one shared instance that connects to the store, loads details
 * for the in-app and subscription ids named in the config, reads owned purchases and runs purchase
 * flows. prepareBilling must come first: it builds the client once and, after a successful
 * connection, queries the inventory, reads existing purchases (consuming those the config marks
 * consumable) and then calls onBillingReady. startPurchase looks up the id in the loaded lists and
 * opens the store dialog. The outcome arrives in onPurchasesUpdated, which consumes or
 * acknowledges each purchase and reports to the listener last passed to startPurchase. The config
 * and the listener are replaced on every call that takes them.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.cytevo.framework.config.InappConfig;
import com.cytevo.framework.listeners.OnBillingReady;
import com.cytevo.framework.listeners.OnPurchaseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage acquisti In App
 */
public class InappHandler implements PurchasesUpdatedListener {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static InappHandler instance;
    /**
     * Both lists start empty and are replaced by the asynchronous query callbacks in
     * prepareInventory, so startPurchase and isInapp find nothing until those queries return.
     */
    private List<SkuDetails> inappList = new ArrayList<>();
    private List<SkuDetails> subList = new ArrayList<>();
    private BillingClient billingClient;
    private InappConfig config;
    /**
     * Set only by startPurchase but also used by the consume callbacks, so consumables consumed
     * while purchases are re-read report to whichever listener was set last, or to none.
     */
    private OnPurchaseListener purchaseListener;
    private OnBillingReady onBillingReady;

    /**
     * Becomes true only when setup returns OK; while true, prepareBilling does not start another
     * connection.
     */
    private boolean connected = false;

    /**
     * Null until retrievePurchase runs; checkConsumable returns early in that case.
     */
    private List<Purchase> purchaseInappList;
    private List<Purchase> subPurchaseList;

    public static InappHandler getInstance() {
        return instance != null ? instance : (instance = new InappHandler());
    }

    /**
     * Come prima operazione da fare
     *
     * @param act
     */
    public void prepareBilling(Context act, InappConfig cfg) {
        // Replaced on every call, even when already connected, so later isConsumable checks use
        // the newest config, but the inventory is not reloaded for it.
        config = cfg;

        // The client is built once, with this object as listener, so every purchase result goes to
        // onPurchasesUpdated.
        if (billingClient == null) {
            // PreparaStore con tutto
            billingClient = BillingClient
                    .newBuilder(act)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }

        if (!connected) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // The response code is OK: connected
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Any other response code leaves connected false and skips onBillingReady,
                        // and nothing here retries.
                        connected = true;
                        // Popola la lista degli inapp e SubList con del config
                        prepareInventory(cfg);
                        // Purchases are read and consumables sent for consumption before
                        // onBillingReady fires, but the inventory queries are asynchronous, so the
                        // product lists may still be empty at that moment.
                        retrievePurchase(act, cfg);
                        if (onBillingReady != null) {
                            onBillingReady.onBillingReady();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Reconnects by calling prepareBilling again with the same context and config;
                    // since the client already exists, that only starts a new connection.
                    connected = false;
                    if (act != null && cfg != null)
                        prepareBilling(act, cfg);
                }
            });
        }
    }

    public List<SkuDetails> getInappList() {
        return inappList;
    }

    public List<SkuDetails> getSubsList() {
        return subList;
    }

    /**
     * True as soon as the client is built, even before the connection succeeds or the inventory
     * loads.
     */
    public boolean isStoreReady() {
        return billingClient != null;
    }

    public void setOnBillingReady(OnBillingReady onBillingReady) {
        this.onBillingReady = onBillingReady;
    }

    /**
     * Retreive le purchase list
     */
    public void retrievePurchase(Context context, InappConfig config) {
        // With no client yet, this starts the setup and returns; the purchases are read later from
        // the setup callback, so both purchase lists stay as they were.
        if (billingClient == null) {
            prepareBilling(context, config);
            return;
        }

        // Both queries return at once from the client, and both stored lists are replaced.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Purchase.PurchasesResult subResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        purchaseInappList = result.getPurchasesList();
        subPurchaseList = subResult.getPurchasesList();
        // Consumables are consumed again each time the purchases are re-read.
        checkConsumable();
    }

    /**
     * Consumo i consumabili presenti nella lista delle purchase
     */
    private void checkConsumable() {
        if (purchaseInappList == null) {
            return;
        }
        for (Purchase p : purchaseInappList) {
            if (config != null && config.isConsumable(p)) {
                // Consumo immediatamente !!
                forceConsume(p);
            }
        }
    }

    /**
     * Estrae le subscription
     */
    public List<Purchase> getSubPurchaseList(Context context, InappConfig config) {
        // Returns whatever retrievePurchase stored; if the client was not built yet, this is the
        // previous value, which may be null.
        retrievePurchase(context, config);
        return subPurchaseList;
    }

    /**
     * Estrae i prodotti acquistati
     */
    public List<Purchase> getPurchaseInappList(Context context, InappConfig config) {
        // Refreshes the purchases, then hands the in-app list to WalletHandler before returning
        // it.
        retrievePurchase(context, config);

        // Andiamo a settare il WALLET
        WalletHandler.getInstance().setPurchaseList(context, purchaseInappList);

        return purchaseInappList;
    }

    /**
     * Estrae i prodotti che possono essere acquistati
     */
    private void prepareInventory(InappConfig config) {
        // Procediamo alla definizione dell'inventario
        ArrayList<String> skulist = config.getInappList();
        // Each id list is queried only when the config provides one; a missing list leaves the
        // matching field unchanged.
        if (skulist != null) {
            // Preparo gli inapp con le skulist
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skulist).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> inappList = skuDetailsList);
        }
        ArrayList<String> subslist = config.getSubsList();
        if (subslist != null) {
            SkuDetailsParams.Builder subParams = SkuDetailsParams.newBuilder();
            subParams.setSkusList(subslist).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(subParams.build(),
                    (billingResult, skuDetailsList) -> subList = skuDetailsList);
        }
    }

    /**
     * Definisce il prodotto per proseguire
     */
    public void startPurchase(Activity activity, String skuCode, OnPurchaseListener listener) {
        purchaseListener = listener;

        SkuDetails skuDetails = null;
        // In-app details are searched before subscriptions, so an id in both lists resolves to the
        // in-app entry.
        for (SkuDetails d : inappList) {
            if (d.getSku().equals(skuCode)) {
                skuDetails = d;
                break;
            }
        }
        if (skuDetails == null) {
            for (SkuDetails d : subList) {
                if (d.getSku().equals(skuCode)) {
                    skuDetails = d;
                    break;
                }
            }
        }
        // An unknown id, or an inventory not loaded yet, ends here without calling the listener.
        if (skuDetails == null) return;

        // Procediamo col l'installare la finestra di acquisto
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // Avviamo un async per la transazione
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Vado a forzare il consumo del prodotto
     */
    public void forceConsume(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // On success this reports onPurchaseCompleted, while handlePurchase reports
        // onConsumeCompleted for the same kind of consumption.
        billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchaseListener != null)
                    purchaseListener.onPurchaseCompleted(purchase);
            } else {
                if (purchaseListener != null)
                    purchaseListener.onPurchaseFailed(billingResult);
            }
        });
    }

    /**
     * Avviato al completamento della TransactComplete
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null purchase list falls through to the last branch and is reported
        // as onPurchaseFailed with the OK result.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (purchaseListener != null)
                purchaseListener.onUserCanceled();
        } else if (purchaseListener != null) {
            purchaseListener.onPurchaseFailed(billingResult);
        }
    }

    /**
     * Caso OK procediamo all'acknowledge
     */
    void handlePurchase(Purchase purchase) {
        // Purchases in any other state, such as pending, get no consume, no acknowledgement and no
        // callback.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Viene controllato se è consumabile se si procede con il consumo
            if (isInapp(purchase) && config != null && config.isConsumable(purchase)) {
                // Only ids found in inappList and marked consumable are consumed; subscriptions
                // and unknown ids take the acknowledge branch.
                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchaseListener != null)
                            purchaseListener.onConsumeCompleted(purchase);
                    } else {
                        if (purchaseListener != null)
                            purchaseListener.onPurchaseFailed(billingResult);
                    }
                });

            } else {
                // The listener hears of completion before the acknowledgement is sent, and the
                // acknowledgement result is ignored.
                if (purchaseListener != null)
                    purchaseListener.onPurchaseCompleted(purchase);
                // A seconda del tipo di acquisto si procede alla registrazione del token
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    });
                }
            }
        }
    }

    private boolean isInapp(Purchase purchase) {
        // Linear search by id; returns false while the inventory has not loaded.
        for (SkuDetails skuDetail : inappList) {
            if (skuDetail.getSku().equals(purchase.getSku())) {
                return true;
            }
        }
        return false;
    }
}
