package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.elravo.fzmobile.helpers.IoHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Proxy over GCMRegistrar and Amazon Device Messaging; the service used
 * is chosen by the manifest configuration.
 */
public class PushRegistrar {
	
    /**
     * Mode is chosen once by checkManifest; every other call does nothing or returns false/empty
     * while it is STATE_NONE.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_ADM = 1;
    private static final int STATE_GCM = 2;
	private static int pushState = STATE_NONE;
	
	/**
	 * In ADM mode, failing to build an ADM object, including a missing class Error, is reported as
	 * UnsupportedOperationException.
	 */
	public static void checkDevice(Context context)
    {
        if (pushState == STATE_GCM)
            GCMRegistrar.checkDevice(context);
        else if (pushState == STATE_ADM) {
            try {
                new ADM(context);
            } catch (Error err) {
                throw new UnsupportedOperationException("Device does not have package com.amazon.device.messaging.ADM: " + err);
            } catch (Exception e) {
                throw new UnsupportedOperationException("Device does not have package com.amazon.device.messaging.ADM" + e);
            }
        }
    }
    /**
     * Checks that the application contains all necessary settings to receive notifications by either GCM or ADM
     * 
     * @param context application's context.
     */

    /* Amazon Device Messaging */
    private static final String TAG = "PushRegistrar";
    /**
     * ADM is preferred: it is chosen if every ADM manifest check passes, GCM is tried next, and
     * the ADM errors are logged only when both fail.
     */
    public static void checkManifest(Context context) 
    {
        ArrayList<String> errorList = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        // Check that the developer has defined the RECEIVE_ADM_MESSAGE permission
        String permission = packageName + ".permission.RECEIVE_ADM_MESSAGE";
        try 
        {
        	packageManager.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        }
        catch (PackageManager.NameNotFoundException e) 
        {
            // Problems are collected instead of thrown so the GCM fallback can still be tried.
            errorList.add("IllegalStateException(Application does not define permission " + permission );
        }

        // Check that broadcasts receivers are enabled
        // Check that receivers require the ADM SEND permission
        PackageInfo receiversInfo = null;
        ActivityInfo[] receivers = null;
        try 
        {
            receiversInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            receivers = receiversInfo.receivers;
        }
        catch (PackageManager.NameNotFoundException e) 
        {
            errorList.add("IllegalStateException(Could not get receivers for package " + packageName + ")");
        }

        // Ensure there is at least one receiver for this app
        if (receivers == null || receivers.length == 0) 
        {
            errorList.add("IllegalStateException(No receiver for package " + packageName + ")");

        }
        else 
        {
            if (Log.isLoggable(TAG, Log.VERBOSE)) 
            {
                Log.v(TAG, "number of receivers for " + packageName + ": " + receivers.length);
            }

            // Ensure at least one receiver requires the ADM SEND permission
            Set<String> allowedReceivers = new HashSet<String>();
            for (ActivityInfo receiver : receivers) 
            {
                // Only receivers guarded by the ADM SEND permission count; their class names are
                // checked against the action handlers below.
                if (!"com.amazon.device.messaging.permission.SEND".equals(receiver.permission))
                    continue;
                
                allowedReceivers.add(receiver.name);
            }

            if (allowedReceivers.isEmpty())
                errorList.add("IllegalStateException(No receiver allowed to receive com.amazon.device.messaging.permission.SEND)");

            // Ensure receivers handle REGISTRATION and RECEIVE intents
            // Also ensure that each receiver that handles these intents requires the ADM SEND permission
            checkReceiver(context, allowedReceivers, "com.amazon.device.messaging.intent.REGISTRATION", errorList);
            checkReceiver(context, allowedReceivers, "com.amazon.device.messaging.intent.RECEIVE", errorList);
        }
        if (errorList.isEmpty())
        {
        	pushState = STATE_ADM;
        	return;
        }
        
        // GCM is accepted when GCMRegistrar.checkManifest returns without throwing.
        try {
        	GCMRegistrar.checkManifest(context);
        	pushState = STATE_GCM;
        	return;
		} catch (Exception e) {
			Logger.getLogger("PushRegistrar").log(Level.WARNING, "IC Wrong manifest configuration for GCM: ", e);
		}

		Logger.getLogger("PushRegistrar").log(Level.WARNING, "IC Wrong configuration for ADM:");
		for(String err: errorList)
			Logger.getLogger("PushRegistrar").log(Level.WARNING, err);

		// Leaves push disabled when neither service is configured.
		pushState = STATE_NONE;
	}

