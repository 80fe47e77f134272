/*
 * Collects in-game purchase records under the aggregated metric "In Game Purchase" with code "ip".
 * The constructor wraps its arguments in a single InGamePurchaseData. addEntry merges other
 * metrics by appending their records, size counts the records, and toJSON writes them as one array
 * under "entries". Records sit in a CopyOnWriteArrayList, so toJSON iterates over a snapshot even
 * if addEntry runs meanwhile.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InGamePurchaseMetric extends AggregatedMetric<InGamePurchaseMetric> {
    public static final String PURCHASE_ID_KEY = "purchaseId";
    public static final String PURCHASE_PRICE_CURRENCY_KEY = "purchasePriceCurrency";
    public static final String PURCHASE_PRICE_KEY = "purchasePrice";
    public static final String PURCHASE_AMOUNT_KEY = "purchaseAmount";
    public static final String PURCHASE_TYPE_KEY = "purchaseType";

    private CopyOnWriteArrayList<InGamePurchaseData> entries;
    /**
     * Holds only the id given to the constructor and addEntry never changes it, so after merging
     * it names the first purchase while entries may hold other ids.
     */
    private String purchaseId;

    public InGamePurchaseMetric(String purchaseId, String purchaseType, int purchaseAmount, float purchasePrice, String purchasePriceCurrency) {
        super("In Game Purchase", "ip");
        this.purchaseId = purchaseId;
        this.entries = new CopyOnWriteArrayList<>();
        this.entries.add(new InGamePurchaseData(purchaseId, purchaseType, purchaseAmount, purchasePrice, purchasePriceCurrency));
    }

    @Override
    public final int size() {
        return entries.size();
    }

    @Override
    public final boolean addEntry(InGamePurchaseMetric entry) {
        // A null argument returns false and leaves the list unchanged. Otherwise every record of
        // the other metric is appended after this one's, so 1 record plus 2 gives size 3.
        boolean res = entry != null;
        if (res) {
            this.entries.addAll(entry.entries);
        }
        return res;
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (InGamePurchaseData entry : entries) {
                JSONObject entryObj = new JSONObject();
                entryObj.put(PURCHASE_ID_KEY, entry.getPurchaseId());
                entryObj.put(PURCHASE_AMOUNT_KEY, entry.getPurchaseAmount());
                entryObj.put(PURCHASE_PRICE_CURRENCY_KEY, entry.getPurchasePriceCurrency());
                // org.json rejects a NaN or infinite double with JSONException, which skips the
                // rest of the loop and leaves the returned object without "entries". A null string
                // value simply drops its key.
                entryObj.put(PURCHASE_PRICE_KEY, entry.getPurchasePrice());
                entryObj.put(PURCHASE_TYPE_KEY, entry.getPurchaseType());
                entryObj.put("timestamp", entry.getTimestamp());
                jsonArray.put(entryObj);
            }
            jsonObject.put("entries", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public final String getPurchaseId() {
        return purchaseId;
    }
}
