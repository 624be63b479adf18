/*
 * List of in-app products and subscriptions that lets the user start purchases and passes billing
 * results through to a caller-supplied OnPurchaseListener. The InappConfig may arrive before or
 * after the view exists; the adapter is built when both are present, either in onCreateView or in
 * setCfg. createAdapter wires item clicks to InappHandler with this fragment as the purchase
 * callback and then calls preparePage, which builds the sectioned list from InappHandler's
 * product, subscription and purchase lists. Purchase and consume results first update
 * WalletHandler and are then forwarded to the listener.
 */
package com.cytevo.framework.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cytevo.framework.R;
import com.cytevo.framework.adapters.InappAdapter;
import com.cytevo.framework.config.InappConfig;
import com.cytevo.framework.items.HeaderItem;
import com.cytevo.framework.items.Item;
import com.cytevo.framework.items.Section;
import com.cytevo.framework.listeners.OnPurchaseListener;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.framework.utils.WalletHandler;
import com.shuhart.stickyheader.StickyHeaderItemDecorator;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class StoreFragment extends Fragment implements OnPurchaseListener {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private InappAdapter mAdapter;
    private OnPurchaseListener listener;
    private InappConfig cfg;
    private StickyHeaderItemDecorator mStickyDecorator;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.framework_fragment_shop,container,false);
        mRecyclerView=v.findViewById(R.id.my_recycler_view);

        if (mRecyclerView!=null) {
            mLayoutManager=new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(),R.drawable.framework_divider_space));
            mRecyclerView.addItemDecoration(dividerItemDecoration);
        }
        // Covers the case where setCfg ran before the view was created; without this the list
        // would stay empty until setCfg was called again.
        if (mAdapter==null && cfg!=null) {
            createAdapter();
        }
        return v;
    }

    public void setCfg(InappConfig cfg) {
        this.cfg = cfg;
        // If the view already exists the adapter is rebuilt at once; otherwise onCreateView builds
        // it once the RecyclerView exists.
        if (mRecyclerView!=null)
            createAdapter();

    }

    public void setInappListener(OnPurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConsumeCompleted(Purchase p) {
        // Wallet state is updated before the listener is notified, so a listener reading the
        // wallet sees the consumed purchase already applied.
        WalletHandler.getInstance().checkTokens(getContext(),p);
        if (listener !=null)
            listener.onConsumeCompleted(p);
    }

    @Override
    public void onPurchaseCompleted(Purchase p) {
        WalletHandler.getInstance().addPurchase(getContext(),p);
        if (listener !=null)
            listener.onPurchaseCompleted(p);
    }

    @Override
    public void onUserCanceled() {
        if (listener !=null)
            listener.onUserCanceled();
    }

    @Override
    public void onPurchaseFailed(@NonNull BillingResult billingResult) {
        if (listener !=null)
            listener.onPurchaseFailed(billingResult);
    }

    private void createAdapter() {
        mAdapter = new InappAdapter(cfg);
        mRecyclerView.setAdapter(mAdapter);
        // Null data and non-clickable items are ignored; preparePage creates already-purchased
        // items as non-clickable, so only unpurchased products start a purchase.
        mAdapter.setListener((data, tag, view) -> {
            if (data == null)
                return;
            Item it = (Item)data;
            if (!it.isClickable())
                return;

            InappHandler.getInstance().startPurchase(getActivity(),it.getId(), StoreFragment.this);
        });

        // The previous sticky decorator is removed first, so calling setCfg repeatedly does not
        // stack several header decorators on the same RecyclerView.
        if (mStickyDecorator != null)
            mRecyclerView.removeItemDecoration(mStickyDecorator);
        StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
        decorator.attachToRecyclerView(mRecyclerView);
        mStickyDecorator = decorator;


        preparePage();
    }

    public void preparePage() {
        // The adapter is cleared before anything else, so if the in-app product list is null the
        // early return below leaves the page empty rather than showing stale items.
        mAdapter.setList(null);
        HeaderItem header = new HeaderItem(0,getResources().getString(R.string.inapp));
        List<Section> list = new ArrayList<>();
        list.add(header);

        List<Purchase> purchaseInapp = InappHandler.getInstance().getPurchaseInappList(getActivity(),cfg);
        List<Purchase> purchaseSubs = InappHandler.getInstance().getSubPurchaseList(getActivity(),cfg);

        if (InappHandler.getInstance().getInappList()==null) {
            return;
        }

        // header_id is incremented once per in-app product so the subscription header gets a
        // distinct id: with 3 in-app products it is 4. In-app items belong to header 0, and
        // subscription items take the final header_id.
        int header_id=1;
        for (SkuDetails details : InappHandler.getInstance().getInappList()) {
            boolean done = false;
            // A product counts as purchased when any owned purchase has the same SKU; it then
            // shows the "purchased" text instead of a price and is created non-clickable.
            for (Purchase p : purchaseInapp) {
                if (p.getSku().equals(details.getSku()))
                    done = true;
            }

            Item item;
            if (done) {
                // Any occurrence of the configured getTitleReplace text is removed from the store
                // title before display.
                item = new Item(0,details.getTitle().replace(cfg.getTitleReplace(),""),details.getDescription(), details.getSku(), getResources().getString(R.string.framework_purchased), false);
            }
            else
                item = new Item(0,details.getTitle().replace(cfg.getTitleReplace(),""),details.getDescription(), details.getSku(), details.getPrice(), true);

            list.add(item);
            header_id++;
        }

        list.add(new HeaderItem(header_id,getResources().getString(R.string.subs)));
        for (SkuDetails details : InappHandler.getInstance().getSubsList()) {
            boolean done = false;
            for (Purchase p : purchaseSubs) {
                if (p.getSku().equals(details.getSku()))
                    done = true;
            }

            Item item;
            if (done)
                item = new Item(header_id,details.getTitle().replace(cfg.getTitleReplace(),""),details.getDescription(), details.getSku(), getResources().getString(R.string.framework_purchased), false);
            else {
                // The "**VAR**" placeholder in the monthly string is replaced with the
                // subscription's formatted price.
                String price = getResources().getString(R.string.monthly).replace("**VAR**",details.getPrice());
                item = new Item(header_id,details.getTitle().replace(cfg.getTitleReplace(),""),details.getDescription(), details.getSku(), price, true);
            }
            list.add(item);
        }

        mAdapter.setList(list);


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The sticky header decorator is replaced after the orientation changes.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Removing the old decorator before attaching a new one keeps exactly one sticky
            // header decorator on the list.
            if (mStickyDecorator != null)
                mRecyclerView.removeItemDecoration(mStickyDecorator);
            StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
            decorator.attachToRecyclerView(mRecyclerView);
            mStickyDecorator = decorator;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mStickyDecorator != null)
                mRecyclerView.removeItemDecoration(mStickyDecorator);
            StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
            decorator.attachToRecyclerView(mRecyclerView);
            mStickyDecorator = decorator;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
