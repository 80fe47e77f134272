package com.elravo.cloudraiders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Passes the game's receipts of delivered purchases to PurchaseDatabase: the engine sets
 * received (billingReceived) for the purchase last handed to it, and calls
 * serverRunner.Received(orderID) when its server has it. A record leaves the database only when
 * both have come. Runs on the main looper, checking received every POLL_MS.
 */
public class ItemObserver implements Runnable
{
    private static final String TAG = "MC_billing";
    static final int POLL_MS = 500;

    /**
     * Written by the engine and read on the main looper, hence volatile.
     */
    public volatile boolean received = false;
    public ServerRunner serverRunner = new ServerRunner();

    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /** The order handed to the game last, waiting for received. */
    private String mDelivered = null;
    /** Orders handed to the game, by the number the game knows them by. */
    private HashMap<Integer, String> mOrders = new HashMap<Integer, String>();

    public ItemObserver(Context context)
    {
        mContext = context;
        // Polling starts here and reschedules itself, so it runs as long as the looper does.
        mHandler.postDelayed(this, POLL_MS);
    }

    /** The number the game gets for an order (mcPayedForItem) and gives back to billingServerReceived. */
    public static int OrderNumber(String orderID)
    {
        // Clears the sign bit so the number is never negative, e.g. a hash of -5 gives 2147483643.
        return orderID.hashCode() & 0x7fffffff;
    }

    public synchronized void Delivered(String orderID)
    {
        mDelivered = orderID;
        // The number stays mapped so a later billingServerReceived can find the order.
        mOrders.put(OrderNumber(orderID), orderID);
    }

    @Override
    public void run()
    {
        if (received)
        {
            // Cleared before taking the order: one received covers only the order delivered last.
            received = false;
            String order;
            synchronized (this)
            {
                order = mDelivered;
                mDelivered = null;
            }
            IntLog.d(TAG, "User received order " + order);
            // A received with no order delivered since is dropped.
            if (order != null)
                PurchaseDatabase.GetInstance(mContext).userReceivedItem(order);
        }
        mHandler.postDelayed(this, POLL_MS);
    }

    public class ServerRunner implements Runnable
    {
        private LinkedList<Integer> mReceived = new LinkedList<Integer>();

        public void Received(int orderID)
        {
            // Shares the outer lock so mReceived and mOrders change together.
            synchronized (ItemObserver.this)
            {
                mReceived.add(orderID);
            }
            // Posts to the main looper so the database is touched only there.
            mHandler.post(this);
        }

        @Override
        public void run()
        {
            // Drains every queued number, since several Received calls may share one post.
            while (true)
            {
                String order;
                synchronized (ItemObserver.this)
                {
                    if (mReceived.isEmpty())
                        return;
                    // A number never delivered maps to null and is skipped.
                    order = mOrders.get(mReceived.removeFirst());
                }
                IntLog.d(TAG, "Server received order " + order);
                if (order != null)
                    PurchaseDatabase.GetInstance(mContext).serverReceivedItem(order);
            }
        }
    }
}
