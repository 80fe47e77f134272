/*
 * Finds one identifier per host string and caches it in SharedPreferences, sharing it with other
 * apps that expose FzUDID_service. sync first reads the local preference. If it is missing, sync
 * queries the services answering the get action and binds to them one at a time, with startService
 * and onServiceConnected calling each other until the list is empty. Replies are counted, the most
 * frequent value is stored, the static mInitialized flag is set and waiters on mutex are woken.
 * The identifier and flag are static, so getFzUDID, setNewFzUDID and waitForData reflect the
 * latest sync.
 */
package com.elravo.fzmobile.fzudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elravo.fzmobile.exceptions.FzNotReadyException;

import java.net.URI;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzUDID_manager implements ServiceConnection 
{
	private final Logger logger = Logger.getLogger("FzUDID Manager");
	private final Context mContext;
	private final Random mRandom;
    private static final Object  mutex = new Object();
	/**
	 * Holds the reply count per identifier string, filled in onServiceConnected and read when the
	 * result is chosen.
	 */
	private Map<String, Integer> mReceivedFzUDIDs;
    /**
     * Holds the services still to try; startService removes the head before binding, so each entry
     * is tried once.
     */
    private List<ResolveInfo> mMatchingIntents;
    /**
     * Set once a service in this app's own package has been tried; if it is still false when the
     * list runs out, onServiceNotRegistered throws.
     */
    private boolean serviceChecked;
    private String mHost;
	
	public static final String PREF_KEY = "fzudid";
	public static final String PREFS_NAME = "funzay_prefs";
	public static boolean sharingEnabled = true;
	
	private static String FzUDID = null;
    private static boolean mInitialized = false;

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
		try {
			Parcel data = Parcel.obtain();
			// A random int is sent and must come back first in the reply; a reply whose first int
			// differs is not counted.
			data.writeInt(mRandom.nextInt());
			Parcel reply = Parcel.obtain();
			service.transact(1, data, reply, 0);
			// Rewinds data so the int that was sent can be read back for the comparison.
			data.setDataPosition(0);
			if (data.readInt() == reply.readInt()) {
				String receivedFzUDID = reply.readString();
				if (receivedFzUDID != null)
				{
					logger.log(Level.FINE, "Received fzudid: " + receivedFzUDID);
					if (mReceivedFzUDIDs.containsKey(receivedFzUDID))
					{
						mReceivedFzUDIDs.put(receivedFzUDID, mReceivedFzUDIDs.get(receivedFzUDID)+1);
					}
					else {
						mReceivedFzUDIDs.put(receivedFzUDID, 1);
					}
				}
				
			}
			data.recycle();
		} catch (RemoteException e) {
			logger.log(Level.FINE, "Error occured on getting fzudid from service", e);
		}
		// The manager unbinds and moves on whether or not the transaction failed, so one bad
		// service does not stop the search.
		mContext.unbindService(this);
		startService();
		return;
    }
	@Override
	public void onServiceDisconnected(ComponentName className) {}

	private static void storeFzUDID(Context context, String host) {
		Logger.getLogger("FzUDID Manager").log(Level.INFO, "Loading fzudid saving to store");
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = settings.edit();
		e.putString(getKeyForHost(host), FzUDID);
		e.commit();
	}
	
	public static String getKeyForHost(String host)
	{
		return PREF_KEY + ":" + host;
	}

    /**
     * Construction resets the static flag to false, so waitForData blocks again until this sync
     * finishes.
     */
    private FzUDID_manager(Context context, String host)
    {
        mContext = context;
        mRandom = new Random();
        mReceivedFzUDIDs = new HashMap<String, Integer>();
        mHost = host;
        synchronized (mutex)
        {
        	mInitialized = false;
        }
    }
    
	private void startService() 
	{
		if (!mMatchingIntents.isEmpty())
		{
			ResolveInfo info = mMatchingIntents.get(0);
			mMatchingIntents.remove(info);
			logger.log(Level.FINE, "Trying service " + info.loadLabel(mContext.getPackageManager()));
			// Reaching a service in this app's own package shows that the service is declared in
			// its manifest.
			if (mContext.getPackageName().equals(info.serviceInfo.packageName))
			{
				serviceChecked = true;
			}
			
			ServiceInfo servInfo = info.serviceInfo;
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(servInfo.applicationInfo.packageName, servInfo.name));
			intent.setAction(FzUDID_service.FZUDID_GET_ACTION);
			intent.putExtra(FzUDID_service.FZUDID_HOST_KEY, mHost);
			// the host goes in the data too: the system hands out one binder per filter-equal intent,
			// and extras are not compared
			intent.setData(Uri.parse("fzudid:" + mHost));
			try            
			{
				// No onServiceConnected will arrive for a refused or failed bind, so the next
				// service is tried right away.
				if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE))
				{
					startService();
				}
			}
			catch (Exception e)
			{
				startService();
			}
		}
		else 
		{
			if (!serviceChecked)
			{
				// This throws IllegalStateException, so the flag below is never set and
				// waitForData callers keep blocking.
				onServiceNotRegistered();
			}
			getMostFrequentFzUDID();
			// FzUDID can still be null here; the flag is set anyway, so getFzUDID may return null
			// after initialization.
			if (FzUDID == null)
			{
				logger.log(Level.FINE, "FzUDID not found locally");
			}else {
				storeFzUDID(mContext, mHost);
			}
			synchronized (mutex)
			{
				mInitialized = true;
				mutex.notifyAll();
			}
		}
	}

	private void getMostFrequentFzUDID()
	{
		if (!mReceivedFzUDIDs.isEmpty())
		{
			TreeMap<String,Integer> sorted_FzUDIDS = new TreeMap<String,Integer>(new ValueComparator());
			sorted_FzUDIDS.putAll(mReceivedFzUDIDs);
			FzUDID = sorted_FzUDIDS.firstKey();
		}
	}

	/**
	 * Orders keys by descending count, so the TreeMap's first key has the largest count; for
	 * example, counts {a=2, b=1} give a. Keys whose counts compare equal return 0, so the TreeMap
	 * keeps only one of them.
	 */
	private class ValueComparator implements Comparator<Object> 
	{
		   @Override
		   public int compare(Object a, Object b){
		       if(mReceivedFzUDIDs.get(a) < mReceivedFzUDIDs.get(b)) {
		         return 1;
		       } else if(mReceivedFzUDIDs.get(a) == mReceivedFzUDIDs.get(b)) {
		         return 0;
		       } else {
		         return -1;
		       }
		   }
	}

	
	public static String getFzUDID() throws FzNotReadyException
	{
		if (!mInitialized)
		{
			throw new FzNotReadyException("FzUDID didn't initialized");
		}
		return FzUDID;
	}
	
	/**
	 * Allowed only after a sync has completed; the new value replaces the static id and is saved
	 * under the key derived from the URI.
	 */
	public static void setNewFzUDID(Context context, String fzudid, URI host) throws FzNotReadyException
	{
		if (!isInitialized())
		{
			throw new FzNotReadyException("You can store new fzUDID only after trying to find it in local storage");
		} 
		else 
		{
			FzUDID = fzudid;
			storeFzUDID(context, hostForURI(host));
		}
	}

	/**
	 * The URI is reduced by hostForURI, so syncing by URI and syncing by a raw host string use
	 * different preference keys.
	 */
	public static void sync(Context context, URI host) 
	{
		sync(context, hostForURI(host));
	}

	public static void sync(Context context, String host) 
	{
		FzUDID_manager fzManager = new FzUDID_manager(context, host);
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The static id is overwritten before any check, so a missing preference clears any value
		// from an earlier sync.
		FzUDID = prefs.getString(getKeyForHost(host), null);
		if (FzUDID == null)
		{
			PackageManager pm = context.getPackageManager();
			fzManager.mMatchingIntents = pm.queryIntentServices(new Intent(FzUDID_service.FZUDID_GET_ACTION), 0);
			fzManager.logger.log(Level.FINE, fzManager.mMatchingIntents.size() + " services matches FzUDID");
			if (fzManager.mMatchingIntents != null)
			{
				fzManager.serviceChecked = false;
				fzManager.startService();
			}
			else 
			{
				onServiceNotRegistered();
			}
		}
		else 
		{
			fzManager.logger.log(Level.FINE, "FzUDID found in local storage: " + FzUDID);
			synchronized (mutex)
			{
				mInitialized = true;
				mutex.notifyAll();
			}
		}
	}

	public static void onServiceNotRegistered() {
		throw new IllegalStateException("Service " + FzUDID_service.class.getCanonicalName() + " not registered in manifest");
	}
	
	/**
	 * Rechecks the flag under mutex before waiting, so a notifyAll between the two checks is not
	 * missed; interrupts are swallowed and the loop continues.
	 */
	public static void waitForData() 
	{
		while (!isInitialized())
		{
			synchronized (mutex)
			{
				if (!isInitialized())
				{
					try 
					{
						mutex.wait();
					} 
					catch (InterruptedException e) {}
				}
			}
		}
	}

	public static boolean isInitialized() {
		return mInitialized;
	}
	
	/**
	 * Uses the decimal String.hashCode of the URI text, which can be negative, so a key may look
	 * like "fzudid:-" followed by digits.
	 */
	public static String hostForURI(URI host)
	{
		return Integer.toString(host.toString().hashCode());
	}
}