	/**
	 * Adds an error when no receiver in this package handles the action, or when any handler lacks
	 * the ADM SEND permission.
	 */
	private static void checkReceiver(Context context, Set<String> allowedReceivers, String action, ArrayList<String> errorList) 
	{
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);

		if (receivers.isEmpty()) 
		{
			errorList.add("IllegalStateException(No receivers for action " + action);
		}
		if (Log.isLoggable(TAG, Log.VERBOSE)) 
		{
			Log.v(TAG, "Found " + receivers.size() + " receivers for action " + action);
		}

		// Ensure all receivers have the ADM SEND permission
		for (ResolveInfo receiver : receivers) 
		{
			String receiverName = receiver.activityInfo.name;
			if (!allowedReceivers.contains(receiverName)) 
			{
				errorList.add("IllegalStateException(Receiver " + receiverName + " is not set with permission com.amazon.device.messaging.permission.SEND");
			}
		}
	}
	
	/**
     * Checks if the device has been registered.
     */
    public static boolean isRegistered(Context ctx)
    {
    	// An id that is null or empty counts as unregistered; any ADM failure, including class
    	// loading Errors, also returns false.
    	if(pushState == STATE_ADM) {
    		try {
    			ADM adm = new ADM(ctx);
    			return adm.getRegistrationId() != null &&  !adm.getRegistrationId().equals("");
    		} catch (Error e) {
            } catch (Exception e){}
    		return false;
    	}
    	else if(pushState == STATE_GCM)
    		return GCMRegistrar.isRegistered(ctx);
    	else return false;
        
    }
    
    /**
     * Sets whether the device was successfully registered in the server side.
     */
    public static void setRegisteredOnServer(Context context, boolean flag)
    {
    	// ADM has no server-side flag store, so it is kept as a string property; in STATE_NONE
    	// nothing is stored.
    	if(pushState == STATE_ADM)
    		IoHelper.setProperty(context, "AmazonRegistrationState", Boolean.toString(flag));
    	else if(pushState == STATE_GCM)
    		GCMRegistrar.setRegisteredOnServer(context, flag);
    }
    
    /**
     * Checks whether the device was successfully registered in the server side.
     */
    public static boolean isRegisteredOnServer(Context context)
    {
        if(pushState == STATE_ADM) {
            // Missing property reads as "false".
            return Boolean.parseBoolean(IoHelper.getProperty(context, "AmazonRegistrationState", "false"));
        }
        else if (pushState == STATE_GCM)
            return GCMRegistrar.isRegisteredOnServer(context);
        return false;
    }
    
    /**
     * Initiate messaging registration for the current application. 
     */
	public static void register(Context ctx, String... senderIds) 
    {
		// senderIds are used only by GCM; ADM failures are ignored, so registration may silently
		// not start.
		if(pushState == STATE_ADM) {
			try {
				ADM adm = new ADM(ctx);
				adm.startRegister();
			} catch (Error e) {
            } catch (Exception e) {}
        }
		else if(pushState == STATE_GCM) {
			GCMRegistrar.register(ctx, senderIds);
        }
    }

    /**
     * Initiate messaging unregistration for the current application.
     */
	public static void unregister(Context ctx) 
    {
		if(pushState == STATE_ADM) {
			try {
				ADM adm = new ADM(ctx);
				adm.startUnregister();
			} catch (Error e) {
            } catch (Exception e) {}
        }
		else if(pushState == STATE_GCM) {
			GCMRegistrar.unregister(ctx);
        }
    }

    /**
     * Gets the current registration ID for application on GCM or ADM service.
     * 
     * If result is empty, the registration has failed.
     * 
     * @return registration ID, or empty string if the registration is not
     *         complete.
     */
	public static String getRegistrationId(Context ctx) 
    {
		// ADM can yield null here despite the empty default, since its id is assigned as returned
		// and errors leave the previous value.
		String token = "";
		if(pushState == STATE_ADM) {
			try {
				ADM adm = new ADM(ctx);
				token = adm.getRegistrationId();
			} catch (Error e) {
            } catch (Exception e) {}
        }
		else if(pushState == STATE_GCM) {
			token = GCMRegistrar.getRegistrationId(ctx);
        }
        return token;
    }

    private PushRegistrar()
    {
        throw new UnsupportedOperationException();
    }

	
}
