/*
 * Holds one real-money payment: its id, price and currency ISO code, with a timestamp taken from
 * DeviceUtils.getCurrentUnixTime at construction. Values are set once and only read back through
 * getters. RealPaymentMetric groups these records by payment name and serializes them.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public final class RealPaymentData implements Serializable {
    private String paymentId;
    private float inAppPrice;
    private String inAppCurrencyISOCode;
    private long timestamp;

    public RealPaymentData(String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
        this.paymentId = paymentId;
        this.inAppPrice = inAppPrice;
        this.inAppCurrencyISOCode = inAppCurrencyISOCode;
        this.timestamp = DeviceUtils.getCurrentUnixTime();
    }

    public final String getPaymentId() {
        return paymentId;
    }

    public final float getInAppPrice() {
        return inAppPrice;
    }

    public final String getInAppCurrencyISOCode() {
        return inAppCurrencyISOCode;
    }

    public final long getTimestamp() {
        return timestamp;
    }
}
