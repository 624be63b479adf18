/*
 * Shows a tabbed store screen that lists in-app products, subscriptions, token-priced asset packs
 * and free items in one RecyclerView, with the user's token balance in its header. Once the view
 * exists and an InappConfig has arrived through setCfg, preparePage builds the item lists from
 * InappHandler's product and purchase lists, adds one tab per non-empty list and selects the
 * requested one. Selecting a tab calls setPage, which swaps the adapter's list. Item clicks go
 * through WalletHandler, AdsHandler or a billing flow, and billing results are passed on to the
 * listener given to setInappListener.
 */
package com.cytevo.framework.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cytevo.framework.FrameWorkApp;
import com.cytevo.framework.R;
import com.cytevo.framework.adapters.StoreAdapter;
import com.cytevo.framework.config.AdsConfig;
import com.cytevo.framework.config.InappConfig;
import com.cytevo.framework.items.StoreItem;
import com.cytevo.framework.listeners.OnBackListener;
import com.cytevo.framework.listeners.OnPurchaseListener;
import com.cytevo.framework.listeners.OnRewardedVideoCallback;
import com.cytevo.framework.listeners.OnWalletPackageListener;
import com.cytevo.framework.listeners.OnWalletTokenListener;
import com.cytevo.framework.utils.AdsHandler;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.framework.utils.WalletHandler;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Passed as the OnPurchaseListener to InappHandler.startPurchase, so billing results reach this
 * fragment before they are relayed to the outside listener.
 */
public class MultiStoreFragment extends Fragment implements OnPurchaseListener {

    /**
     * In-app products whose SKU lacks the asset-pack prefix; rebuilt by every preparePage call and
     * shown under TAB_STORE.
     */
    private ArrayList<StoreItem> inAppItems = new ArrayList<>();
    /**
     * Products whose SKU starts with the asset-pack prefix; these get a token price and can be
     * bought with wallet tokens.
     */
    private ArrayList<StoreItem> assetsItems = new ArrayList<>();
    /**
     * Hand-built entries (TYPE_PATREON and TYPE_REWARDED), filled only when an AdsConfig was
     * supplied.
     */
    private ArrayList<StoreItem> freeItems = new ArrayList<>();
    private ArrayList<StoreItem> subItems = new ArrayList<>();
    /**
     * Maps each TAB_* constant to the tab created for it, so a tab can be selected by constant. A
     * constant has no entry when its list was empty.
     */
    private HashMap<Integer, TabLayout.Tab> tabMap = new HashMap<>();
    /**
     * Page last shown by setPage; updatePackages redraws this page after marking items as owned.
     */
    private int currentPage = TAB_STORE;
    /**
     * Tab requested through show(); -1 means none, and preparePage then falls back to index 0.
     */
    private int showTab = -1;
    private String showId = null;

    // Status USER
    private static final int STATUS_OK = 0;
    private static final int STATUS_OFFLINE = 1;
    private static final int STATUS_NOT_LOGGED = 2;
    private static final int STATUS_UNKNOWN = 3;
    private static final int STATUS_NO_VIDEO = 4;
    /**
     * Outcome of the latest updateUser call, set from whichever wallet callback fired.
     */
    private int userStatus;

