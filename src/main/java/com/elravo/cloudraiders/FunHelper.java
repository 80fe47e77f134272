/*
 * Bridges the game activity to the FzView view and its background FzService. The constructor
 * creates the values provider, starts and binds the service, then builds the view and registers
 * itself as the view's observer. PushView must then attach the view to the activity before it can
 * be shown. Game-side calls for level, support id, payments, push flags, lifecycle and keys go to
 * the view's controller, and observer callbacks pass event counts, pause state and rewards to
 * native code through SDLMain. Every public method checks fzView first, so all of them do nothing
 * when setup was skipped.
 */
package com.elravo.cloudraiders;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.gcm.GCMRegistrar;

public class FunHelper implements FzObserver
{
	private FzView fzView = null;
	private SDLActivity activity = null;
	/**
	 * True between startService and OnDestroy; it decides whether OnDestroy also stops the service
	 * instead of only unbinding it.
	 */
	private boolean serviceActive;
	/**
	 * Set from the binder on connect and cleared on disconnect; volatile so other threads read the
	 * latest value.
	 */
	private volatile FzServiceInterface fzService = null;
	private FunValuesProvider provider;
	
	public FunHelper(SDLActivity _act)
	{
		// CanStartFun returns true, so only a null activity skips setup, and every field then
		// stays null.
		if (!CanStartFun()||(_act==null)){IntLog.d("FUNZAY","No show!"); return;}		
		if (_act != null)
		{
			IntLog.d("FUNZAY","Initing");
			serviceActive = false;
			activity = _act;
			// The provider must exist before startService, which wraps it in the Settings sent to
			// the service. The connection field is already set here because field initializers run
			// before the constructor body.
			provider = new FunValuesProvider();			
			startService();	
			fzView = new FzView(_act);
			
			if (fzView != null)
			{
				fzView.addObserver(this);
				fzView.setShareable(true);
			}
			else
			{
				IntLog.d("FUNZAY","View is null");
			}
			IntLog.d("FUNZAY","Inited!");
		}
	}
	
	public boolean CanStartFun()
	{
		return true;
	}
	
	/**
	 * Any value other than 1 disallows, so notif=2 turns notifications off.
	 */
	public void SetPushNotif(int notif, int push)
	{
		if (fzView!=null)
		{
			IntLog.d("FUNZAY","Set notif: "+notif+", pushes: "+push);
			fzView.getController().setNotificationsAllowed(notif==1);
			fzView.getController().setPushesAllowed(push==1);
		}
	}
	
	public void SetLevel(int _level)
	{
		if (fzView!=null)
		{
			// Cached in the provider so getPlayerLevel reports this level without reading stored
			// settings again.
			provider.mLevel = _level;
			IntLog.d("FUNZAY","Set level: "+_level);
			fzView.getController().setPlayerLevel(_level);
		}
	}
	
	public void SetSupportID(String _support)
	{
		if (fzView!=null)
		{
			IntLog.d("FUNZAY","Set support id: "+_support);
			fzView.getController().setSupportId(_support);
		}
	}
	
	public void SavePayment(String _sku, String _currency, Double _amount, String _mcCurrency, Double _mcAmount)
	{
		if (fzView!=null)
		{
			IntLog.d("FUNZAY","Save payment: "+_sku);
			fzView.getController().savePayment(_sku, _currency, _amount, _mcCurrency, _mcAmount);
		}
	}
	
	@Override
	public PlayerInfo getPlayerInfo() 
	{
		// No player info is supplied to the view.
		return null;
	}

	@Override
	public void onEventsCountChange(int eventsCount) 
	{				
		IntLog.d("FUNZAY","onEventsCountChange: "+eventsCount);
		// Passes the count to native code under flag id 1004, the same id PushView uses for the
		// starting count.
		SDLMain.mcSetFlags(1004, eventsCount);
	}

	@Override
	public void onShow() 
	{
		IntLog.d("FUNZAY","onShow");
		// Sends 1 to pause native code while the view is on screen; onHide sends 0 to resume it.
		SDLMain.mcPauseEvent(1);		
	}

	@Override
	public void onHide() 
	{
		IntLog.d("FUNZAY","onHide");
		SDLMain.mcPauseEvent(0);
	}
	
	@Override
	public void onUserData(String info) 
	{
		IntLog.d("FUNZAY","onUserData: "+info);		
	}

	@Override
	public void didReceiveUnknownJSMessage(String methodName, String params) 
	{
	
	}

	@Override
	public void onOfferShow()
	{
		IntLog.d("FUNZAY","onOfferShow");
	}

	@Override
	public void onOfferHide() 
	{
		
	}

