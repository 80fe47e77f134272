/*
 * Runs an Android background service that keeps one worker thread logging in to a configured host,
 * watching cookie expiry and push-token state, and reporting results to remote listeners through a
 * binder. onCreate sets up the shared cookie store and a connectivity receiver. onStartCommand
 * either handles a push-launch intent, or loads the optional debug test config and the settings,
 * then starts or restarts the worker once a host is known. The worker loop in run waits on
 * activeLocker while paused and on networkLocker while offline, and otherwise moves the state from
 * NOT_AUTHORIZED to AUTHORIZED through authorize. Each worker stops when its own captured alive
 * flag turns false, which is how restartService and destroy replace or end it.
 */
package com.elravo.fzmobile.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.FixedAndroidHandler;
import com.elravo.fzmobile.common.Mutable;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.PackageHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestHeader;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.httpandroid.PersistantCookieStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FzService extends Service implements Runnable {
    /**
     * Has no body; login is carried out by authorize on the worker thread.
     */
    @Deprecated
    public void createSession() {
    }

    /**
     * Worker lifecycle: NOT_STARTED until startImpl runs, NOT_AUTHORIZED while authorize is
     * retried, AUTHORIZED after a successful login; destroy returns it to NOT_STARTED.
     */
    enum State {
        AUTHORIZED, NOT_AUTHORIZED, NOT_STARTED
    }

    /**
     * Keys read from the debug test config: "enabled" turns test mode on, "cookie" holds one
     * cookie object or an array of them, and a non-empty "host" overrides the settings host.
     */
    private static final String TESTIC_KEY_ENABLED = "enabled";
    private static final String TESTIC_KEY_COOKIE = "cookie";
    private static final String TESTIC_KEY_HOST = "host";
    /**
     * Property holding ids of opened pushes that still await confirmation, kept as one string
     * joined with ", ", for example "a1, b2".
     */
    private static final String PUSHES_TO_CONFIRM_STORAGE_KEY = "pushesConfirm";
    /**
     * Property whose value, when non-empty, is sent as an "Authorization: token=..." header with
     * each push confirmation.
     */
    private static final String PUSHES_CLIENT_TOKEN = "pushClientToken";
	private static final String NETWORK_STATE_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Name under which loadSettings persists settings and reads them back when the start intent
	 * carries none.
	 */
	public static final String SERVICE_SETTINGS = "ServiceSettings";

	/**
	 * Bounds of the login back-off in milliseconds: authorize starts at 1000 and doubles after
	 * each failure up to 50000; the offline wait also uses the upper bound.
	 */
	private static final long SLEEP_TIME_MAX = 50000;
	/**
	 * Minimum gap between two restarts caused by expired cookies; a restart due 20000 ms after the
	 * last one first sleeps the remaining 40000 ms.
	 */
	private static final long MIN_XLD_RENEWAL_TIME = 60000;
	private static final long SLEEP_TIME_MIN = 1000;

	/**
	 * Created in onCreate and handed to the HttpManager singleton, so HTTP requests and the
	 * binder's cookie calls work on the same store.
	 */
	private volatile PersistantCookieStore cookieStore;
	private volatile Settings settings;
	private volatile long sleepTime;
    /**
     * Pause flag read by the worker on each pass; cleared by the binder's onPause and set again by
     * onResume, which also wakes a worker waiting on activeLocker.
     */
    private volatile Mutable<Boolean> active = new Mutable<Boolean>(Boolean.valueOf(true));
    /**
     * Lets destroy unregister the connectivity receiver only when it is registered, and only once.
     */
    private volatile boolean receiversRegistered;
    private final Object activeLocker = new Object();
    /**
     * Current worker thread; startImpl replaces it on every start or restart.
     */
    private volatile Thread thread;
    /**
     * Run flag of the newest worker. restartService swaps in a fresh object, so a worker decides
     * whether to keep running from its own captured copy in aliveTl rather than from this field.
     */
    private volatile Mutable<Boolean> alive = new Mutable<Boolean>(Boolean.valueOf(true));
    /**
     * Each worker stores the alive object that is current when it starts, so clearing that object
     * stops exactly that thread while a replacement runs on its own object.
     */
    private final ThreadLocal<Mutable<Boolean>> aliveTl = new ThreadLocal<Mutable<Boolean>>();
    private final static String ICTEST_FILENAME = "ictest";

    /**
     * Binder returned to bound clients; its calls arrive on binder threads and touch only volatile
     * fields, the cookie store and the copy-on-write listener list.
     */
    private final FzServiceInterface.Stub binder = new FzServiceInterface.Stub() {
        @Override
        public boolean isLoggedIn() throws RemoteException {
            return state == State.AUTHORIZED;
        }

        @Override
        public void removeListener(FzServiceListener listener) throws RemoteException {
        	listeners.remove(listener);
        }

        @Override
        public void addListener(FzServiceListener listener) throws RemoteException {
        	listeners.add(listener);
        }

		@Override
		public String getHost() throws RemoteException {
			URI host = FzService.this.getHost();
			return host == null ? null : host.toString();
		}

		@Override
		public void onPause() throws RemoteException {
			FzService.this.active.set(false);
		}

		@Override
		public void onResume() throws RemoteException {
			FzService.this.active.set(true);
			// The flag is set before notifying under the lock; together with the recheck in run, a
			// resume cannot fall between the worker's check and its wait.
			synchronized (activeLocker) {
				activeLocker.notifyAll();
			}
		}

		@Override
		public void resetCookies() throws RemoteException {
			cookieStore.clear();
		}

		@Override
		public boolean isAlive() throws RemoteException {
			return FzService.this.alive.get().booleanValue();
		}

		@Override
		public boolean isPaused() throws RemoteException {
			return !FzService.this.active.get().booleanValue();
		}

		// Turns each stored cookie into a Set-Cookie style line; a cookie sid=abc with path "/"
		// and no expiry becomes "sid=abc;  path=/; httponly", where the double space comes from
		// the empty expires part.
		@Override
		@SuppressLint("SimpleDateFormat")
		public List<String> getCookies() throws RemoteException {
			List<String> allCookiesStr = new ArrayList<String>();
			List<Cookie> allCookies = cookieStore.getCookies();
			SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
			for(Cookie cookie : allCookies)
			{
				String expireString = "";
				if(cookie.getExpiryDate() != null)
				{
					// Expiry times are rendered in GMT with US day and month names, which matches
					// the literal GMT suffix in the pattern.
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
					String cookieExpire = df.format(cookie.getExpiryDate());
					expireString = MessageFormat.format("expires={0};", cookieExpire);
				}
				
				String pathString = "";
				if(cookie.getPath() != null)
				{
					pathString = MessageFormat.format("path={0};", cookie.getPath());
				}
				String cookieStr = MessageFormat.format("{0}={1}; {2} {3} httponly", cookie.getName(), cookie.getValue(), expireString, pathString);
				allCookiesStr.add(cookieStr);
			}
			return allCookiesStr;
		}
    };

    private volatile State state;
	/**
	 * Parsed debug test config; it is an empty object whenever test mode is off or the file is
	 * missing, so has and opt lookups on it simply find nothing.
	 */
	private JSONObject testConfig;
	/**
	 * Time of the last cookie-expiry restart; zero means none has happened yet, so the first
	 * restart never waits.
	 */
	private volatile long lastCookieExpireRestart = 0;
	/**
	 * Copy-on-write, so binder threads can add or remove listeners while the worker iterates over
	 * them without locking.
	 */
	private List<FzServiceListener> listeners = new CopyOnWriteArrayList<FzServiceListener>();
	private final Logger logger = Logger.getLogger("FzService");

	/**
	 * Wakes a worker that is waiting for connectivity as soon as the system reports a usable
	 * network; a change to an unusable network is ignored, and the worker then wakes on its 50 s
	 * timeout.
	 */
	private final BroadcastReceiver mNetworkAvailableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(NETWORK_STATE_CHANGE_ACTION)) {
				if (isNetworkAvailable()) {
					synchronized (networkLocker) {
						networkLocker.notifyAll();
					}
				}
			}
		}	
	};
	
	private final Object networkLocker = new Object();

	/**
	 * Starts with no worker and an empty test config; the worker is only brought up from
	 * onStartCommand.
	 */
	public FzService() {
        state = State.NOT_STARTED;
        testConfig = new JSONObject();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A non-empty host from the test config takes precedence; otherwise the settings host is used,
     * or null while settings are not loaded.
     */
    private URI getHost() {
    	URI testHost = getTestHost();
        return testHost == null ? (settings == null ? null : settings.getHost()) : testHost;
    }

    /**
     * Returns null for a missing or empty "host" value and for text that is not a valid URI; the
     * last case is also logged.
     */
    private URI getTestHost() {
		try {
			if (testConfig.has(TESTIC_KEY_HOST)) {
				String hostString = testConfig.getString(TESTIC_KEY_HOST);
				if (!hostString.equals("")) {
					return new URI(hostString);
				} else {
					return null;
				}
			}
		} catch (JSONException e) {
		} catch (URISyntaxException e) {
			logger.log(Level.WARNING, "Wrong syntax of host in testic file");
		}
		return null;
	}

    private void setState(State state) {
        this.state = state;
    }

    @Override
    public void run() {
    	// The alive object is captured before anything else, so a later restartService that swaps
    	// the field leaves this thread bound to the object it started with.
    	aliveTl.set(alive);
    	sleepTime = SLEEP_TIME_MIN;
    	// Device identifiers are synchronised with the host, and push registration is requested,
    	// once per worker start and before the first login attempt.
    	FzUDID_manager.sync(this, getHost());
    	registerForGCM();
        while (aliveTl.get().get().booleanValue()) {
        	 if (!active.get().booleanValue()) {
        		logger.log(Level.INFO, "Service thread paused");
        		
        		
                synchronized (activeLocker) {
                    try {
                        // The flag is checked again under the lock because onResume may run
                        // between the outer check and taking the lock; waiting at that point would
                        // miss its notify.
                        if (!active.get().booleanValue()) {
                            activeLocker.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
                logger.log(Level.INFO, "Service thread resumed");
                continue;
             }
        	
            if (!isNetworkAvailable())
            {
            	// Error code 5 tells listeners the network is down; it is sent again on every
            	// offline pass, at most every 50 s unless the receiver wakes the thread sooner.
            	sendErrorToListeners(5);
                logger.log(Level.WARNING,"Network is anawailable");
            	
                synchronized (networkLocker) {
                	try {
                		// Bounded wait: the connectivity receiver normally ends it early, and the
                		// timeout rechecks the network even if no broadcast arrives.
                		networkLocker.wait(SLEEP_TIME_MAX);
					} catch (InterruptedException e) {}
				}
            	
                continue;
            }

            try {
                // NOT_STARTED has no case, so a pass in that state only sleeps.
                switch (state) {
                    case NOT_AUTHORIZED:
                        authorize();
                        break;
                    case AUTHORIZED:
                    	checkCookiesExpiration();
                        checkAndSendPendingPushTokens();
                        break;
                }
            } catch (RuntimeException e) {
                // Runtime failures are logged and the loop continues, so one bad pass does not end
                // the worker.
                logger.log(Level.SEVERE, "Unexpected exception at Core.run", e);
            }

            // Fixed 10 s pause between passes, added on top of any back-off sleep inside
            // authorize.
            SystemHelper.sleep(10000);
        }
        logger.log(Level.INFO, "Service thread stopped");
    }

    /**
     * Error codes used in the service: 1 connect timeout, 2 login failure, 3 host unreachable, 4
     * other I/O error, 5 no network. A listener that throws RemoteException is logged and skipped.
     */
    private void sendErrorToListeners(int errorCode) {
		for (FzServiceListener listener : listeners) {
            try {
                listener.onError(errorCode);
            } catch (RemoteException e) {
            	logger.log(Level.SEVERE, "Unexpected exception on send error code", e);
            }
		}
	}

	/**
	 * Runs on every authorized pass; while the token is registered locally but not marked as
	 * registered on the server, it stores the token under "push_token" and notifies every listener
	 * again on each pass.
	 */
	private void checkAndSendPendingPushTokens() {
    	Context context = this.getBaseContext();
    	if (PushRegistrar.isRegistered(context) && !PushRegistrar.isRegisteredOnServer(context)) {
        	String token = PushRegistrar.getRegistrationId(context);
        	IoHelper.setProperty(context, "push_token", token);
    		for (FzServiceListener listener : listeners) {
                try {
                    listener.onPushTokenUpdated();
                } catch (RemoteException e) {
                	logger.log(Level.SEVERE, "Unexpected exception", e);
                }
            } 
        }
	}

	private void checkCookiesExpiration() {
		// clearExpired purges cookies that have expired as of now; a true result triggers a full
		// restart, and the new worker starts again from NOT_AUTHORIZED and logs in.
		if (haveCookiesExpired()) {
			long currentTime = System.currentTimeMillis();
            long timePassed = currentTime - lastCookieExpireRestart;
            if (timePassed < MIN_XLD_RENEWAL_TIME){
                try {
                    Thread.sleep(MIN_XLD_RENEWAL_TIME - timePassed);
                } catch (InterruptedException e) {
                    // destroy and restartService clear this thread's flag before interrupting, so
                    // the thread then returns without restarting; any other interrupt cuts the
                    // wait short and the restart happens at once.
                    if (!aliveTl.get().get()) {
                        return;
                    }
                }
            }
            // The time recorded is the one read before the sleep.
            lastCookieExpireRestart = currentTime;
            // Called from the worker itself: it clears this thread's own flag and starts a
            // replacement, and this thread leaves its loop at the next condition check.
            restartService();
		}
	}
	
	private boolean haveCookiesExpired(){
		return cookieStore.clearExpired(new Date());
	}

	/**
	 * The network counts as usable only when an active network exists and reports both connected
	 * and available; a missing ConnectivityManager counts as no network.
	 */
	private boolean isNetworkAvailable() {
		// treated as available when the network state can't be read
		boolean result = true;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo =  connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
	        result = networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
		} catch (SecurityException e) {
			logger.log(Level.WARNING,"Need to be permission ACCESS_NETWORK_STATE added in Manifest");
		}
		return result;
	}

    /**
     * Makes one login attempt on the worker thread. On success it sets AUTHORIZED, resets the
     * back-off and calls onInit on each listener. On failure it sends the error code for that
     * failure type, then sleeps sleepTime and doubles it, so repeated I/O failures wait 1000,
     * 2000, 4000 ms and so on.
     */
    private void authorize() {
    	boolean success = true;
    	try {
	    	// A missing host is handled as a login failure: error code 2 plus back-off.
	    	if (getHost() == null || getHost().toString().length() == 0) {
	    		throw new LoginFailedException("Host not specified");
	    	}
	    	String supportId = IoHelper.getProperty(getBaseContext(), "inGamePlayerId", "");
	    	// Without a stored player id the attempt is skipped silently: no error code and no
	    	// back-off. The state stays NOT_AUTHORIZED, so the next pass tries again.
	    	if (supportId.length() == 0) {
		    	logger.log(Level.INFO,"Failed to authorize, because support id is not installed");
	    		return;
	    	}
	    	// The attempt is also skipped when identifier sharing is off and neither the
	    	// advertising id nor the Android id is available.
	    	if (!FzUDID_manager.sharingEnabled && SystemHelper.getAdvertisingId(this) == null && SystemHelper.getAndroidId(this) == null) {
		    	logger.log(Level.INFO,"Failed to authorize, because fzudid not supported and udid is null");
	    		return;
	    	}
	    	logger.log(Level.FINE,"Trying to log in");
	    	LoginManager loginManager = new LoginManager(this.getApplicationContext(),settings.getGameValuesProvider());
	        loginManager.login(getHost());
	        // Reset here so that a later failure starts its back-off from the minimum again.
	        sleepTime = SLEEP_TIME_MIN;
	        setState(State.AUTHORIZED);
	        for (FzServiceListener listener : listeners) {
	        	try {
		        	listener.onInit();
				} catch (RemoteException e) {
					logger.log(Level.SEVERE, "Unexpected exception", e);
				}
			}
	        logger.log(Level.FINE,"Log in succeed");
	    } catch(LoginFailedException e) {
	    	success = false;
	    	sendErrorToListeners(2);
	    	logger.log(Level.WARNING,"Failed to authorize", e);
	    } catch(HttpHostConnectException e) {
	    	success = false;
	    	sendErrorToListeners(3);
	    	logger.log(Level.INFO,"Failed to authorize, because host is unavailable", e);
	    	// An unreachable host and a connect timeout jump straight to the 50000 ms ceiling, so
	    	// the sleep that follows is the longest one.
	    	sleepTime = SLEEP_TIME_MAX;
	    } catch (ConnectTimeoutException e) {
	    	success = false;
	    	sendErrorToListeners(1);
	    	logger.log(Level.INFO,"Failed to authorize due to connect timeout error",e);
	    	sleepTime = SLEEP_TIME_MAX;
	    } catch (IOException e) {
	    	success = false;
	    	sendErrorToListeners(4);
	    	logger.log(Level.INFO,"Failed to authorize due to IOError",e);
	    }
    	
    	if (!success) {
    		SystemHelper.sleep(sleepTime);
        	// Example: after a 1000 ms sleep the next failure waits 2000 ms; doubling 32000 gives
        	// 64000, which the cap trims to 50000.
        	sleepTime *= 2;
        	sleepTime = Math.min(sleepTime, SLEEP_TIME_MAX);
    	}
    }

	private void registerForGCM() {
    	// A custom sender id is stored whenever one is set; otherwise a built-in id is stored only
    	// when push is enabled.
    	String senderId = settings.getGameValuesProvider().getCustomGcmSenderID();
    	Context context = getBaseContext();
    	if (senderId != null && !senderId.equals("")) {
    		IoHelper.setProperty(context, "gcm_sender_id", senderId);
    	} else if (settings.getGameValuesProvider().isGcmEnabled()) {
    		senderId = "YOUR_GCM_SENDER_ID";
    		IoHelper.setProperty(context, "gcm_sender_id", senderId);
    	}
    	
    	// Registration is requested only when push is enabled and the device is not yet
    	// registered; a device without push support is logged and left unregistered.
    	if (settings.getGameValuesProvider().isGcmEnabled() && 
    			!PushRegistrar.isRegistered(context)) {
    		try {
    			PushRegistrar.checkDevice(context);
    		} catch (UnsupportedOperationException e) {
    			logger.log(Level.SEVERE, "This device don't support GCM or ADM. Register request wasn't be sended.", e);
    			return;
    		}
        	PushRegistrar.register(context, senderId); 
    	}
	}

	/**
	 * Settings carried in the start intent win and are also persisted for later starts. With no
	 * intent settings the persisted copy is loaded, and if loading fails the field keeps its
	 * previous value.
	 */
	private void loadSettings(Intent intent) {
		Settings settingsInIntent = null;
		if (intent != null) {
			settingsInIntent = (Settings) intent.getSerializableExtra("KEY_SETTINGS");
		}
        if (settingsInIntent == null) {

        		try {
            		settings = IoHelper.loadObject(getApplicationContext(),
            				SERVICE_SETTINGS);

        		} catch (FileNotFoundException e) {
        			logger.log(Level.SEVERE,
        					"Could not find service setting when the file should exist", e);
        		} catch (Exception e) {
        			logger.log(Level.SEVERE,
        					"Unexpected exception while loading service settings", e);
        		}
        } else {
        	// The stored copy is built from a SafeProvider wrapping the intent's provider, while
        	// the in-memory settings keep the provider from the intent.
        	SafeProvider safeSettingsProvider = new SafeProvider(settingsInIntent.getGameValuesProvider());
        	Settings safeSettings = new Settings(safeSettingsProvider);
        	IoHelper.saveObject(getApplicationContext(), SERVICE_SETTINGS, safeSettings);
        	settings = settingsInIntent;
        	logger.log(Level.FINE,"settings for intent " + safeSettingsProvider);
        }
    }
    
  	/**
  	 * Debug-mode logging: every root handler except one whose toString is "JSLOGGER" is removed,
  	 * all levels are enabled, and a FixedAndroidHandler is added that also writes to a file when
  	 * "log_enabled" is true.
  	 */
  	private void setNewHandlersToLogger() {
		Logger rootLogger = Logger.getLogger("");
		Handler[] handlers = rootLogger.getHandlers();
		for (Handler handler : handlers) {
			if (!handler.toString().equals("JSLOGGER")) {
				rootLogger.removeHandler(handler);
			}
		}
		rootLogger.setLevel(Level.ALL);
		Boolean useFileLog = false;
		try {
			useFileLog = testConfig.has("log_enabled") && testConfig.getBoolean("log_enabled");
		} catch (JSONException e) {
		}
		Handler logcatHandler = new FixedAndroidHandler(useFileLog);
		logcatHandler.setLevel(Level.ALL);
		rootLogger.addHandler(logcatHandler);
	}
  	
  	/**
  	 * Debug-mode cookie setup: removes the first XDEBUG_SESSION cookie from the store and from the
  	 * WebView cookie jar for the host, then adds the cookies listed under the test config's
  	 * "cookie" key.
  	 */
  	private void loadTestCookies() {
  		if (getHost() == null) {
  			return;
  		}
  		
  		for(Cookie cook : cookieStore.getCookies()) {
  			if (cook.getName().equals("XDEBUG_SESSION")) {
  				cookieStore.removeCookie(cook);
  				CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
  				CookieManager cookieManager = CookieManager.getInstance();
  				String allCookies = cookieManager.getCookie(getHost().getHost());
  		  		if (!TextUtils.isEmpty(allCookies)) {
  		  			String[] cookies = Pattern.compile(";").split(allCookies);
  		  			// The host's cookie string is split on ";" and session cookies are cleared;
  		  			// then every piece except XDEBUG_SESSION is set back for the host before
  		  			// syncing.
  		  			cookieManager.removeSessionCookie();
  		  			for (String cookie : cookies) {
  		  				if (!cookie.trim().startsWith("XDEBUG_SESSION")) {
  		  					cookieManager.setCookie(getHost().getHost(), cookie);
  		  				}
  		  			}
  		  			cookieSyncManager.sync();
  		  		}
  				
  				break;
  			}
  		}

  		if (testConfig.has(TESTIC_KEY_COOKIE)) {
  			try {
  				Object cookie = testConfig.get(TESTIC_KEY_COOKIE);
  				
  				// Accepts either an array of cookie objects or a single object; a JSONException
  				// stops processing and leaves any cookies already added in the store.
  				if (cookie instanceof JSONArray) {
  					JSONArray cookies = (JSONArray)cookie;
  					if (cookies.length() > 0) {
  						for(int i = 0; i < cookies.length(); ++i) {
  							Cookie c = parseCookie(((JSONObject)cookies.get(i)));
  							if (c != null) {
  								cookieStore.addCookie(c);
  							} 
  						}
  					}
  				} else if (cookie instanceof JSONObject){
  					Cookie c = parseCookie((JSONObject)cookie);
  					if (c != null) {
  						cookieStore.addCookie(c);
  					}
  				}
  			} catch (JSONException e) {
  				
  			}
  		}
  	}
  	
  	/**
  	 * Returns null unless both "name" and "value" are present; the cookie's domain is the current
  	 * host's name when a host is known.
  	 */
  	private Cookie parseCookie(JSONObject cookie) throws JSONException {
  		BasicClientCookie basicCookie = null;
  		if (cookie.has("name") && cookie.has("value")) {
			basicCookie = new BasicClientCookie(cookie.getString("name"), cookie.getString("value"));
			if (getHost() != null) {
				basicCookie.setDomain(getHost().getHost());
			}
		}
  		return basicCookie;
  	}

	/**
	 * Stops the current worker by clearing its flag and interrupting it, then gives the new worker
	 * fresh alive and active objects, so a restart also ends any pause. The old thread keeps its
	 * captured alive object, which stays false.
	 */
	private void restartService() {
		alive.set(false);
		thread.interrupt();
		alive = new Mutable<>(Boolean.valueOf(true));
		active = new Mutable<>(Boolean.valueOf(true));
		startImpl();
	}
	
	/**
	 * Looks for the test file in the external storage root when that is mounted, otherwise in the
	 * data directory; a read or parse error leaves an empty config.
	 */
	private void loadTestConfig() {
		File storageDir = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	storageDir = Environment.getExternalStorageDirectory();
	   } else {
	        storageDir = Environment.getDataDirectory();
	   }
       if (storageDir != null && storageDir.isDirectory()) {
    		File[] files =
    				storageDir.listFiles(new FilenameFilter() {
    					public boolean accept(File dir, String name) {
    						return name.equals(ICTEST_FILENAME);
    					}
    				});
    		if (files != null && files.length > 0) {
    			File file = files[0];
    			try {
					String content = FileUtils.readFileToString(file);
					testConfig = new JSONObject(content);
					return;
				} catch (IOException e) {
					logger.log(Level.SEVERE, "IoError occured while loading test file");
				} catch (JSONException e) {
					logger.log(Level.SEVERE, "Could not parse test file");
				}
    		}
       }
       testConfig = new JSONObject();
	}
	
	/**
	 * Uses the same lookup as loadTestConfig but does not read the file.
	 */
	private boolean isTestFileExist() {
		File storageDir = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	storageDir = Environment.getExternalStorageDirectory();
	   } else {
	        storageDir = Environment.getDataDirectory();
	   }
       if (storageDir != null && storageDir.isDirectory()) {
    		File[] files =
    				storageDir.listFiles(new FilenameFilter() {
    					public boolean accept(File dir, String name) {
    						return name.equals(ICTEST_FILENAME);
    					}
    				});
    		if (files != null && files.length > 0) {
    			return true;
    		}
       }
       return false;
	}
	
	/**
	 * A push-launch action is handled on its own. Any other start first retries pending push
	 * confirmations, turns on test mode only for a debuggable build with the test file present,
	 * and reloads settings. It then starts the worker, or restarts it if one already ran, but only
	 * when a host is known.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null && intent.getAction() != null && "com.elravo.fzmobile.c2dm.intent.LAUNCH".equals(intent.getAction())) {
			launchFromPush(intent);
		} else {
			sendPushConfirmations();
			// Both the file and the debuggable flag are required; a file whose "enabled" value is
			// not true is discarded.
			if (isTestFileExist() && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				loadTestConfig();
				if (testConfig.optBoolean(TESTIC_KEY_ENABLED)) {
					loadTestCookies();
					setNewHandlersToLogger();
					// In test mode the push token is marked as unregistered on the server, so
					// checkAndSendPendingPushTokens announces it again once the worker is
					// authorized.
					PushRegistrar.setRegisteredOnServer(getBaseContext(), false);
					logger.log(Level.SEVERE, "Warning! IC SDK works in debug mode.");
					Toast.makeText(this, "Warning! IC SDK works in debug mode. Server " + getHost(), Toast.LENGTH_LONG)
							.show();
				} else {
					testConfig = new JSONObject();
				}
			}
	
			loadSettings(intent);
	        try {
	        	PushRegistrar.checkManifest(getApplicationContext());
	        } catch (Exception e) {
	        	// Manifest problems are logged only when push is enabled.
	        	if (settings.getGameValuesProvider().isGcmEnabled()) {
	        		logger.log(Level.SEVERE, "AndroidManifest not properly configured for GCM", e);
	        	}
	        }
	        sleepTime = SLEEP_TIME_MIN;
	        if (getHost() != null && getHost().toString().length() > 0) {
	        	if (state == State.NOT_STARTED) {
	        		startImpl();
	        	} else {
	        		restartService();
	            }
	        }
	    }
		// START_NOT_STICKY: once killed, the system does not recreate the service unless start
		// requests are still pending.
		return START_NOT_STICKY;
    }
	
	/**
	 * Chooses what to open: another installed app with a launch intent, named by "package_name";
	 * else an http or https "url"; else this app. Internal keys are stripped from the extras and
	 * the rest are passed on.
	 */
	private void launchFromPush(Intent intent) {
		final String[] paramsWhichInvisibleToGameDeveloper = new String[] {"_PK", "url", "package_name"};
		Intent launchIntent;
		//first we checking is third party app was sent in push
		if (intent.hasExtra("package_name") && PackageHelper.isAppInstall(this, intent.getStringExtra("package_name"))
				&& getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("package_name")) != null) {
			launchIntent = getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("package_name"));
		//now we're checking is url was sent to push
		} else if (intent.hasExtra("url") && (intent.getStringExtra("url").startsWith("http://") || intent.getStringExtra("url").startsWith("https://"))) {
			launchIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(intent.getStringExtra("url")));
		    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 //next option is open app itself
		} else {
			launchIntent = getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		}
		//add flag to open separate activity
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		//clear extras internal for IC SDK
		List<String> internalParams = Arrays.asList(paramsWhichInvisibleToGameDeveloper);
		Bundle allExtras = intent.getExtras();
		for (String internalParam : internalParams) {
			if (allExtras.containsKey(internalParam)) {
				allExtras.remove(internalParam);
			}
		}
		if (!allExtras.isEmpty()) {
			//add other push extras to intent
			launchIntent.putExtras(allExtras);
		}
		startActivity(launchIntent);
		// The push id from "_PK" is appended to the pending list, so stored "a1" plus "b2" gives
		// "a1, b2", before a confirmation attempt; the service then stops itself.
		if (intent.hasExtra("_PK")) {
			String launchId = intent.getStringExtra("_PK");
			String idsString = IoHelper.getProperty(this, PUSHES_TO_CONFIRM_STORAGE_KEY, "");
			if (!idsString.equals("")) {
				idsString += ", ";
			}
			idsString += launchId;
			IoHelper.setProperty(this, PUSHES_TO_CONFIRM_STORAGE_KEY, idsString);
			sendPushConfirmations();
		}
		this.stopSelf();
	}

	/**
	 * Runs on its own thread: each stored id is sent as a GET to the click callback URI with the
	 * id appended. A response of 200, 404 or 400 removes the id, while other codes and I/O errors
	 * keep it for the next attempt.
	 */
	private void sendPushConfirmations() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String idsString = IoHelper.getProperty(FzService.this, PUSHES_TO_CONFIRM_STORAGE_KEY, "");
				// An empty stored value splits into one empty string, which the loop skips.
				String[] idsInArray = idsString.split(", "); 
				ArrayList<String> idList = new ArrayList<String>(Arrays.asList(idsInArray));
				HttpManager httpManager = HttpManager.getInstance();
				HttpRequestConfig httpConfig = new HttpRequestConfig();
				String pushClientToken = IoHelper.getProperty(FzService.this, PUSHES_CLIENT_TOKEN, null);
				if (pushClientToken != null && pushClientToken.length() > 0) {
					httpConfig.addHeader(new HttpRequestHeader("Authorization", "token=" + pushClientToken));
				}
				for (int i = 0; i < idList.size(); i++) {
					String pushId = idList.get(i);
					if("".equals(pushId)) {
						continue;
					}
					String uri = Constants.GCM_CLICK_CALLBACK_URI.toString() + pushId;
					try {
						HttpResponseData responseData = httpManager.executeHttpGet(uri, null, httpConfig);
						if (responseData.returnCode == HttpStatus.SC_OK || responseData.returnCode == HttpStatus.SC_NOT_FOUND || responseData.returnCode == HttpStatus.SC_BAD_REQUEST) {
							// The index steps back after a removal so that the element shifted
							// into this slot is not skipped.
							idList.remove(i--);
						}
					} catch (IOException e) {
						logger.log(
								Level.INFO,
								MessageFormat
										.format("Open push confirmation io error {0} for push id {1}",
												e.getMessage(), pushId));
					}
				}
				// The remaining list is written back with its brackets stripped: [b2, c3] becomes
				// "b2, c3", and an empty list becomes "".
				String out = idList.toString();
				out = out.substring(1, out.length() - 1);
				IoHelper.setProperty(FzService.this, PUSHES_TO_CONFIRM_STORAGE_KEY, out);
			}
		}).start();
	}

	/**
	 * Sets the state to NOT_AUTHORIZED, re-arms the current alive and active objects and starts a
	 * new worker that executes run.
	 */
	private void startImpl() {
		state = State.NOT_AUTHORIZED;
		alive.set(true);
		active.set(true);
    	thread = new Thread(this);
    	thread.start();
        logger.log(Level.INFO,"Service started");
	}
	
	/**
	 * The cookie store is created once per service instance and shared with HttpManager before any
	 * worker starts; the receiver registered here is what wakes networkLocker.
	 */
	@Override
    public void onCreate() {
        super.onCreate();
        Context context = getBaseContext();
        cookieStore = new PersistantCookieStore(context);
        HttpManager.getInstance().setCookieStore(cookieStore);
        
        IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(NETWORK_STATE_CHANGE_ACTION);
		registerReceiver(mNetworkAvailableReceiver, intentToReceiveFilter);
        receiversRegistered = true;        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
    }
    
    /**
     * Stops the worker only if one was started, then unregisters the receiver at most once.
     */
    public void destroy() {
        if (state != State.NOT_STARTED) {
            alive.set(false);
            thread.interrupt();
            state = State.NOT_STARTED;
            logger.log(Level.INFO,"Service finished");
        }
        if (receiversRegistered) {
        	unregisterReceiver(mNetworkAvailableReceiver);
        	receiversRegistered = false;
        }
    }
}
