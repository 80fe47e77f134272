// Stand-in for the Google Play in-app billing service (the store side of
// com.elravo.cloudraiders.NewBilling). It keeps an in-memory store: every purchase request is
// answered unpaid (the user cancelled) unless a test has called payNextRequest() first; it knows
// only the SKUs a test priced with setPrice(), others are unavailable. No network, no Play Store
// app.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InAppBillingService
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final Map<String, String> prices = new HashMap<String, String>();
    /** Purchases made and not yet consumed, by purchase token. */
    private static final Map<String, String> owned = new HashMap<String, String>();
    private static int paidRequests = 0;
    private static int orderCounter = 0;

    /** Test side: the price the store reports for a SKU. */
    public static synchronized void setPrice(String sku, String price)
    {
        prices.put(sku, price);
    }

    /** Test side: the next purchase request is paid by the user. */
    public static synchronized void payNextRequest()
    {
        paidRequests++;
    }

    /** Test side: forget prices, owned items and pending payments. */
    public static synchronized void reset()
    {
        prices.clear();
        owned.clear();
        paidRequests = 0;
    }

    /**
     * Always OK, whatever the version or type; Google Play answers BILLING_UNAVAILABLE for an API
     * version it does not support.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return BILLING_RESPONSE_RESULT_OK;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList(ITEM_ID_LIST);
        if (skus != null)
        {
            for (String sku : skus)
            {
                if (!prices.containsKey(sku))
                    continue;
                JSONObject o = new JSONObject();
                try
                {
                    o.put("productId", sku);
                    o.put("type", type);
                    o.put("price", prices.get(sku));
                }
                catch (JSONException e)
                {
                }
                details.add(o.toString());
            }
        }
        Bundle res = new Bundle();
        res.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        res.putStringArrayList(DETAILS_LIST, details);
        return res;
    }

    /**
     * Asks the user to buy; the answer comes at once. ITEM_UNAVAILABLE for a SKU not priced; else
     * unpaid (USER_CANCELED) unless a test called payNextRequest(); a paid answer carries the
     * purchase data, which stays owned until consumed.
     */
    public synchronized Bundle purchase(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle res = new Bundle();
        if (!prices.containsKey(sku))
        {
            res.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return res;
        }
        if (paidRequests == 0)
        {
            res.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            return res;
        }
        paidRequests--;
        orderCounter++;
        JSONObject o = new JSONObject();
        String token = "token." + packageName + "." + orderCounter + "." + System.nanoTime();
        try
        {
            o.put("orderId", "GPA.0000-0000-" + System.nanoTime() + "-" + orderCounter);
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", developerPayload);
            o.put("purchaseToken", token);
        }
        catch (JSONException e)
        {
        }
        owned.put(token, o.toString());
        res.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        res.putString(INAPP_PURCHASE_DATA, o.toString());
        // Always empty here; Google Play signs the purchase data with the developer's key.
        res.putString(INAPP_DATA_SIGNATURE, "");
        return res;
    }

    /** The purchases owned and not yet consumed. */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        // Everything owned comes in one answer, ignoring type and continuationToken; Google Play
        // may split the list with a continuation token.
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signs = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++)
            signs.add("");
        Bundle res = new Bundle();
        res.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        res.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        res.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signs);
        return res;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