	@Override
	public void onUserReward(String type, int count) 
	{
		IntLog.d("FUNZAY","onUserReward: "+type+" / "+count);
		// Rewards apply only once native code is initialised, and other reward types are ignored.
		// type must not be null. Gold goes in the second bonus argument.
		if (type.equals("Gold")&&(SDLMain.mainInit))
		{
			SDLMain.mcSetBonus(0,count);
			SDLMain.mcBonusesAdded();
		}
		
		if (type.equals("Diamonds")&&(SDLMain.mainInit))
		{
			IntLog.d("FUNZAY","Adding diamonds");
			// Diamonds go in the first argument, so 5 diamonds becomes mcSetBonus(5,0).
			SDLMain.mcSetBonus(count,0);
			SDLMain.mcBonusesAdded();
		}		
	}
	
	public void PushView()
	{
		if (fzView!=null)
		{
			IntLog.d("FUNZAY","Push view!");								
			// Adds the view full-screen over the activity's content. Call this only once, because
			// adding a view that already has a parent throws.
			SDLActivity.mSingleton.addContentView(fzView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			
			// Seeds the native event count so native code has a value before any
			// onEventsCountChange callback.
			int aEvents = fzView.getController().getNumberOfEvents();
			SDLMain.mcSetFlags(1004, aEvents);
			
			// Each optional step has its own try, so a failure reading the id does not skip
			// restoring the level.
			try
			{
				String aGUID = SDLActivity.mSingleton.getGUID();
				if ((aGUID!=null)&&(!aGUID.equals("")))
				{
					SetSupportID(aGUID);
				}
			}
			catch (Exception e)
			{
				
			}
			
			try
			{
				SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
				int aLevel = settings.getInt("MC_level", 0);
				// A stored 0 means no level is known, so the provider keeps loading it lazily.
				if (aLevel>0)
				{
					SetLevel(aLevel);
				}
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	public boolean ShowFunzay()
	{
		if (fzView!=null)
		{
			IntLog.d("FUNZAY","Show funzay");
			try
			{
				fzView.getController().showFunzay(Constants.Location.PAGE_EMPTY);
			}
			catch (Exception e)
			{
				IntLog.d("FUNZAY","Show failed with exception: "+e);
			}
			// Returns true whenever the view exists, even if showing it threw.
			return true;
		}
		return false;
	}
	
	public void OnResume()
	{
		if (fzView!=null)
		{
			fzView.onResume();
		}
	}

	public void OnPause()
	{
		if (fzView!=null)
		{
			fzView.onPause();
		}
	}

	public void OnDestroy()
	{
		if (fzView!=null)
		{			
			// Unbinds before stopService, because a service created with BIND_AUTO_CREATE is not
			// destroyed while bindings remain.
			if((connection!=null) && (activity!=null))
			{
				activity.unbindService(connection);
			}

			if((activity!=null) && (serviceActive))
			{
				activity.stopService(new Intent(activity, FzService.class));
			}

			serviceActive = false;
		}
	}
	
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		 if (fzView!=null)
		 {			
			 // Only results for request code 47806 go to the view; others are left for the caller.
			 if (requestCode==47806)
			 {
				 fzView.onActivityResult(requestCode,resultCode,data);
			 }
		 }
	}
	
	public boolean OnKeyDown(int keyCode, KeyEvent event)
	{
		if (fzView!=null)
		{
			// True when the view consumed the key.
			return fzView.onKeyDown(keyCode, event);
		}
		else
		{
			return false;
		}
	}

    @Override    
    public void onNewsUpdate(int arg0) 
    {
    	
    }
	
	private ServiceConnection connection = new ServiceConnection() 
	{
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            fzService = FzServiceInterface.Stub.asInterface(service);

            IntLog.d ("FUNZAY", "onServiceConnected: " + className);
        }

        public void onServiceDisconnected(ComponentName className) 
        {
            fzService = null;

            IntLog.d ("FUNZAY", "onServiceDisconnected: " + className);
        }
	};
	
    private void startService() 
    {
        Settings settings = new Settings(provider);
        final Intent serviceIntent = new Intent(SDLActivity.mSingleton, FzService.class);
		// The service receives its configuration, including the provider's values, through this
		// extra.
		serviceIntent.putExtra("KEY_SETTINGS", settings);
		
		if (settings.getGameValuesProvider().isGcmEnabled())
		{			
			// The manifest check runs only when the provider enables GCM, and this provider always
			// does.
			GCMRegistrar.checkManifest(activity.getApplicationContext());
		}
		
		// The service is started as well as bound, so it can outlive the binding until OnDestroy
		// stops it.
		activity.startService(serviceIntent);
		activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		serviceActive = true;
    }
}
