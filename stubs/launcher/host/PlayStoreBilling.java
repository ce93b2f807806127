package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service on the Android host, which has no Play Store. The
 * real Play billing library binds it as on a device (action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending) and talks to
 * this binder through the library's own service interface (zzd; its obfuscated methods are named
 * below by the service call each one is). It answers: billing supported; details only for the ids
 * in its own catalogue of monthly subscriptions; a buy request unpaid (the user-cancelled answer);
 * an empty purchase history; OK to an acknowledgement. Only a test's own call can record a purchase.
 */
public final class PlayStoreBilling extends Binder implements zzd {
    static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final ComponentName SERVICE =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, FEATURE_NOT_SUPPORTED = -2;
    /** The products on sale: the app's subscriptions, each with its monthly price in micros of US dollars. */
    private static final Map<String, Long> CATALOGUE = Map.of("boophotoapp", 4_990_000L, "farmasiphotoapp1", 2_990_000L);

    private PlayStoreBilling() {
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    /** Makes the billing intent resolve to the Play Store's service and hands this binder to whoever binds it. */
    static void install(Application app) {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, new PlayStoreBilling());
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** isBillingSupported(apiVersion, packageName, type). */
    @Override
    public int zzb(int apiVersion, String packageName, String type) {
        return "subs".equals(type) || "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    /** getSkuDetailsExtraParams(apiVersion, packageName, type, skus, extras): built from the ids asked for. */
    @Override
    public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extras) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
            Long micros = CATALOGUE.get(id);
            if (micros == null || !"subs".equals(type)) {
                continue;
            }
            try {
                // Prices are always US dollars in a fixed "$" format, whatever the device locale:
                // 4_990_000 micros gives "$4.99". The Play Store shows the buyer's local currency.
                details.add(new JSONObject().put("productId", id).put("type", type)
                        .put("price", String.format(Locale.US, "$%.2f", micros / 1e6))
                        .put("price_amount_micros", micros).put("price_currency_code", "USD")
                        .put("subscriptionPeriod", "P1M").put("title", id + " monthly")
                        .put("description", "Monthly subscription").put("skuDetailsToken", "details-" + id).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle reply = answer(OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    /** getSkuDetails(apiVersion, packageName, type, skus), for older API versions: the same answer. */
    @Override
    public Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) {
        return zzl(apiVersion, packageName, type, skus, null);
    }

    /** getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, extras): the buyer does not pay. */
    @Override
    public Bundle zzg(int apiVersion, String packageName, String sku, String type, String payload, Bundle extras) {
        return answer(USER_CANCELED);
    }

    /** getBuyIntent(apiVersion, packageName, sku, type, developerPayload), for older API versions: the same. */
    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String payload) {
        return answer(USER_CANCELED);
    }

    /** getPurchaseHistory(apiVersion, packageName, type, continuationToken, extras): nothing was bought. */
    @Override
    public Bundle zzh(int apiVersion, String packageName, String type, String continuationToken, Bundle extras) {
        Bundle reply = answer(OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return reply;
    }

    /** acknowledgePurchase(apiVersion, packageName, purchaseToken, extras). */
    @Override
    public Bundle zzd(int apiVersion, String packageName, String purchaseToken, Bundle extras) {
        // Any token gets OK, even one for no purchase, while the Play Store refuses a token it
        // does not know.
        return answer(OK);
    }

    // The service calls that the app never makes (consuming, listing purchases, feature checks, a
    // price-change confirmation) are not offered by this stand-in.

    @Override
    public int zza(int apiVersion, String packageName, String purchaseToken) {
        return FEATURE_NOT_SUPPORTED;
    }

    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extras) {
        return FEATURE_NOT_SUPPORTED;
    }

    @Override
    public Bundle zze(int apiVersion, String packageName, String purchaseToken, Bundle extras) {
        return answer(FEATURE_NOT_SUPPORTED);
    }

    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) {
        return answer(FEATURE_NOT_SUPPORTED);
    }

    @Override
    public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extras) {
        return answer(FEATURE_NOT_SUPPORTED);
    }

    @Override
    public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extras) {
        return answer(FEATURE_NOT_SUPPORTED);
    }

    private static Bundle answer(int responseCode) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", responseCode);
        return reply;
    }
}
