/*
 * Queues local notifications in memory, schedules them as alarms and saves them to
 * notifications.bin. Callers add entries with AddNotification, which stores absolute fire times,
 * then call FlushNotifications. That call cancels the alarms from the previous flush, registers
 * one broadcast PendingIntent per entry with AlarmManager, and writes the queue out. Both lists
 * are static and shared by every caller. LoadNotifications, run by OnRebooted, rebuilds the queue
 * from the file but schedules nothing itself, and OnReceive turns an intent carrying notif_text
 * into a status-bar notification.
 */
package com.elravo.cloudraiders;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class StatusBarNotifications {
	/**
	 * Written as single characters at the head of notifications.bin; LoadNotifications gives up
	 * when either value read back differs.
	 */
	public static int MAGIC = 123;
	public static int VERSION = 1;
	public static String TAG = "notifbuf";
	
	/**
	 * Works on a clone so that sorting by ascending mTime leaves the live queue's order alone.
	 * Each line shows the time until firing via FormatTime, negative for entries already due, and
	 * the dialog is posted to the UI thread after a five second wait.
	 */
	public static void DebugAlert() {
		List<StatusNotif> aList = (List<StatusNotif>) mCurrentNotifs.clone();
		Collections.sort(aList, new Comparator<StatusNotif>(){
            @Override
          public int compare(StatusNotif a, StatusNotif b){
        	  return a.mTime < b.mTime ? -1 : a.mTime > b.mTime ? 1 : 0;
        }});
		
		String aAlertString = "";
		
		for(StatusNotif aNotif : aList) {
			aAlertString += FormatTime((aNotif.mTime - System.currentTimeMillis()) / 1000);
			aAlertString += " - ";
			aAlertString += aNotif.mText;
			aAlertString += "\n\n";
		}
		
		IntLog.d(TAG, aAlertString);
		
		final String aShow = aAlertString;
		
	    (new Thread(
	    		new Runnable() {
				    public void run() {
						try {
							IntLog.d(TAG, "Waiting 5 seconds");
						    Thread.sleep(5000);
						    IntLog.d(TAG, "Showing notif");
						    SDLActivity.mSingleton.runOnUiThread(new Runnable()
						    {
						        @Override
						        public void run() 
						        {
						            IntLog.d(TAG, "Showing notif right thread");
						        	AlertDialog aDialog = new AlertDialog.Builder(SDLActivity.mSingleton.getApplicationContext())
						          	.setTitle("Notifications")
						           	.setMessage(aShow).create();
						          aDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						          aDialog.show();
						          IntLog.d(TAG, "Showed");
						        }
						    });
						} catch(Exception e) {
						}
				    }
				}
			)
	    	
	    ).start();;
	}

	/**
	 * Takes seconds and builds days, hours and minutes, dropping leftover seconds; days appear
	 * only above 86400 and hours only above 3600. Example: 90061 gives 1 day, 90061 % 86400 = 3661
	 * gives 1 hour, and 90061 % 3600 = 61 gives 1 minute, so "1d 1h 1m".
	 */
	public static String FormatTime(long theTime) {
		String aRes = "";
		
		if(theTime > 86400) {
			aRes += (theTime / 86400)+"d ";
		}
		
		if(theTime > 3600) {
			aRes += (theTime % 86400 / 3600)+"h ";
		}
		
		return aRes+(theTime % 3600 / 60)+"m";
	}
	
	/**
	 * Cancels each alarm both in AlarmManager and as a PendingIntent, ignoring failures so one bad
	 * entry doesn't stop the rest; the notification queue itself is kept.
	 */
	public static void ClearAlarmManager(Context theContext) {
    	AlarmManager aManager = GetManager(theContext);

		for(PendingIntent aIntent : mCurrentAlarms) {
			try {
		        aManager.cancel(aIntent); 
		        aIntent.cancel();
			} catch(Exception e) {
			}
		}
		
		mCurrentAlarms.clear();
        IntLog.d(TAG, "Cleared alarms");
	}
	
	/**
	 * Empties the queue too, but notifications.bin stays as it is until the next save.
	 */
	public static void ClearNotifications(Context theContext) {
        ClearAlarmManager(theContext);

        mCurrentNotifs.clear();
        IntLog.d(TAG, "Cleared notifs");
	}
	
	/**
	 * Intents registered by the latest flush, kept so the next flush or clear can cancel them.
	 */
	public static List<PendingIntent> mCurrentAlarms = new LinkedList<PendingIntent>();
	public static LinkedList<StatusNotif> mCurrentNotifs = new LinkedList<StatusNotif>();
	
	/**
	 * Call after AddNotification; entries added after a flush are neither scheduled nor saved
	 * until the next flush.
	 */
	public static void FlushNotifications(Context theContext) {
		if(mCurrentAlarms.size() > 0)
			ClearAlarmManager(theContext);
        
        IntLog.d(TAG, "Flushing notifs: "+mCurrentNotifs.size());
        
        AlarmManager aManager = GetManager(theContext);
        
        // With setting sas_fix_notifs at 1, its default here, the code is raised before each use,
        // so entries get 102, 103 and so on. At 0 all entries share 101, and since extras don't
        // tell PendingIntents apart, FLAG_CANCEL_CURRENT cancels the one made for the previous
        // entry.
        int aRequest = 101;
        
        for(StatusNotif aNotif : mCurrentNotifs) {
        	Intent i = new Intent(theContext, BillingReceiver.class);
        	        	
        	if(SDLMain.GetSetting_Int("sas_fix_notifs", "", 1) == 1)
        		aRequest++;
        	
            i.setAction("com.elravo.cloudraiders.SEND_NOTIFICATION");
              
			// OnReceive reads only notif_text; the other extras travel with the broadcast.
			i.putExtra("notif", true);
            i.putExtra("notif_text", aNotif.mText);
            i.putExtra("notif_type", aNotif.mType);
            i.putExtra("notif_sound", aNotif.mSound);
        
            PendingIntent pi = PendingIntent.getBroadcast(theContext, aRequest, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            
            
            
            long aTimeMillis = aNotif.mTime;
        
            // mRepeat 0 fires once, 1 daily, 2 weekly, 3 every 365 days;
            // any other value is not scheduled but is still saved.
            if(aNotif.mRepeat == 0)
            	aManager.set(AlarmManager.RTC_WAKEUP, aNotif.mTime, pi);
            
            if(aNotif.mRepeat == 1)
            	aManager.setRepeating(AlarmManager.RTC_WAKEUP, aTimeMillis, AlarmManager.INTERVAL_DAY, pi);
            
            if(aNotif.mRepeat == 2)
            	aManager.setRepeating(AlarmManager.RTC_WAKEUP, aTimeMillis, AlarmManager.INTERVAL_DAY * 7, pi);

            if(aNotif.mRepeat == 3)
            	aManager.setRepeating(AlarmManager.RTC_WAKEUP, aTimeMillis, AlarmManager.INTERVAL_DAY * 365, pi);
            
            IntLog.d(TAG, "Added exact notif at: "+aNotif.mRepeat+" / "+
            aNotif.mTime + " / "+System.currentTimeMillis()+" / "+(aNotif.mTime - System.currentTimeMillis()));
            
            // Recorded even when mRepeat matched no branch, so every intent made here can be
            // cancelled later.
            mCurrentAlarms.add(pi);
        }
        
        // Saves the whole queue through SDLActivity.mSingleton rather than theContext, so that
        // instance must exist when flushing.
        SaveNotifications(SDLActivity.mSingleton);
	}
	
    public static AlarmManager GetManager(Context theContext) {
    	return (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);
    }
    
	/**
	 * Does nothing when setting local_notif is 0. Otherwise it titles the notification with the
	 * app label and lets a tap launch SDLActivity.
	 */
	public static void OnReceive(Context theContext, Intent theData) {
		if(SDLMain.GetSetting_Int("local_notif", "", 1) == 0) {
			IntLog.d(TAG, "Ignoring notif - notifications disabled");
			return;
		}
		
		CharSequence contentTitle = theContext.getApplicationInfo().loadLabel(theContext.getPackageManager()).toString();
        String contentText = theData.getStringExtra("notif_text");
        IntLog.d(TAG, "Showing text: "+System.currentTimeMillis()+" / "+contentText);
        
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClass(theContext.getApplicationContext(), SDLActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(theContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationManager mNotificationManager = (NotificationManager) theContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        int small_icon = R.drawable.notif_icon;

        Notification.Builder mBuilder = new Notification.Builder(theContext)
        	    .setSmallIcon(small_icon)
        	    .setContentText(contentText);
        
        mBuilder.setContentTitle(contentTitle);
        
        // Vibrate only when the vibration permission is known to the package manager
        try {
        	theContext.getPackageManager().getPermissionInfo(android.Manifest.permission.VIBRATE, PackageManager.GET_PERMISSIONS);
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }catch(Exception e){
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        
        // A fixed id, so a new notification replaces one from this code still on screen rather
        // than stacking.
        int messageHash = "local".hashCode();
        
        // Notification.Builder.build() arrives with Jelly Bean; older systems use
        // getNotification().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            mNotificationManager.notify(messageHash, mBuilder.getNotification());
        else
        	mNotificationManager.notify(messageHash, mBuilder.build());
 
	}
	
	/**
	 * theTime is seconds from now, and 1000L keeps the product in long so large int values don't
	 * overflow. A time already past drops a one-shot entry and moves a repeating one forward by
	 * its interval.
	 */
	public static void AddNotification(String theText, int theType, int theTime, int theRepeat, int theSound) {
        StatusNotif aNotif = new StatusNotif();
        aNotif.mText = theText;
        aNotif.mType = theType;
        aNotif.mTime = System.currentTimeMillis() + theTime * 1000L;
        aNotif.mRepeat = theRepeat;
        aNotif.mSound = theSound;
        
        if(aNotif.mTime < System.currentTimeMillis()) {
        	
        	IntLog.d(TAG, "Correcting time for notif");
        	
        	if(aNotif.mRepeat == 0) {
        		IntLog.d(TAG, "Ignoring");
        		return;
        	}
        	
    		long aTimeRepeat = 0;
    	
        	if(aNotif.mRepeat == 1)
            	aTimeRepeat = AlarmManager.INTERVAL_DAY;
            
            if(aNotif.mRepeat == 2)
            	aTimeRepeat = AlarmManager.INTERVAL_DAY * 7;

            if(aNotif.mRepeat == 3)
            	aTimeRepeat = AlarmManager.INTERVAL_DAY * 365;
            
            // At most 100 steps. A daily entry 2.5 days late takes three steps and lands half a
            // day ahead, while a repeat code outside 1 to 3 leaves the step at 0 and is dropped
            // after 100 tries.
            int aMax = 0;
            
            while(true) {
            	if(aNotif.mTime >= System.currentTimeMillis()) {
                    IntLog.d(TAG, "Corrected!");
            		break;
            	}
            	
                aNotif.mTime += aTimeRepeat;
            			
            	aMax++;
            	if(aMax >= 100) {
            		IntLog.d(TAG, "Ignoring - too far");
            		return;
            	}
            }
        	
        }
        
        // Duplicates are not checked, and nothing is scheduled until FlushNotifications runs.
        mCurrentNotifs.add(aNotif);
        IntLog.d(TAG, "Add notif: "+(aNotif.mTime - System.currentTimeMillis())+" / "+theType+" / "+theRepeat+" / "+theSound+" / "+theText);
    }

	/**
	 * Rebuilds the queue only; alarms return only when FlushNotifications is called.
	 */
	public static void OnRebooted(Context theContext) {
		IntLog.d(TAG, "Boot completed, loading notifs");
		LoadNotifications(theContext);
	}

	/**
	 * Layout: three single-character header values (MAGIC, VERSION, entry count), then five lines
	 * per entry: text, type, repeat, sound, and time in epoch milliseconds. Text must not hold
	 * line breaks, since the reader takes one line per field. Each save replaces the file, and
	 * errors are only logged.
	 */
	public static void SaveNotifications(Context theContext) {
        IntLog.d(TAG, "Saving notifs");

    	try {
			BufferedWriter aWriter = new BufferedWriter(
				new OutputStreamWriter(theContext.openFileOutput("notifications.bin", Context.MODE_PRIVATE), Charset.forName("UTF-8").newEncoder()));
 
			aWriter.write(MAGIC);
			aWriter.write(VERSION);
			aWriter.write(mCurrentNotifs.size());
    	        
			int aSavedCount = 0;
      	
			for(StatusNotif aNotif : mCurrentNotifs) {
				aWriter.write(aNotif.mText);
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mType));
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mRepeat));
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mSound));
				aWriter.newLine();              
				aWriter.write(Long.toString(aNotif.mTime));
				aWriter.newLine();
				aSavedCount++;
			}

			IntLog.d(TAG, "Saved notifs: "+aSavedCount);
			aWriter.close();
		} catch (Exception ex) {   
			IntLog.d(TAG, "Can't save notification queue: "+ex.toString());
     }
    }
	
	/**
	 * Clears the queue and cancels alarms first, so a missing or rejected file leaves both lists
	 * empty.
	 */
	public static void LoadNotifications(Context theContext) {
        IntLog.d(TAG, "Loading notifs");
        
        ClearNotifications(theContext);

     	try {
 			FileInputStream aFile = theContext.openFileInput("notifications.bin");
           
 			if(aFile == null) {
 				IntLog.d(TAG, "Can't read notifications - can't open file");
 				return;
 			}

 			BufferedReader aReader = new BufferedReader(
 				new InputStreamReader(aFile, Charset.forName("UTF-8").newDecoder()));

 			if(aReader.read() != MAGIC) {
 				IntLog.d(TAG, "Can't read notification queue - wrong magic");
 				aReader.close();
 				return;
 			}
        
 			if(aReader.read() != VERSION) {
 				IntLog.d(TAG, "Can't read notification queue - wrong version");
 				return;
 			}
        
 			final int aCount = aReader.read();
            IntLog.d(TAG, "Reading queue with "+aCount+" entities");
                
 			// Each entry goes back through AddNotification, so one-shot entries now past are
 			// dropped and repeating ones are advanced. A daily entry saved 90 s ago gets -90 and
 			// moves a day forward.
 			for(int i = 0; i<aCount; i++) {
 				String aText = aReader.readLine();
 				int aType = Integer.parseInt(aReader.readLine());
 				int aRepeat = Integer.parseInt(aReader.readLine());
 				int aSound = Integer.parseInt(aReader.readLine());
 				long aTime = Long.parseLong(aReader.readLine());
				
 				// Stored times are in milliseconds, AddNotification expects seconds from now
 				AddNotification(aText, aType, (int)((aTime - System.currentTimeMillis()) / 1000), aRepeat, aSound);
 			}
        
 			IntLog.d(TAG, "Readed queue with "+mCurrentNotifs.size()+" entities");
        
			aReader.close();
 		} catch (Exception ex) {   
 			// A missing file, a bad number or a file cut short ends here, keeping the entries
 			// added before the failure.
 			IntLog.d(TAG, "Can't load notifs");
 		}
 	}
}
