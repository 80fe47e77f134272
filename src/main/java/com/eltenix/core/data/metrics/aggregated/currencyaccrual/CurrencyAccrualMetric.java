/*
 * An aggregated metric named "Currency Accrual" with code "ca" that groups accrual records by
 * currency name. addEntry merges another metric into this one, incrementing an existing record
 * with equal amount and timestamp instead of storing the duplicate. toJSON emits one object per
 * currency listing its records, with each amount multiplied by the record's count.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CurrencyAccrualMetric extends AggregatedMetric<CurrencyAccrualMetric> {
    private static final long serialVersionUID = 5L;

    /**
     * Leaves currencyAccruals null, although size, addEntry and toJSON all dereference it.
     */
    public CurrencyAccrualMetric() {
        super("Currency Accrual", "ca");
    }

    public CurrencyAccrualMetric(final float amount, final String currencyName) {
        super("Currency Accrual", "ca");
        // Starts with a single currency that holds one record for the given amount.
        this.currencyAccruals = new HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>>();
        this.currencyAccruals.put(currencyName, new CopyOnWriteArrayList<CurrencyAccrualData>());
        this.currencyAccruals.get(currencyName).add(new CurrencyAccrualData(amount));
    }

    private HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>> currencyAccruals;

    @Override
    public final int size() {
        // Counts records across all currencies, not the sum of their counts, so a record
        // incremented by a merge still counts as one.
        int size = 0;
        for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> accrual : currencyAccruals.entrySet()) {
            size += accrual.getValue().size();
        }
        return size;
    }

    @Override
    public final boolean addEntry(final CurrencyAccrualMetric param) {
        if (param != null) {
            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> accruals : param.currencyAccruals.entrySet()) {
                final String key = accruals.getKey();
                if (currencyAccruals.get(key) == null) {
                    currencyAccruals.put(key, new CopyOnWriteArrayList<CurrencyAccrualData>());
                    // For a new currency, the incoming record objects are added by reference, so
                    // they are shared with param, and later increments change them in both
                    // metrics.
                    currencyAccruals.get(key).addAll(accruals.getValue());
                } else {
                    for (CurrencyAccrualData incomeData : accruals.getValue()) {
                        boolean isFind = false;
                        for (CurrencyAccrualData accrualData : currencyAccruals.get(key)) {
                            // A match needs exactly equal float amounts and equal timestamps. The
                            // existing record's increment is then called and the incoming record
                            // is dropped whatever its own count.
                            if (accrualData.getAmount() == incomeData.getAmount()
                                    && accrualData.getTimestamp() == incomeData.getTimestamp()) {
                                accrualData.increment();
                                isFind = true;
                                break;
                            }
                        }
                        if (!isFind) {
                            currencyAccruals.get(key).add(incomeData);
                        }
                    }
                }
            }
        }

        // False only when param is null.
        return param != null;
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> listEntry : currencyAccruals.entrySet()) {
                final JSONObject data = new JSONObject();
                final JSONArray entries = new JSONArray();
                data.put("name", listEntry.getKey());
                for (CurrencyAccrualData currencyAccrualData : listEntry.getValue()) {
                    final JSONObject accrualObject = new JSONObject();
                    // Reports amount times count, so a record of 2.5 with count 3 is sent as 7.5.
                    accrualObject.put("amount", currencyAccrualData.getAmount() * currencyAccrualData.getCount());
                    accrualObject.put("timestamp", currencyAccrualData.getTimestamp());
                    accrualObject.put("count", currencyAccrualData.getCount());
                    entries.put(accrualObject);
                }
                data.put("entries", entries);
                array.put(data);
            }
            // The resulting shape is {"entries":[{"name":...,
            // "entries":[{"amount","timestamp","count"}]}]}; a JSONException leaves the object
            // partly filled.
            object.put("entries", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
