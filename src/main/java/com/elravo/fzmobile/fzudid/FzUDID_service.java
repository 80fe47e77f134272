/*
 * Answers identifier requests from FzUDID_manager, whether from this app or another. Binding with
 * the get action yields a binder holding the id this app has stored for the host sent as an extra.
 * Each transaction echoes the caller's int followed by that id, which may be null.
 */
package com.elravo.fzmobile.fzudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.elravo.fzmobile.helpers.SystemHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzUDID_service extends Service
{
	public static final String FZUDID_GET_ACTION = "com.elravo.fzmobile.GETFZUDID";
	public static final String FZUDID_HOST_KEY = "fzudid_host";
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		String action = intent.getAction();
		if (FZUDID_GET_ACTION.equals(action))
		{
			return new FzBinder(this, intent);
		}
		else 
		{
	        return new Binder();
		}
	}
	

	
	private static class FzBinder extends Binder
	{
		private String mFzUDID;
		/**
		 * The preference is read once, when the binder is built, so a value stored later is not
		 * seen by this binder.
		 */
		public FzBinder(Context context, Intent intent)
		{
			SharedPreferences settings = context.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0);
			mFzUDID = settings.getString(FzUDID_manager.getKeyForHost(intent.getStringExtra(FzUDID_service.FZUDID_HOST_KEY)), null);
			Logger.getLogger("FzUDID_manager").log(Level.FINE, "Loading fzudid from " + context.getPackageName() + " store " + mFzUDID);
		}
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
	    {
			// The transaction code is ignored; echoing the int first lets the manager match the
			// reply to its request.
			reply.writeInt(data.readInt());
			reply.writeString(mFzUDID);
	        return true;
	    }
	}

	
	public static final String getUDIDOnReady()
	{
		return SystemHelper.getFzUDID();
	}
	
	public static final String getUDID() throws Exception
	{
		// Throws FzNotReadyException until a sync has finished.
		return FzUDID_manager.getFzUDID();
	}
}