    /**
     * Page constants also serve as the tab tags read back in onTabSelected, so they must stay
     * distinct Integer values.
     */
    public static final int TAB_STORE = 0;
    public static final int TAB_SUBS = 1;
    public static final int TAB_ASSETS = 2;
    public static final int TAB_FREE = 3;
    private OnPurchaseListener listener;
    private InappConfig cfg;
    private RecyclerView mRecyclerView;
    AdsConfig adsConfig;
    private StoreAdapter mAdapter;
    private TabLayout tabLayout;
    private TextView storeCounter;
    private ImageView storeImage;
    private OnBackListener backListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // Inflated with attachToRoot false; the fragment manager attaches the returned root
        // itself.
        root = inflater.inflate(R.layout.framework_fragment_multi_store, container, false);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.my_recycler_view);
        // use a linear layout manager
        if (mRecyclerView != null) {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);
            DividerItemDecoration itemDecor = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            itemDecor.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.framework_divider_space));
            mRecyclerView.addItemDecoration(itemDecor);
        }
        tabLayout = (TabLayout) root.findViewById(R.id.framework_store_selector);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tags are always set to a TAB_* Integer when tabs are created in preparePage, so
                // the unboxing cast holds for every tab added here.
                setPage((Integer) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        storeCounter = (TextView) root.findViewById(R.id.framework_store_counter);
        storeImage = (ImageView) root.findViewById(R.id.framework_store_image);
        // Closing is delegated; with no listener set, the back button does nothing.
        root.findViewById(R.id.framework_store_back).setOnClickListener(v -> {
            // Close fragment
            if (backListener != null) {
                backListener.onBackPressed();
            }
        });
        // Covers the case where setCfg ran before the view existed: setCfg skipped preparePage
        // then, so the pages are built here instead.
        if (mAdapter == null && cfg != null) {
            // Create pages
            preparePage();
        }
        // Refreshes the token counter every time the view is created, without a caller callback.
        updateUser(null);
        return root;
    }

    /**
     * Asks WalletHandler for the token balance, forwards each outcome to the optional listener
     * first, then records userStatus and shows the counter only on success. Callers use the
     * listener to chain work, such as the funds check, that needs a fresh balance.
     */
    final void updateUser(OnWalletTokenListener listener) {

        // get the current tokens
        WalletHandler.getInstance().getTokens(getContext(), new OnWalletTokenListener() {
            @Override
            public void onTokenReceived(int amount) {
                if (listener != null) {
                    listener.onTokenReceived(amount);
                }
                userStatus = STATUS_OK;
                // Concatenation with an empty string turns the int into text, e.g. 20 becomes
                // "20".
                storeCounter.setText(amount + "");
                storeCounter.setVisibility(View.VISIBLE);
                storeImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onUserNotLogged() {
                if (listener != null) {
                    listener.onUserNotLogged();
                }
                userStatus = STATUS_NOT_LOGGED;
                storeCounter.setVisibility(View.GONE);
                storeImage.setVisibility(View.GONE);
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed();
                }
                userStatus = STATUS_UNKNOWN;
                storeCounter.setVisibility(View.GONE);
                storeImage.setVisibility(View.GONE);
            }

            @Override
            public void onOffline() {
                if (listener != null) {
                    listener.onOffline();
                }
                userStatus = STATUS_OFFLINE;
                storeCounter.setVisibility(View.GONE);
                storeImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores both configs and builds the pages at once if the view already exists; otherwise
     * onCreateView builds them. A null adsConfig leaves out the free-items tab.
     */
    public void setCfg(InappConfig cfg, AdsConfig adsConfig) {
        this.cfg = cfg;
        this.adsConfig = adsConfig;

        // State the adapter if done from layout
        if (mRecyclerView != null) {
            preparePage();
        }
    }

    public void setCfg(InappConfig cfg) {
        this.setCfg(cfg, null);
    }

    /**
     * Records the requested tab for the next preparePage. If the tabs already exist, the page is
     * switched at once through setPage; this changes the list shown but not the highlighted tab.
     */
    public void show(int tab, String showId) {
        this.showTab = tab;
        this.showId = showId;

        if (tabLayout != null) {
            setPage(tab);
        }
    }

    public void setInappListener(OnPurchaseListener listener) {
        this.listener = listener;
    }

    public void setOnBackListener(OnBackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * Lets the wallet check the consumed purchase for tokens before the outside listener hears of
     * it.
     */
    @Override
    public void onConsumeCompleted(Purchase purchase) {
        WalletHandler.getInstance().checkTokens(getContext(), purchase);
        if (listener != null) {
            listener.onConsumeCompleted(purchase);
        }
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {

        // The wallet records the purchase and reports the owned package SKUs. The list update is
        // posted to the UI thread because the callback thread is not guaranteed; the balance is
        // refreshed afterwards.
        WalletHandler.getInstance().addPurchase(getContext(), purchase, new OnWalletPackageListener() {
            @Override
            public void onPackageCheck(ArrayList<String> packages) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> updatePackages(packages));
                }
                updateUser(null);
            }

            @Override
            public void onUserNotLogged() {
                errorMessage(STATUS_NOT_LOGGED);
            }

            @Override
            public void onFailed() {
                errorMessage(STATUS_UNKNOWN);
            }

            @Override
            public void onOffline() {
                errorMessage(STATUS_OFFLINE);
            }
        });

        // Forwarded once addPurchase returns, whatever its callback later reports.
        if (listener != null) {
            listener.onPurchaseCompleted(purchase);
        }
    }

    /**
     * Pure relays: cancellation and failure change no state here.
     */
    @Override
    public void onUserCanceled() {
        if (listener != null) {
            listener.onUserCanceled();
        }
    }

    @Override
    public void onPurchaseFailed(BillingResult billingResult) {
        if (listener != null) {
            listener.onPurchaseFailed(billingResult);
        }
    }

    /**
     * Builds the adapter lazily on first setPage and routes row clicks by the param string:
     * "token_button" buys with tokens, "shop_button" runs the rewarded, external-page or billing
     * action. Clicks with a null item are ignored.
     */
    private void createAdapter() {
        mAdapter = new StoreAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setListener((Object item, String param, View view) -> {
            if (item == null) {
                return;
            }
            StoreItem i = (StoreItem) item;
            if (param.equals("token_button")) {
                // Fetches a fresh balance before deciding, so the check does not rely on the
                // counter shown on screen.
                updateUser(new OnWalletTokenListener() {
                    @Override
                    public void onTokenReceived(int amount) {
                        // E.g. balance 15 and cost 20 gives the no-funds dialog; a balance of 20
                        // or more gives the confirmation. The **VAR1** and **VAR2** placeholders
                        // are replaced with the cost and the item name.
                        if (amount < i.getTokenAmount()) {
                            // No funds
                            MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(getContext());
                            String s = getString(R.string.framework_no_any_rune);
                            s = s.replace("**VAR1**", i.getTokenAmount() + "");
                            s = s.replace("**VAR2**", i.getName());
                            builder1.setMessage(s);
                            builder1.setPositiveButton(R.string.ok, (dialog, which) -> {

                            });
                            builder1.show();
                        } else {
                            MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(getContext());
                            String s = getString(R.string.framework_rune_pack);
                            s = s.replace("**VAR1**", i.getTokenAmount() + "");
                            s = s.replace("**VAR2**", i.getName());
                            builder1.setMessage(s);
                            builder1.setPositiveButton(R.string.yes, (dialog, which) -> {
                                // Only the Yes button spends tokens. A successful purchase marks
                                // owned packages on the UI thread and refreshes the counter, the
                                // same way onPurchaseCompleted does.
                                WalletHandler.getInstance().purchaseStoreItem(getContext(), i, new OnWalletPackageListener() {
                                    @Override
                                    public void onPackageCheck(ArrayList<String> packages) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> updatePackages(packages));
                                        }
                                        updateUser(null);
                                    }

                                    @Override
                                    public void onUserNotLogged() {
                                        errorMessage(STATUS_NOT_LOGGED);
                                    }

                                    @Override
                                    public void onFailed() {
                                        errorMessage(STATUS_UNKNOWN);
                                    }

                                    @Override
                                    public void onOffline() {
                                        errorMessage(STATUS_OFFLINE);
                                    }
                                });
                            });
                            builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                            });
                            builder1.show();
                        }
                    }

                    @Override
                    public void onUserNotLogged() {
                        errorMessage(STATUS_NOT_LOGGED);
                    }

                    @Override
                    public void onFailed() {
                        errorMessage(STATUS_UNKNOWN);
                    }

                    @Override
                    public void onOffline() {
                        errorMessage(STATUS_OFFLINE);
                    }
                });
            } else if (param.equals("shop_button")) {
                if (i.getType() == StoreItem.TYPE_REWARDED) {
                    // Show reward
                    updateUser(new OnWalletTokenListener() {
                        @Override
                        public void onTokenReceived(int amount) {
                            AdsHandler.getInstance().showRewarded(getActivity(), adsConfig, new OnRewardedVideoCallback() {
                                @Override
                                public void onRewardedVideoFailed() {
                                    // No video available
                                    errorMessage(STATUS_NO_VIDEO);
                                }

                                @Override
                                public void onRewardedVideoGotPrize() {
                                    // Got prize
                                    updateUser(null);
                                    MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(getContext());
                                    builder2.setMessage(R.string.framework_got_rune);
                                    builder2.setPositiveButton(R.string.ok, (dialog, which) -> {
                                    });
                                    builder2.show();
                                }
                            });
                        }

                        @Override
                        public void onUserNotLogged() {
                            errorMessage(STATUS_NOT_LOGGED);
                        }

                        @Override
                        public void onFailed() {
                            errorMessage(STATUS_UNKNOWN);
                        }

                        @Override
                        public void onOffline() {
                            errorMessage(STATUS_OFFLINE);
                        }
                    });
                } else if (i.getType() == StoreItem.TYPE_PATREON) {
                    // Start intent
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                    launchBrowser.setData(Uri.parse("https://www.patreon.com/m/sample-creator"));
                    startActivity(launchBrowser);
                } else {
                    // Owned items start no flow; the result of startPurchase comes back through
                    // this fragment's OnPurchaseListener methods.
                    if (!i.isPurchased()) {
                        InappHandler.getInstance().startPurchase(getActivity(), i.getSku(), this);
                    }
                }
            }
        });
    }

    /**
     * Shows a warning dialog for a STATUS_* code. It returns quietly when the fragment has no
     * activity and runs on the UI thread, since wallet and ad callbacks may arrive elsewhere. A
     * code without a message, such as STATUS_OK, gives a dialog with only the title.
     */
    public void errorMessage(int type) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setTitle(R.string.framework_warning);
            if (type == STATUS_OFFLINE) {
                builder.setMessage(R.string.framework_offline_error_msg);
            } else if (type == STATUS_UNKNOWN) {
                builder.setMessage(R.string.framework_unknown_error);
            } else if (type == STATUS_NOT_LOGGED) {
                builder.setMessage(R.string.framework_user_not_logged);
            } else if (type == STATUS_NO_VIDEO) {
                builder.setMessage(R.string.framework_user_no_video);
            }
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {

            });
            builder.show();
        });
    }

    /**
     * Rebuilds all four lists from InappHandler's cached products and purchases, adds a tab for
     * each non-empty list in the order store, subscriptions, assets, free, and selects one. It
     * then asks the wallet for owned packages. It needs cfg to be set and returns early, with
     * empty lists and no tabs, when the product list is missing.
     */
    public void preparePage() {
        inAppItems = new ArrayList<>();
        subItems = new ArrayList<>();
        assetsItems = new ArrayList<>();
        freeItems = new ArrayList<>();

        List<Purchase> inappPurchases = InappHandler.getInstance().getPurchaseInappList(getActivity(), cfg);
        List<Purchase> subPurchases = InappHandler.getInstance().getSubPurchaseList(getActivity(), cfg);

        if (InappHandler.getInstance().getInappList() == null) {
            return;
        }

        // Get Token Price to calculate the cost
        double tokenPrice;
        // Falls back to 0.15 when the app config is unavailable; otherwise the "tokenPrice" value
        // from the config is used.
        if (FrameWorkApp.frameWorkApp == null || FrameWorkApp.frameWorkApp.getConfig() == null) {
            tokenPrice = 0.15f;
        } else {
            tokenPrice = FrameWorkApp.frameWorkApp.getConfig().getDouble("tokenPrice");
        }

        // Fill InApp items
        for (SkuDetails sk : InappHandler.getInstance().getInappList()) {
            boolean iAmPurchased = false;
            // Fill my purchases
            for (Purchase buyItem : inappPurchases) {
                // Matches purchases to products by SKU; one match is enough, so the loop stops
                // there.
                if (buyItem.getSku().equals(sk.getSku())) {
                    iAmPurchased = true;
                    break;
                }
            }
            // Strips cfg's title suffix from the product title. The sixth argument is 0 for
            // billing products and -1 for the free items below.
            StoreItem item = new StoreItem(sk.getTitle().replace(
                    cfg.getTitleReplace(), ""),
                    sk.getDescription(),
                    sk.getSku(),
                    sk.getPrice(),
                    cfg.getInappPicture(sk.getSku()),
                    0,
                    iAmPurchased);
            if (sk.getSku().startsWith("com.cytevo.assets_pack")) {
                assetsItems.add(item);
                // Token cost is the fixed price divided by tokenPrice and rounded: with 0.15, 2.99
                // / 0.15 = 19.93, giving 20 tokens.
                item.setTokenAmount((int) Math.round(2.99 / tokenPrice));
            } else {
                inAppItems.add(item);
            }
        }
        if (inAppItems.size() != 0) {
            if (tabLayout != null) {
                TabLayout.Tab inapp = tabLayout.newTab();
                inapp.setText(R.string.framework_store_tab_inapp).setTag(TAB_STORE);
                tabMap.put(TAB_STORE, inapp);
                tabLayout.addTab(inapp);
            }
        }

        // Fill Sub Items
        for (SkuDetails sk : InappHandler.getInstance().getSubsList()) {
            boolean iAmPurchased = false;
            // Fill my purchases
            for (Purchase buyItem : subPurchases) {
                if (buyItem.getSku().equals(sk.getSku())) {
                    iAmPurchased = true;
                    break;
                }
            }
            StoreItem item = new StoreItem(sk.getTitle().replace(
                    cfg.getTitleReplace(), ""),
                    sk.getDescription(),
                    sk.getSku(),
                    sk.getPrice(),
                    cfg.getInappPicture(sk.getSku()),
                    0,
                    iAmPurchased);
            subItems.add(item);
        }
        if (subItems.size() != 0) {
            if (tabLayout != null) {
                TabLayout.Tab subinapp = tabLayout.newTab();
                subinapp.setText(R.string.framework_store_tab_sub).setTag(TAB_SUBS);
                tabMap.put(TAB_SUBS, subinapp);
                tabLayout.addTab(subinapp);
            }
        }
        if (assetsItems.size() != 0) {
            if (tabLayout != null) {
                TabLayout.Tab subinapp = tabLayout.newTab();
                subinapp.setText(R.string.framework_store_tab_assets).setTag(TAB_ASSETS);
                tabMap.put(TAB_ASSETS, subinapp);
                tabLayout.addTab(subinapp);
            }
        }
        // The free tab needs an AdsConfig because its rewarded item passes adsConfig to
        // AdsHandler.showRewarded.
        if (tabLayout != null && adsConfig != null) {
            StoreItem item;

            // Support my Patreon page
            item = new StoreItem(getString(R.string.framework_join_patreon),
                    getString(R.string.framework_join_patreon_msg),
                    null,
                    getString(R.string.framework_join),
                    R.drawable.framework_join_patreon,
                    -1,
                    false);
            item.setType(StoreItem.TYPE_PATREON);
            freeItems.add(item);

            item = new StoreItem(getString(R.string.framework_free_rune),
                    getString(R.string.framework_free_rune_msg),
                    null,
                    getString(R.string.framework_watch),
                    R.drawable.framework_rewarded_ads,
                    -1,
                    false);
            item.setType(StoreItem.TYPE_REWARDED);
            freeItems.add(item);

            // ADS FREE ITEM
            TabLayout.Tab adTab = tabLayout.newTab();
            adTab.setText(R.string.framework_store_tab_free_token).setTag(TAB_FREE);
            tabMap.put(TAB_FREE, adTab);
            tabLayout.addTab(adTab);
        }

        // Select the right tab
        int tabCurrent = 0;
        if (tabLayout != null) {
            // Looks up the tab for showTab, or for 0 (TAB_STORE) when no tab was requested.
            // selectTab fires onTabSelected, which loads the matching list.
            int i = showTab;
            if (showTab == -1) {
                i = tabCurrent;
            }
            TabLayout.Tab next = tabMap.get(i);
            tabLayout.selectTab(next);
        }

        // Package ownership comes from the wallet, separate from billing purchases. Only success
        // changes anything, and failures leave the lists as built.
        WalletHandler.getInstance().checkPackage(getContext(), new OnWalletPackageListener() {
            @Override
            public void onPackageCheck(ArrayList<String> packages) {
                updatePackages(packages);
            }

            @Override
            public void onUserNotLogged() {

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
     * Marks as purchased every asset or in-app item whose SKU is in the wallet's package list,
     * then redraws the current page. Subscriptions and free items are not checked. Items are only
     * ever set to purchased here, never cleared.
     */
    final void updatePackages(ArrayList<String> packages) {
        for (StoreItem item : assetsItems) {
            for (String pack : packages) {
                if (item.getSku().equals(pack)) {
                    item.setPurchased(true);
                    break;
                }
            }
        }
        for (StoreItem item : inAppItems) {
            for (String pack : packages) {
                if (item.getSku().equals(pack)) {
                    item.setPurchased(true);
                    break;
                }
            }
        }
        // Without an adapter nothing is on screen yet, and the flags will show when the first page
        // is set.
        if (mAdapter != null) {
            setPage(currentPage);
        }
    }

    /**
     * Creates the adapter on first use, then clears the adapter's list before giving it the list
     * for the page. A value matching no TAB_* constant leaves the list null while still updating
     * currentPage.
     */
    private void setPage(int page) {
        if (mAdapter == null) {
            createAdapter();
        }
        mAdapter.setList(null);
        currentPage = page;
        switch (page) {
            case TAB_STORE:
                mAdapter.setList(inAppItems);
                break;
            case TAB_SUBS:
                mAdapter.setList(subItems);
                break;
            case TAB_ASSETS:
                mAdapter.setList(assetsItems);
                break;
            case TAB_FREE:
                mAdapter.setList(freeItems);
                break;
        }
    }

    /**
     * Adds nothing to the bundle: the lists, currentPage and showTab are not saved with the
     * instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
