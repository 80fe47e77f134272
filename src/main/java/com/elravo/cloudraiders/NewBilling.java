package com.elravo.cloudraiders;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-app purchases through the store: SKUs and their prices, purchase requests, and the pending
 * purchases kept in PurchaseDatabase until the game (billingReceived) and its server
 * (billingServerReceived) have both received them.
 */
public class NewBilling
{
    private static final String TAG = "MC_billing";
    /**
     * Version 3 of the in-app billing API for every store call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private Activity mActivity;
    private InAppBillingService mService;
    private ArrayList<String> mSKUs = new ArrayList<String>();
    private HashMap<String, String> mPrices = new HashMap<String, String>();

    public NewBilling(Activity activity)
    {
        mActivity = activity;
        mService = new InAppBillingService();
    }

    public boolean IsBillingSupported()
    {
        return mService.isBillingSupported(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP)
                == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    }

    public synchronized void RegisterSKU(String theSKU)
    {
        // Duplicates are ignored so each SKU is queried once.
        if (!mSKUs.contains(theSKU))
            mSKUs.add(theSKU);
    }

    /** Asks the store for the details of the registered SKUs and keeps their prices. */
    public void QuerySKU()
    {
        Bundle query = new Bundle();
        synchronized (this)
        {
            // Copied under the lock so RegisterSKU can run during the store call, which holds no
            // lock.
            query.putStringArrayList(InAppBillingService.ITEM_ID_LIST, new ArrayList<String>(mSKUs));
        }
        Bundle details = mService.getSkuDetails(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, query);
        if (details.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK)
        {
            IntLog.d(TAG, "QuerySKU failed: " + details.getInt(InAppBillingService.RESPONSE_CODE));
            return;
        }
        ArrayList<String> list = details.getStringArrayList(InAppBillingService.DETAILS_LIST);
        // A successful reply without a list leaves the known prices unchanged.
        if (list == null)
            return;
        synchronized (this)
        {
            for (String s : list)
            {
                try
                {
                    JSONObject o = new JSONObject(s);
                    // A detail lacking productId or price throws and is logged and skipped; others
                    // still go in.
                    mPrices.put(o.getString("productId"), o.getString("price"));
                }
                catch (Exception e)
                {
                    IntLog.d(TAG, "Bad SKU details: " + s);
                }
            }
        }
    }

    /** The store's display price of a SKU, "" until QuerySKU has brought it. */
    public synchronized String GetDispl(String theSKU)
    {
        String price = mPrices.get(theSKU);
        // An unknown or not yet queried SKU gives "", never null.
        return price == null ? "" : price;
    }

    /**
     * Asks the store to sell the item. False when it is not paid; a paid purchase is stored and
     * handed to the game once it takes payments (SDLActivity.processPayments).
     */
    public boolean RequestItem(String theSKU, String thePayload)
    {
        Bundle res = mService.purchase(API_VERSION, mActivity.getPackageName(), theSKU, ITEM_TYPE_INAPP, thePayload);
        int code = res.getInt(InAppBillingService.RESPONSE_CODE);
        IntLog.d(TAG, "RequestItem " + theSKU + " response " + code);
        if (code != InAppBillingService.BILLING_RESPONSE_RESULT_OK)
            return false;
        // A paid purchase is saved before any delivery, so it survives a crash.
        if (!StorePurchase(res.getString(InAppBillingService.INAPP_PURCHASE_DATA),
                res.getString(InAppBillingService.INAPP_DATA_SIGNATURE)))
            return false;
        // Hands over the first pending purchase, which may be an older one than this.
        DeliverPending();
        return true;
    }

    /**
     * Picks up purchases the store still holds unconsumed, then hands the game the first pending
     * purchase it has not received (else the first the server has not received).
     */
    public void CheckInventory()
    {
        Bundle owned = mService.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, null);
        if (owned.getInt(InAppBillingService.RESPONSE_CODE) == InAppBillingService.BILLING_RESPONSE_RESULT_OK)
        {
            ArrayList<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signs = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            for (int i = 0; data != null && i < data.size(); i++)
                StorePurchase(data.get(i), signs != null && i < signs.size() ? signs.get(i) : "");
        }
        DeliverPending();
    }

    /** Saves a paid purchase in PurchaseDatabase and consumes it at the store. */
    private boolean StorePurchase(String purchaseData, String signature)
    {
        try
        {
            JSONObject o = new JSONObject(purchaseData);
            // A missing purchaseState reads as 0, which is PURCHASED; out-of-range numbers read as
            // CANCELED and are not stored.
            Consts.PurchaseState state = Consts.PurchaseState.valueOf(o.optInt("purchaseState"));
            if (state != Consts.PurchaseState.PURCHASED)
                return false;
            // Saved before consuming, so a purchase the store has consumed is always in the
            // database.
            PurchaseDatabase.GetInstance(mActivity).insertOrder(o.getString("orderId"), o.getString("productId"),
                    state, o.optLong("purchaseTime"), o.optString("developerPayload"), purchaseData, signature);
            mService.consumePurchase(API_VERSION, mActivity.getPackageName(), o.getString("purchaseToken"));
            return true;
        }
        catch (Exception e)
        {
            IntLog.e(TAG, "Bad purchase data: " + e.toString());
            return false;
        }
    }

    /** Hands the game (mcPayedForItem) the first purchase not yet received by both sides. */
    private void DeliverPending()
    {
        // Until the engine can take payments, purchases stay in the database; the next
        // CheckInventory or purchase hands them over.
        if (!SDLActivity.processPayments)
            return;
        PurchaseDatabase db = PurchaseDatabase.GetInstance(mActivity);
        // True asks for a purchase the game has not received; false for one only the server lacks.
        PurchaseDatabase.FileDBRecord rec = db.queryAllPurchasedItems(true);
        if (rec == null)
            rec = db.queryAllPurchasedItems(false);
        if (rec == null)
            return;
        DeveloperPayload pl = DeveloperPayload.FromString(rec.developerPayload);
        int orderID = ItemObserver.OrderNumber(rec.orderID);
        // Recorded before the engine hears of it, so a received arriving at once finds the order.
        SDLActivity.mSingleton.mItemObserver.Delivered(rec.orderID);
        IntLog.d(TAG, "Delivering order " + rec.orderID + " as " + orderID);
        // The purchase data is preferred over the payload; an unreadable payload gives amount 0.
        SDLMain.mcPayedForItem(rec.mPurchaseData != null ? rec.mPurchaseData : rec.developerPayload,
                pl != null ? pl.amount : 0, orderID, 0);
    }
}
