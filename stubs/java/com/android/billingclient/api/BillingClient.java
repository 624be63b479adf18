// Stand-in for Google Play Billing 3.x: not rebuilt. It answers UNPAID: no purchases are owned, a
// purchase flow ends with USER_CANCELED, consume and acknowledge answer ITEM_NOT_OWNED. Product
// details come from the class-path file /billing-products.txt (id|type|title|description|price).
// Answers about purchases come from BillingClient.store; only tests may put another Store there.
// Callbacks are posted on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** What the store answers about purchases. */
    public interface Store {
        /** Purchases owned of the given SkuType. */
        List<Purchase> queryPurchases(String skuType);

        /** Outcome of a purchase flow, delivered as is to the PurchasesUpdatedListener. */
        Purchase.PurchasesResult purchase(Activity activity, SkuDetails skuDetails);

        /** Response code for consuming the purchase with this token. */
        int consume(String purchaseToken);

        /** Response code for acknowledging the purchase with this token. */
        int acknowledge(String purchaseToken);
    }

    /** Owns nothing; every purchase flow is cancelled by the user. */
    public static final Store UNPAID_STORE = new Store() {
        @Override
        public List<Purchase> queryPurchases(String skuType) {
            return new ArrayList<>();
        }

        @Override
        public Purchase.PurchasesResult purchase(Activity activity, SkuDetails skuDetails) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.USER_CANCELED), null);
        }

        @Override
        public int consume(String purchaseToken) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }

        @Override
        public int acknowledge(String purchaseToken) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }
    };

    /** The store every client asks; UNPAID_STORE unless a test replaces it. */
    public static Store store = UNPAID_STORE;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(store.queryPurchases(skuType)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        List<String[]> products = readProducts();
        for (String sku : params.getSkusList()) {
            for (String[] p : products) {
                if (p[0].equals(sku) && p[1].equals(params.getSkuType())) {
                    details.add(toSkuDetails(p));
                    break;
                }
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase.PurchasesResult outcome = store.purchase(activity, params.getSkuDetails());
        post(() -> {
            if (listener != null) listener.onPurchasesUpdated(outcome.getBillingResult(), outcome.getPurchasesList());
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = store.consume(params.getPurchaseToken());
        post(() -> responseListener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = store.acknowledge(params.getPurchaseToken());
        post(() -> responseListener.onAcknowledgePurchaseResponse(result(code)));
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Lines of /billing-products.txt split into id, type, title, description, price. */
    private static List<String[]> readProducts() {
        List<String[]> products = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-products.txt")) {
            if (in == null) return products;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) continue;
                String[] p = line.split("\\|", -1);
                if (p.length == 5) products.add(p);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return products;
    }

    private static SkuDetails toSkuDetails(String[] p) {
        try {
            return new SkuDetails(new JSONObject()
                    .put("productId", p[0])
                    .put("type", p[1])
                    .put("title", p[2])
                    .put("description", p[3])
                    .put("price", p[4])
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
