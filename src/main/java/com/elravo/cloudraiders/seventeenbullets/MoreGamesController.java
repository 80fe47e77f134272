/*
 * Fetches a list of promoted apps from a server, checks each one against the packages installed on
 * the device, and exposes the result as a list adapter whose rows show an icon, a caption, a
 * description and an install, play or update button. updateMoreGames first records the installed
 * non-system packages in mInstalledPackages, then posts the request. The response goes through
 * handleMoreGames, which rebuilds mPackageList, refreshes the adapter and starts an IconDownloader
 * that fills imageSoftCache one icon at a time. The adapter, the downloader and onPackageChanged
 * all read or change mPackageList and the shared maps. The weakly held delegate hears of success,
 * failure or a launched game.
 */
package com.elravo.cloudraiders.seventeenbullets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elravo.cloudraiders.IntLog;
import com.elravo.cloudraiders.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MoreGamesController {
	/**
	 * Name of the SharedPreferences file that updateMoreGames reads for the stored device id.
	 */
	public static final String PREFERENCES = "OfferWallPrefrences";
	/**
	 * When this key is present and holds a string, its value is sent as the offerUdid parameter.
	 */
	public static final String EMU_DEVICE_ID = "emuDevID";
	/**
	 * Endpoint for the POST in updateMoreGames; it is not final, so it can be reassigned before a
	 * request.
	 */
	public static String MG_URL = "https://offer.17bullets.com/ourgames.php";
    /**
     * onSuccess or onFailure follows each updateMoreGames response through onGotMoreGames;
     * OnGameCalled follows each tap on a row button.
     */
    public static interface MoreGamesDelegate
    {
        void onSuccess();
        void onFailure();
    	void OnGameCalled();
    }
 
	/**
	 * Weak, so the controller does not keep the delegate alive; null when no delegate is set.
	 */
	WeakReference<MoreGamesDelegate> mDelegate;

	/**
	 * Holds the data for one row, and is also reused for installed-package records, where name and
	 * desc are empty and the build is the installed versionCode.
	 */
	private class AppInfo {
		public static final int APPSTATUS_NOT_INSTALLED = 0;
		public static final int APPSTATUS_INSTALLED = 1;
		public static final int APPSTATUS_NEEDS_UPDATE = 2;

		String mPackageName;
		String mName;
		String mDesc;
		String mAppUrl;
		String mIconUrl;
		int mAppStatus;
		Intent mLaunchIntent;
		/**
		 * For list rows this is the server's latestBuild, and for installed records the device
		 * versionCode; packageStatus compares the two.
		 */
		int mBuild;

		public AppInfo(String packageName, String name, String desc,
				Intent launchIntent, int appStatus, int build) {
			mPackageName = packageName;
			mName = name;
			mDesc = desc;
			mLaunchIntent = launchIntent;
			mAppStatus = appStatus;
			mBuild = build;
		}

		public String getName() {
			return mName;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public String getDesc() {
			return mDesc;
		}

		public int getAppStatus() {
			return mAppStatus;
		}

		public void setAppStatus(int status) {
			mAppStatus = status;
		}

		public int getBuild() {
			return mBuild;
		}

		public Intent getLaunchIntent() {
			return mLaunchIntent;
		}

		public void setLaunchIntent(Intent intent) {
			mLaunchIntent = intent;
		}

		public Intent getMarketIntent() {
			String s = mAppUrl == null ? "market://details?id=" + mPackageName
					: mAppUrl;
			return new Intent(Intent.ACTION_VIEW, Uri.parse(s));
		}
		
		public String getAppUrl() {
			return mAppUrl;
		}

		public void setAppUrl(String appUrl) {
			this.mAppUrl = appUrl;
		}

		public String getIconUrl() {
			return mIconUrl;
		}

		public void setIconUrl(String iconUrl) {
			this.mIconUrl = iconUrl;
		}
	}

	/**
	 * Rows in server order; handleMoreGames clears and refills the list on each response.
	 */
	private ArrayList<AppInfo> mPackageList = new ArrayList<AppInfo>();

	/**
	 * Keyed by package name; listInstalledPackages and onPackageChanged add entries, and
	 * addInstalledPackageInfo removes one when its package is not found.
	 */
	private HashMap<String, AppInfo> mInstalledPackages = new HashMap<String, AppInfo>();

	/**
	 * Icon bitmaps keyed by package name, held softly so memory pressure can reclaim them; getView
	 * drops any entry whose bitmap was cleared.
	 */
	final HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();

	private final Activity mActivity;

	private ListViewAdapter mAdapter;


	/**
	 * Creates the shared RequestManager if none exists yet, because updateMoreGames and the icon
	 * downloader both call RequestManager.instance().
	 */
	public MoreGamesController(Activity activity) {
		mActivity = activity;
		if (RequestManager.instance() == null)
			new RequestManager(activity);
		mAdapter = new ListViewAdapter(mActivity);
	}
	
	public void setDelegate( MoreGamesDelegate delegate )
	{
		if ( delegate != null )
			mDelegate = new WeakReference<MoreGamesDelegate>(delegate);
		else
			mDelegate = null;
	}

	/**
	 * Stores or refreshes one package's versionCode and launch intent; a missing package has its
	 * entry removed, so it counts as not installed again.
	 */
	protected void addInstalledPackageInfo(String packageName) {
		PackageManager pm = mActivity.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
			AppInfo info = new AppInfo(packageName, "", "",
					pm.getLaunchIntentForPackage(packageName),
					AppInfo.APPSTATUS_INSTALLED, pInfo.versionCode);
			mInstalledPackages.put(packageName, info);
		} catch (PackageManager.NameNotFoundException e) {
			mInstalledPackages.remove(packageName);
		}
	}
	
	
	protected void listInstalledPackages() {
		List<ApplicationInfo> packages = mActivity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		Iterator<ApplicationInfo> it = packages.iterator();
		
		while (it.hasNext()) {
			ApplicationInfo packageInfo = it.next();
			String packageName = packageInfo.packageName;
			// Excludes system apps and updated system apps, so only user-installed packages are
			// recorded.
			if ((packageInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0 ) addInstalledPackageInfo(packageName);
		}
	}

	/**
	 * Example: installed versionCode 5 with latestBuild 7 gives NEEDS_UPDATE; latestBuild 5 or 4
	 * gives INSTALLED; a package with no entry gives NOT_INSTALLED.
	 */
	protected int packageStatus(String packageName, int build) {

		int result = AppInfo.APPSTATUS_NOT_INSTALLED;

		AppInfo info = mInstalledPackages.get(packageName);

		if (info != null) {
			result = AppInfo.APPSTATUS_INSTALLED;
			if (build > info.getBuild()) {
				result = AppInfo.APPSTATUS_NEEDS_UPDATE;
			}
		}

		return result;
	}

	/**
	 * Returns null when the package has no entry, and also when its recorded launch intent is
	 * null.
	 */
	protected Intent packageIntent(String packageName) {
		AppInfo info = mInstalledPackages.get(packageName);

		if (info != null) {
			return info.getLaunchIntent();
		}

		return null;
	}

	/**
	 * Each entry needs package, name, iconUrl and an Integer latestBuild; desc and appUrl are
	 * optional. A bad entry is skipped, and the result is true only if at least one entry was
	 * kept, so empty input gives false.
	 */
	public boolean handleMoreGames(ArrayList<HashMap<String, Object>> data) {
		ArrayList<String> icons = new ArrayList<String>();
		mPackageList.clear();

		for (HashMap<String, Object> all : data) {
			try {
				String packageName = (String) all.get("package");
				String name = (String) all.get("name");
				String desc = null;
				

				if (all.containsKey("desc"))
					desc = (String) all.get("desc");
				
				String appUrl = null;
				if (all.containsKey("appUrl"))
					appUrl = (String) all.get("appUrl");
				
				// Unboxing a missing value throws NullPointerException and a non-Integer throws
				// ClassCastException; both are caught below, and the entry is dropped before
				// anything is added.
				int latestBuild = (Integer) all.get("latestBuild");
				String iconUrl = (String) all.get("iconUrl");
				int status = packageStatus(packageName, latestBuild);
				Intent intent = status != AppInfo.APPSTATUS_NOT_INSTALLED ? packageIntent(packageName)
						: null;
				AppInfo info = new AppInfo(packageName, name, desc, intent,
						status, latestBuild);
				info.setIconUrl(iconUrl);
				info.setAppUrl(appUrl);
				mPackageList.add(info);
				// icons is filled in the same iteration as mPackageList, so index i refers to the
				// same app in both lists; downloadIcons depends on this.
				icons.add(iconUrl);
			} catch (ClassCastException | NullPointerException e) {

			}

		}

		mAdapter.notifyDataSetChanged();

		// Cancels the previous downloader so its pending callbacks stop and do not mix with the
		// new list.
		if (mDownloader != null)
			mDownloader.cancel();

		mDownloader = new IconDownloader();
		mDownloader.go(icons);

		return mPackageList.size() > 0;

	}

	/**
	 * Fetches icons one after another: each request's callback calls downloadIcons again, so one
	 * downloader has at most one request in flight.
	 */
	public class IconDownloader {
		private ArrayList<String> mIconsToDownload = new ArrayList<String>();
		/**
		 * Volatile so that a cancel set on one thread is seen by request callbacks and by
		 * getCancelFlag.
		 */
		private volatile boolean mCancelFlag;
		private int mCurrentIconIndex;

		public void go(ArrayList<String> list) {
			mIconsToDownload = list;
			mCancelFlag = false;
			mCurrentIconIndex = 0;
			downloadIcons();
		}

		/**
		 * Falls back to the noicon drawable when the data is null or cannot be decoded, so a
		 * failed package still gets a cache entry and the loop moves past it.
		 */
		protected void onGotIcon(byte[] data, String packageName) {
			if (packageName == null)
				return;

			Bitmap bitmap = null;
			if (data != null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(
							mActivity.getResources(), R.drawable.noicon);
				}
			} else {
				bitmap = BitmapFactory.decodeResource(mActivity.getResources(),
						R.drawable.noicon);
			}

			if (bitmap != null) {
				imageSoftCache.put(packageName,
						new SoftReference<Bitmap>(bitmap));
				mAdapter.notifyDataSetChanged();
			}

		}

		public void cancel() {
			mCancelFlag = true;
		}

		/**
		 * Skips rows that already have a cache entry and requests the first one that is missing.
		 * Example: with icons cached for rows 0 and 1 of three, it requests row 2's icon and the
		 * index becomes 3; the next call finds nothing left and stops.
		 */
		public void downloadIcons() {
			if (mCancelFlag)
				return;

			String packageName = null;

			while (mCurrentIconIndex < mIconsToDownload.size()) {
				packageName = mPackageList.get(mCurrentIconIndex)
						.getPackageName();
				if (imageSoftCache.get(packageName) == null) {
					break;
				}
				mCurrentIconIndex++;
			}

			if (mCurrentIconIndex < mIconsToDownload.size()) {
				// The index is advanced before the request so the callback's next call resumes
				// after this row; the minus one below recovers the current row.
				mCurrentIconIndex++;
				final String fPackageName = packageName;
				RequestManager.instance().sendGetRequest(
						mIconsToDownload.get(mCurrentIconIndex - 1), "", 15000,
						RequestManager.THREAD_OPTION_ASYNC_TASK, new RequestManager.RequestListener() {
							@Override
							public void onSuccess(int rand, byte[] data) {
								// Ignores results for a cancelled downloader so they neither fill
								// the cache nor start more requests.
								if (mCancelFlag)
									return;
								onGotIcon(data, fPackageName);
								downloadIcons();
							}

							@Override
							public void onFailure() {
								if (mCancelFlag)
									return;
								onGotIcon(null, fPackageName);
								downloadIcons();
							}

							@Override
							public void onDataReceived(ByteArrayOutputStream bos) {

							}

							@Override
							public boolean getCancelFlag() {
								return mCancelFlag;
							}
						});
			}
		}
	}

	/**
	 * Rows map to mPackageList by position; getItem and getItemId return fixed placeholders.
	 */
	public class ListViewAdapter extends BaseAdapter {
		private Context mContext;

		public ListViewAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return mPackageList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public void clearImageCache() {
			imageSoftCache.clear();
		}

		/**
		 * Sets every field and visibility on each call, because a recycled view would otherwise
		 * keep values from another row.
		 */
		public View getView(int position, View vChild, ViewGroup parent) {

			if (vChild == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vChild = inflater.inflate(R.layout.moregames_cell, parent,
						false);
			}

			TextView captionText = (TextView) vChild
					.findViewById(R.id.package_caption);
			TextView descText = (TextView) vChild
					.findViewById(R.id.package_desc);

			ImageView image = (ImageView) vChild.findViewById(R.id.image);

			AppInfo info = mPackageList.get(position);

			captionText.setText(info.getName());
			
			String desc = info.getDesc();
			if ( (desc == null) || (desc.length() == 0) ) {
				descText.setVisibility(View.GONE);
			} else {
				descText.setVisibility(View.VISIBLE);
				descText.setText(info.getDesc());
			}

			Button button = (Button) vChild.findViewById(R.id.button_action);
			int resId = 0;
			// A status outside the three cases leaves resId at 0, which clears the button
			// background.
			switch (info.getAppStatus()) {
			case AppInfo.APPSTATUS_NOT_INSTALLED:
				resId = R.drawable.install;
				break;
			case AppInfo.APPSTATUS_INSTALLED:
				resId = R.drawable.play;
				break;
			case AppInfo.APPSTATUS_NEEDS_UPDATE:
				resId = R.drawable.update;
				break;
			}
				

			button.setBackgroundResource(resId);

			final int fPosition = position;

			// The listener looks the row up by position when clicked, so it sees any status that
			// changed after the view was bound.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AppInfo info = mPackageList.get(fPosition);
					try {
						// Launches the app only when it is INSTALLED and has a launch intent;
						// NEEDS_UPDATE, NOT_INSTALLED and a null intent all open the store page.
						Intent intent = info.getAppStatus() == AppInfo.APPSTATUS_INSTALLED && info.getLaunchIntent() != null ? info
								.getLaunchIntent() : info.getMarketIntent();
						mActivity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// When no activity can handle the intent, the package is checked again so
						// its row matches what is on the device.
						onPackageChanged(info.getPackageName());
					}
					
					try {
						if (mDelegate != null) {
				            MoreGamesDelegate delegate = mDelegate.get();
				            if (delegate != null) {
				                delegate.OnGameCalled();
				            }
						}
					} catch (Exception e) {
						
					}
				}
			});

			// Removing an entry whose bitmap was cleared lets a later downloadIcons pass fetch
			// that icon again.
			SoftReference<Bitmap> imageSoftRef = imageSoftCache.get(info
					.getPackageName());
			if (imageSoftRef != null) {
				Bitmap image_loc = imageSoftRef.get();
				if (image_loc != null) {
					image.setImageBitmap(image_loc);
					image.setVisibility(View.VISIBLE);
				} else {
					imageSoftCache.remove(info.getPackageName());
					image.setVisibility(View.INVISIBLE);
				}
			} else {
				image.setVisibility(View.INVISIBLE);
			}

			return vChild;
		}
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Reads the install state of one package again, then updates the first matching row and
	 * refreshes the list; a package that has no row only changes mInstalledPackages.
	 */
	public void onPackageChanged(String packageName) {
		addInstalledPackageInfo(packageName);

		Iterator<AppInfo> it = mPackageList.iterator();
		while (it.hasNext()) {
			AppInfo info = it.next();
			if (!info.getPackageName().equals(packageName))
				continue;

			int newState = packageStatus(packageName, info.getBuild());
			info.setAppStatus(newState);
			Intent intent = newState != AppInfo.APPSTATUS_NOT_INSTALLED ? packageIntent(packageName)
					: null;
			info.setLaunchIntent(intent);
			mAdapter.notifyDataSetChanged();
			break;
		}
		
	}

	private IconDownloader mDownloader;

    /**
     * Does nothing when no delegate is set or the delegate has been garbage-collected.
     */
    protected void onGotMoreGames( boolean success )
    {
        if (mDelegate != null)
        {
            MoreGamesDelegate delegate = mDelegate.get();
            if ( delegate != null )
                if ( success )
                {
                    delegate.onSuccess();
                } else
                {
                    delegate.onFailure();
                }
        }
    }
	
	/**
	 * Returns this app's versionCode, or -1 if the lookup throws.
	 */
	protected int getCurrentBuild() {

		int versionNumber = -1;

		try {
			PackageManager manager = this.mActivity.getPackageManager();
			PackageInfo pinfo = manager.getPackageInfo(
					this.mActivity.getPackageName(), 0);
			versionNumber = pinfo.versionCode;
		} catch (Exception e) {
			// do nothing
		}
		return versionNumber;
	}
	
	/**
	 * Builds a form body such as mg&platform=android&proj=<package>&vercode=<build>, adding
	 * &offerUdid=<id> when an id is stored.
	 */
	public void updateMoreGames() {

		listInstalledPackages();
		
		String urlString = "mg&platform=android&proj="
				+ mActivity.getPackageName() + "&vercode="
				+ String.valueOf(getCurrentBuild());

		SharedPreferences settings = this.mActivity.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (settings.contains(EMU_DEVICE_ID)) {
			String offerUdid = null;
			try {
				// Throws ClassCastException if the stored value is not a string; offerUdid then
				// stays null and the parameter is left out.
				offerUdid = settings.getString(EMU_DEVICE_ID, "");
			} catch (ClassCastException e) {

			}
			if (offerUdid != null) {
				urlString = urlString + "&offerUdid=" + offerUdid;
			}
		}

		RequestManager.instance().sendPostRequest(MG_URL, urlString, 10000, RequestManager.THREAD_OPTION_ASYNC_TASK,
				new RequestManager.RequestListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(int rand, byte[] data) {
						String str_response = new String(data);
						final HashMap<String, Object> dict = RequestManager
								.instance().parseJSONResponse(rand,
										str_response);
						// A response that cannot be parsed, or that has an error key, is reported
						// as a failure.
						if (dict == null || dict.containsKey("error")) {
							IntLog.v("MoreGamesController",
									"bad response for moregames");
							onGotMoreGames(false);
							return;
						}
						try {
							ArrayList<HashMap<String, Object>> param = (ArrayList<HashMap<String, Object>>) dict
									.get("data");

							// Reports success only when data is a list and at least one of its
							// entries was usable.
							onGotMoreGames(param != null && handleMoreGames(param));
						} catch (ClassCastException e) {
							onGotMoreGames(false);
						}
					}

					@Override
					public void onFailure() {
						IntLog.v("MoreGamesController",
								"failed to get moregames");
						onGotMoreGames(false);
					}

					@Override
					public void onDataReceived(ByteArrayOutputStream bos) {
						// nothing to do here

					}

					@Override
					public boolean getCancelFlag() {
						return false;
					}
				});
	}
}
