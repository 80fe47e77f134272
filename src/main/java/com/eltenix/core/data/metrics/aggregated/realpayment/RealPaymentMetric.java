/*
 * Collects real-money payments under the aggregated metric "Real payment" with code "rp", grouping
 * them by payment name. The constructor starts the map with one name holding one RealPaymentData.
 * addEntry merges another metric's groups into this map, and size sums the records over all
 * groups. toJSON writes one object per name that holds that name's records.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RealPaymentMetric extends AggregatedMetric<RealPaymentMetric> {
    /**
     * Each key is a payment name, and its list keeps that name's records in the order they were
     * added. Nothing here removes a group.
     */
    private HashMap<String, CopyOnWriteArrayList<RealPaymentData>> paymentsByName;

    public RealPaymentMetric(String oldPaymentName, String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
        super("Real payment", "rp");
        this.paymentsByName = new HashMap<>();
        this.paymentsByName.put(oldPaymentName, new CopyOnWriteArrayList<RealPaymentData>());
        this.paymentsByName.get(oldPaymentName).add(new RealPaymentData(paymentId, inAppPrice, inAppCurrencyISOCode));
    }

    @Override
    public final boolean addEntry(RealPaymentMetric entry) {
        if (entry != null) {
            // Groups merge by name: merging {a:[p2], b:[p3]} into {a:[p1]} gives {a:[p1, p2],
            // b:[p3]}, and size then returns 3. A name not seen before gets a fresh list before
            // its records are appended.
            for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> itemPaymentByName : entry.paymentsByName.entrySet()) {
                String paymentName = itemPaymentByName.getKey();
                if (paymentsByName.get(paymentName) == null) {
                    paymentsByName.put(paymentName, new CopyOnWriteArrayList<RealPaymentData>());
                }
                paymentsByName.get(paymentName).addAll(itemPaymentByName.getValue());
            }
        }
        return entry != null;
    }

    @Override
    public final int size() {
        int size = 0;
        for (CopyOnWriteArrayList<RealPaymentData> values : paymentsByName.values()) {
            size += values.size();
        }
        return size;
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // HashMap iteration order is not defined, so name groups can appear in the output
            // array in a different order from the one in which they were added. Within a group,
            // records keep list order.
            for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> paymentsByName : paymentsByName.entrySet()) {
                JSONObject paymentNameItem = new JSONObject();
                paymentNameItem.put("name", paymentsByName.getKey());
                JSONArray paymentArray = new JSONArray();
                for (RealPaymentData payment : paymentsByName.getValue()) {
                    JSONObject paymentItem = new JSONObject();
                    // The JSON keys differ from the getters: the payment id is written as
                    // "orderId", the price as "price" and the ISO code as "currencyCode".
                    paymentItem.put("orderId", payment.getPaymentId());
                    paymentItem.put("price", payment.getInAppPrice());
                    paymentItem.put("currencyCode", payment.getInAppCurrencyISOCode());
                    paymentItem.put("timestamp", payment.getTimestamp());
                    paymentArray.put(paymentItem);
                }
                paymentNameItem.put("entries", paymentArray);
                jsonArray.put(paymentNameItem);
            }
            jsonObject.put("entries", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
