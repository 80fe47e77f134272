/*
 * Holds one in-game purchase: its id, type, amount, price and price currency, plus a timestamp
 * taken from DeviceUtils.getCurrentUnixTime when the object is built. Fields are set only in the
 * constructor and read through getters, so an instance does not change after construction.
 * InGamePurchaseMetric keeps a list of these records and reads each getter when it writes JSON.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public final class InGamePurchaseData implements Serializable {
    private String purchaseId;
    private String purchaseType;
    private int purchaseAmount;
    private float purchasePrice;
    private String purchasePriceCurrency;
    private long timestamp;

    public InGamePurchaseData(String purchaseId, String purchaseType, int purchaseAmount, float purchasePrice, String purchasePriceCurrency) {
        this.purchaseId = purchaseId;
        this.purchaseType = purchaseType;
        this.purchaseAmount = purchaseAmount;
        this.purchasePrice = purchasePrice;
        this.purchasePriceCurrency = purchasePriceCurrency;
        // The timestamp is the creation time, not a time supplied by the caller, so a record built
        // after the purchase carries the later time.
        this.timestamp = DeviceUtils.getCurrentUnixTime();
    }

    public final String getPurchaseId() {
        return purchaseId;
    }

    public final String getPurchaseType() {
        return purchaseType;
    }

    public final int getPurchaseAmount() {
        return purchaseAmount;
    }

    public final float getPurchasePrice() {
        return purchasePrice;
    }

    public final String getPurchasePriceCurrency() {
        return purchasePriceCurrency;
    }

    public final long getTimestamp() {
        return timestamp;
    }
}
