/*
 * Keeps a signed-in user's purchased SKUs and token balance in a Parse wallet object obtained
 * through FrameWorkApp.loadWallet. The purchased list is mirrored into local shared preferences so
 * checkPackage can still answer when offline. Keys carry a prefix chosen by the running app's
 * package name, so several apps can share one wallet. Changes go through ParseUtils.Save, and its
 * callbacks chain further steps: spending tokens runs increaseToken, then addPurchase, then
 * checkPackage. Most entry points stop early when no Parse user is signed in, and each callback
 * checks its listener for null.
 */
package com.cytevo.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.cytevo.framework.FrameWorkApp;
import com.cytevo.framework.items.StoreItem;
import com.cytevo.framework.listeners.OnWalletListener;
import com.cytevo.framework.listeners.OnWalletPackageListener;
import com.cytevo.framework.listeners.OnWalletTokenListener;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WalletHandler {
    private static WalletHandler instance = null;
    /**
     * Created lazily on first use and then shared by all callers.
     */
    public static WalletHandler getInstance(){
        return instance != null ? instance : (instance = new WalletHandler());
    }
    public void addPurchase(Context ctx ,Purchase purchase) {
        addPurchase(ctx, purchase.getSku(), null);
    }
    public void addPurchase(Context ctx, Purchase purchase, OnWalletPackageListener listener) {
        addPurchase(ctx, purchase.getSku(), listener);
    }
    /**
     * Records the SKU in the wallet's prefixed array, with no duplicates, and in the local set
     * before saving. The local copy therefore holds the SKU even if the save later fails. Without
     * a signed-in user, or if the wallet can't be loaded, the listener gets no callback.
     */
    public void addPurchase(Context ctx, String sku, OnWalletPackageListener listener) {
        if(ParseUser.getCurrentUser() == null) return;
        final String prefix = getPrefix(ctx);
        findOrCreateWallet(new OnWalletListener() {
            @Override
            public void onWalletLoaded(ParseObject wallet) {
                wallet.addUnique(prefix +"_Inapp", sku);
                wallet.put("FrameworkVersion", "1.0.3");
                SharedPreferences prefs = ctx.getSharedPreferences("TiledMap", Context.MODE_PRIVATE);
                String prefix = getPrefix(ctx);
                Set<String> packages = prefs.getStringSet(prefix + "_Inapp", null);
                // The set returned by getStringSet must not be changed in place, so a copy is
                // edited and written back.
                Set<String> newPackages = packages != null ? new HashSet<>(packages) : new HashSet<>();
                newPackages.add(sku);
                prefs.edit().putStringSet(prefix + "_Inapp", newPackages).apply();
                ParseUtils.getInstance().Save(ctx, wallet, null, new ParseUtils.OnPinAndSaveListener() {
                    @Override
                    public void onSavedCorrectly(HashMap<String, Object> newItem, boolean itemSaved) {
                        // After a successful save, the wallet is read again so the listener
                        // receives the full SKU list and the local copy matches the server.
                        if(listener != null) checkPackage(ctx, listener);
                    }
                    @Override
                    public void onSavedError(ParseException e, HashMap<String, Object> user, boolean itemSaved) {
                        if(listener != null)listener.onFailed();
                    }
                    @Override
                    public void onSavedConnectionError(HashMap<String, Object> user) {
                        if(listener != null)listener.onOffline();
                    }
                }, false);
            }
            @Override
            public void onFailed() {

            }
            @Override
            public void onOffline() {

            }
        });
    }
    /**
     * Replaces the local SKU set with the wallet's list rather than merging the two, then reports
     * that list. A wallet without the array reports an empty list.
     */
    public void checkPackage(Context ctx, OnWalletPackageListener listener) {
        if(ParseUser.getCurrentUser() == null) {
            if(listener != null)listener.onUserNotLogged();
            return;
        }
        findOrCreateWallet(new OnWalletListener() {
            @Override
            public void onWalletLoaded(ParseObject wallet) {
                String prefix = getPrefix(ctx);
                List<String>  packages= wallet.getList(prefix +"_Inapp");
               if(packages != null) {
                   SharedPreferences prefs = ctx.getSharedPreferences("TiledMap", Context.MODE_PRIVATE);
                   Set<String> newPackages = new HashSet<>(packages);
                    prefs.edit().putStringSet(prefix + "_Inapp", newPackages).apply();
                    ArrayList<String> retVal = new ArrayList<>(packages);
                    if(listener != null)
                        listener.onPackageCheck(retVal);
                }else {
                    if(listener != null)listener.onPackageCheck(new ArrayList<>());
                }
            }
            @Override
            public void onFailed() {
                if(listener != null)listener.onFailed();
            }
            @Override
            public void onOffline() {
                // Offline, the cached SKUs are reported through onPackageCheck before onOffline.
                // With nothing cached, getOfflinePurchase also calls onOffline, so the listener
                // receives it twice.
                getOfflinePurchase(ctx, listener);
                if(listener != null)listener.onOffline();
            }
        });
    }
    private void getOfflinePurchase(Context ctx, OnWalletPackageListener listener) {
        SharedPreferences prefs = ctx.getSharedPreferences("TiledMap", Context.MODE_PRIVATE);
        Set<String> packages = prefs.getStringSet(getPrefix(ctx) + "_Inapp", null);
        if(packages != null) {
            ArrayList<String> retVal = new ArrayList<>(packages);
            if(listener != null)listener.onPackageCheck(retVal);
        }
        else {
            if(listener != null)listener.onOffline();
        }
    }
    /**
     * The user needs at least the item's token price. The price is then deducted through
     * increaseToken, and the item is recorded only if the balance reread after saving is zero or
     * more. For example, with 50 tokens and a price of 50, the reread balance is 0, so addPurchase
     * runs. With 30 tokens and that price, only onFailed is called.
     */
    public void purchaseStoreItem(Context ctx, final StoreItem item, OnWalletPackageListener listener) {
        if(ParseUser.getCurrentUser() == null) {
            if(listener != null)listener.onUserNotLogged();
            return;
        }
        findOrCreateWallet(new OnWalletListener() {
            @Override
            public void onWalletLoaded(ParseObject wallet) {
                final int tokens = wallet.getInt("Tokens");
                // The two checks on tokens are exclusive, so exactly one branch runs.
                if(tokens < item.getTokenAmount()) {
                    if(listener != null)listener.onFailed();
                }
                if(tokens >= item.getTokenAmount()) {
                    increaseToken(ctx, -(item.getTokenAmount()), new OnWalletTokenListener() {
                        @Override
                        public void onTokenReceived(int tokens) {
                            if(tokens >= 0) {
                                addPurchase(ctx, item.getSku(), listener);
                            }
                            else {
                                if(listener != null)listener.onFailed();
                            }
                        }
                        @Override
                        public void onUserNotLogged() {
                            if(listener != null)listener.onUserNotLogged();
                        }
                        @Override
                        public void onFailed() {
                            if(listener != null)listener.onFailed();
                        }
                        @Override
                        public void onOffline() {
                            if(listener != null)listener.onOffline();
                        }
                    });
                }
            }
            @Override
            public void onFailed() {
                if(listener != null)listener.onFailed();
            }
            @Override
            public void onOffline() {
                if(listener != null)listener.onOffline();
            }
        });
    }
    public void getTokens(Context ctx, OnWalletTokenListener listener) {
        if(ParseUser.getCurrentUser() == null) {
            if(listener != null)listener.onUserNotLogged();
            return;
        }
        findOrCreateWallet(new OnWalletListener() {
            @Override
            public void onWalletLoaded(ParseObject wallet) {
                // Parse's getInt returns 0 when the wallet has no Tokens value yet.
                int tokens = wallet.getInt("Tokens");
                if(listener != null)
                    listener.onTokenReceived(tokens);
            }
            @Override
            public void onFailed() {
                if(listener != null)listener.onFailed();
            }
            @Override
            public void onOffline() {
                if(listener != null)listener.onOffline();
            }
        });
    }
    /**
     * Only SKUs starting with "token." count, and the amount is the number after "amount_". For
     * example, "token.amount_100" becomes "amount_100", then "100", so 100 tokens are added.
     * Nothing is reported back, because the listener passed is null.
     */
    public void checkTokens(Context ctx, Purchase item) {
        if(ParseUser.getCurrentUser() == null) {
            return;
        }
        if(!item.getSku().startsWith("token.")) return;
        try {
            int tokens = Integer.parseInt(item.getSku().substring(item.getSku().indexOf("amount_")).replace("amount_", ""));
            increaseToken(ctx, tokens, null);
        }
        catch (Throwable e) {
            // a sku without a readable amount adds no tokens
        }
    }
    /**
     * Does not check for a signed-in user itself. Callers such as checkTokens and
     * purchaseStoreItem do that first. A negative amount subtracts tokens. After saving, the
     * balance is read again through getTokens, so the listener sees the stored value, not a value
     * computed here.
     */
    public void increaseToken(Context ctx, final int amount, OnWalletTokenListener listener) {
        findOrCreateWallet(new OnWalletListener() {
            @Override
            public void onWalletLoaded(ParseObject wallet) {
                wallet.increment("Tokens", amount);
                wallet.put("FrameworkVersion", "1.0.3");
                ParseUtils.getInstance().Save(ctx, wallet, null, new ParseUtils.OnPinAndSaveListener() {
                    @Override
                    public void onSavedCorrectly(HashMap<String, Object> newItem, boolean itemSaved) {
                        getTokens(ctx, listener);
                    }
                    @Override
                    public void onSavedError(ParseException e, HashMap<String, Object> user, boolean itemSaved) {
                        if(listener != null)listener.onFailed();
                    }
                    @Override
                    public void onSavedConnectionError(HashMap<String, Object> user) {
                        if(listener != null)listener.onOffline();
                    }
                }, false);
            }

            @Override
            public void onFailed() {
                if(listener != null)listener.onFailed();
            }

            @Override
            public void onOffline() {
                if(listener != null)listener.onOffline();
            }
        });
    }
    public void getWallet(OnWalletListener listener) {
        findOrCreateWallet(listener);
    }
    /**
     * Only forwards FrameWorkApp.loadWallet's callbacks, guarding against a null listener.
     */
    private void findOrCreateWallet(OnWalletListener listener) {
        FrameWorkApp.loadWallet(new OnWalletListener() {
            @Override
            public void onWalletLoaded(ParseObject wallet) {
                if(listener != null)listener.onWalletLoaded(wallet);
            }
            @Override
            public void onFailed() {
                if(listener != null)listener.onFailed();
            }
            @Override
            public void onOffline() {
                if(listener != null)listener.onOffline();
            }
        });
    }
    /**
     * The three listed package names each get their own prefix, and any other package falls back
     * to "TMM". The array key then becomes, for example, "TMM_Inapp".
     */
    private String getPrefix(Context ctx) {
        String packageName = ctx.getPackageName();
        switch (packageName) {
            default:
                return "TMM";
            case "com.cytevo.rpg.campaign.manager":
                return "RPGCM";
            case "com.cytevo.hexagonmapmaker":
                return "HMM";
            case "com.cytevo.diceroller":
                return "DR";
        }
    }

    /**
     * Merges the SKUs from a billing purchase list into the wallet without duplicates and saves
     * with no listener. Unlike addPurchase, it leaves the local set unchanged, so the next online
     * checkPackage brings the cache up to date.
     */
    public void setPurchaseList(Context ctx, List<Purchase> list) {
        if(ParseUser.getCurrentUser() == null) return;
        if(list == null) return;
        List<String> skus = new ArrayList<>();
        for(Purchase purchase: list) skus.add(purchase.getSku());
        final String prefix = getPrefix(ctx);
        findOrCreateWallet(new OnWalletListener() {
            @Override
            public void onWalletLoaded(ParseObject wallet) {
                wallet.addAllUnique(prefix +"_Inapp", skus);
                wallet.put("FrameworkVersion", "1.0.3");
                ParseUtils.getInstance().Save(ctx, wallet, null, null, false);
            }
            @Override
            public void onFailed() {

            }
            @Override
            public void onOffline() {

            }
        });
    }
}
