/*
 * Downloads and installs content and native-library updates between a stored current version and a
 * maximum version. StartDownload compares the two versions, persists a pending state and starts
 * run on a new thread. run waits for game state 2 and then 3, fetches a gzip body and decompresses
 * it into update.bin. InstallUpgrade then splits update.bin into separate private files and
 * restarts the game. Progress is kept in static fields shared across threads and persisted through
 * SaveMetaData and LoadMetaData, so a pending state and the library name survive a restart.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class AutoUpgrade implements Runnable {

	/**
	 * One file listed in the update.bin header: its name in the package, the private file it is
	 * saved under, and where its bytes are and how many.
	 */
	protected static class UpgradeEntry
	{
		public String name;
		public String alias;
		public int offset;
		public int size;
		public int version;
	}
    
	/**
	 * Progress marker, persisted: 0 idle, 1 download queued, 2 response stream open, 3 update.bin
	 * fully written, 4 install begun.
	 */
	protected static int upgradeState = 0;
	/**
	 * Target version saved with the state; it becomes curVersion only after a successful install.
	 */
	protected static int upgradeVersion = 0;
	protected static int gameState = 0;
	/**
	 * Stays -1 until SetMaximumResVersion runs; StartDownload compares against it.
	 */
	protected static int maxVersion = -1;
	/**
	 * Stays -1 until LoadMetaData reads it, where a missing key falls back to SYSTEM_VERSION.
	 */
	protected static int curVersion = -1;
	
	/**
	 * Starts true and is cleared when no update is needed, on cancel, or after a failed download.
	 */
	public static boolean updateInProgress = true;
	/**
	 * Name of the native library to load; InstallUpgrade replaces it with a versioned alias and
	 * puts the old name back on failure.
	 */
	public static String mLibraryName = "kingdom";
	
	
	public static int SYSTEM_VERSION = 110;
	public static String UPDATE_SERVER = "https://updates.example/updater/d.php";
	public static String UPDATE_SERVER_ROOT = "https://updates.example/updater/";

	public static int DOWNLOAD_BUFFER_SIZE = 4096;
	
	
	
    public static void SetMaximumResVersion(int max)
    {
    	IntLog.d("MCdev2", "Maximum res version: " + max);
    	maxVersion = max;
    }
    
    
    /**
     * Reloads preferences first so the persisted name is returned; "kingdom" is the fallback if
     * loading throws.
     */
    public static String GetLibraryName()
    {
    	String def = "kingdom";
    	try
    	{
    		LoadMetaData();
    		def = mLibraryName;
    	}
    	catch (Exception ex)
    	{
    		
    	}
    	return def;
    }
    
    
    /**
     * The download thread in run polls gameState, so this call is what lets it proceed (2, then 3)
     * or cancels it (77).
     */
    public static void SetGameState(int i)
    {
    	gameState = i;
    	
    	IntLog.d("MCdev2", "state: " + i);
    	QueitUpdate.SetGameState(i);
    }
    
    
    
    /**
     * Drops any partial download and resets the persisted state to idle, so the next StartDownload
     * begins fresh; failures are swallowed.
     */
    public static void CleanUp()
    {
    	try
    	{
    		SDLActivity.mSingleton.deleteFile("update.bin");
    	}
    	catch (Exception ex)
    	{
    		
    	}
    	finally
    	{
    	}
    	
    	try
    	{
	    	upgradeState = 0;
	    	upgradeVersion = 0;
			SaveMetaData();
		}
		catch (Exception ex2)
		{
		}    	
    }
    
    
    /**
     * Writes all four persisted values in one commit, which is synchronous, so the state is stored
     * before the next download or install step runs.
     */
    public static void SaveMetaData()
    {    	
    	try
    	{
	    	SharedPreferences pref = SDLActivity.mSingleton.getSharedPreferences("AutoUpgrade_Save", Context.MODE_PRIVATE);
	    	
	    	SharedPreferences.Editor editor = pref.edit();
	        
	        editor.putInt("UPGRADE_STATE", upgradeState);
	        editor.putInt("UPGRADE_VERSION", upgradeVersion);
	        editor.putInt("CURRENT_VERSION", curVersion);
	        editor.putString("LIBRARY_NAME", mLibraryName);
	        
	        editor.commit(); 
	        
    	}
    	catch (Exception ex)
    	{
    		IntLog.d("MCdev2", "Failed to save metadata: " + ex.toString());
    	}
    	
    }
    
    
    /**
     * A missing state or version key keeps the value already in memory, while a missing current
     * version defaults to SYSTEM_VERSION and a missing name to "kingdom".
     */
    public static void LoadMetaData()
    {    	
    	try
    	{
	    	SharedPreferences pref = SDLActivity.mSingleton.getSharedPreferences("AutoUpgrade_Save", Context.MODE_PRIVATE);
	    	
	        upgradeState = pref.getInt("UPGRADE_STATE", upgradeState);
	        upgradeVersion = pref.getInt("UPGRADE_VERSION", upgradeVersion);
	        curVersion = pref.getInt("CURRENT_VERSION", SYSTEM_VERSION);
	        mLibraryName = pref.getString("LIBRARY_NAME", "kingdom");
	        
    	}
    	catch (Exception ex)
    	{
    		IntLog.d("MCdev2", "Failed to load metadata: " + ex.toString());
    	}
    	
    }
    
    
    public static void StartDownload()
    {
    	LoadMetaData();
    	
    	upgradeState = 0;
    	
    	// Example: max 112 with stored 110 queues a download from 110 to 112; a max of 110 or
    	// below means there is nothing to do.
    	if (maxVersion <= curVersion)
    	{
    		IntLog.d("MCdev2", "Download ok, latest version!");
    		updateInProgress = false;
    	}
    	else
    	{
    		// Persisted before the thread starts so the queued state is already stored.
    		upgradeState = 1;
    		upgradeVersion = maxVersion;
    		SaveMetaData();
    	
    		IntLog.d("MCdev2", "Downloading files versions: from " + curVersion + " to " + maxVersion);
    		
	   	 	Thread t = new Thread(new AutoUpgrade());
	   	 	t.start();
    	}
    }
	
	
	// /d.php?from_v=12&to_v=13&nvcache=1&zip=1&CPU_ABI=armeabi-v7a
	@Override
	public void run() {
		//Wait for game state 2, then for state 3; state 77 cancels the update
		try {
			while (gameState != 2)
			{
				Thread.sleep(100);
				if (gameState == 77)
				{
					IntLog.d("MCdev2", "Update cancelled");
					updateInProgress = false;
					return;
				}
			}
			
			while (gameState != 3)
			{
				Thread.sleep(100);
				if (gameState == 77)
				{
					IntLog.d("MCdev2", "Update cancelled");
					updateInProgress = false;
					return;
				}				
			}
		} catch (Exception e) {
			// An interrupted wait ends the thread without changing upgradeState or
			// updateInProgress.
			return;
		}
		
		
		
		
		
		
		InputStream stream = null;
		FileOutputStream ostream = null;
		
		boolean needReset = false;
		// A state of 3 or more skips the download and falls through to the install-or-reset
		// decision below.
		if (upgradeState < 3)
		{
		    try {
		    	// Stays empty if the lookup fails, and the request is still sent with an empty
		    	// sid.
		    	String deviceId = "";
		    	
		    	try
		    	{
		    	//Getting device ID
		    	deviceId = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID); 
		    	}
		    	catch (Exception ex2)
		    	{
		    		
		    	}
		    	
		    	
		    	// Holds the whole "&guid=..." query fragment, or stays empty when no guid is
		    	// stored.
		    	String playerGuid = "";
		    	
		    	//Getting player guid
		    	try
		    	{
			    	SharedPreferences pref = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);			    	
			    	String ans = pref.getString("MC_guid", null);
			    	
			    	if (ans != null)
			    	{
			    		playerGuid += "&guid=" + ans;
			    	}
		    	}
		    	catch (Exception ex3)
		    	{
		    		
		    	}
		    	
		    	
		    	// The size query uses the same version range but sends no guid or sid.
		    	GetSizeForPacks(UPDATE_SERVER_ROOT + "getsize.php?from_v=" + curVersion + "&to_v=" + maxVersion + "&nvcache=1&zip=1&CPU_ABI=" + Build.CPU_ABI);
		    	
		        // Example: curVersion 12 and maxVersion 13 give ?from_v=12&to_v=13, followed by
		        // the guid fragment, the cache and zip flags, the CPU ABI and the device id.
		        URL url = new URL(UPDATE_SERVER + "?from_v=" + curVersion + "&to_v=" + maxVersion + playerGuid + "&nvcache=1&zip=1&CPU_ABI=" + Build.CPU_ABI + "&sid=" + deviceId);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        connection.connect();
		        // Any non-2xx status throws into the catch below, which marks the download for
		        // reset.
		        if (connection.getResponseCode() / 100 != 2) {
		             IntLog.d("MCdev2", "Server response code != 200");
		             
		             throw new Exception();
		        }
		        
		        ostream = SDLActivity.mSingleton.openFileOutput("update.bin", Context.MODE_PRIVATE);
		        
		        // The whole compressed body is held in memory before decompression, so memory use
		        // grows with the download size.
		        ByteArrayOutputStream buff = new ByteArrayOutputStream();
		        boolean abort = false;
				
				int fileSize = 0;
		      	stream = connection.getInputStream();
		      	
		      	
		      	// Marked only once the response stream is open.
		      	upgradeState = 2;
	      		SaveMetaData();
		      	
		
		      	while (!abort)
		      	{
	    	  		byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
		    		// read may return fewer bytes than requested, so only sz bytes are appended.
		    		int sz = stream.read(data, 0, DOWNLOAD_BUFFER_SIZE);
		    		if (sz == -1)
		    		{
		    			IntLog.d("MCdev2", "ok, readed all, size: " + fileSize);
		    			break;
		    		}
		    		
		    		fileSize += sz;
		    		buff.write(data, 0, sz);
	    	  	}
		      	
		      	
		      	int totalSz = buff.size();
		      	IntLog.d("MCdev2", "Unzipping save, had: " + totalSz + " downloaded: " + fileSize);
		      	
		      	// Decompresses the buffered gzip body and streams the result into update.bin in
		      	// 512-byte pieces.
		      	GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(buff.toByteArray()));
		      	
		      	int totalSize2 = 0;
		      	byte[] buf = new byte[512];

		        
		        while(true)
	        	{
	        		int len = in.read(buf);
	                if (len <= 0)
	        			break;
	                
	                ostream.write(buf, 0, len);
	        		
	        		totalSize2 += len;
	        	}
	        	
	        	if (in!=null)
	        		in.close();	        	
	        	
		      	
		      	IntLog.d("MCdev2", "Unzipped now have: " + totalSize2 + " , saving to file");
		      	IntLog.d("MCdev2", "Download finished");
		       	
		        
		        // Set only after every decompressed byte is written, so InstallUpgrade works on a
		        // complete file.
		        upgradeState = 3;
		        SaveMetaData();
		    } catch (Exception e) {
		    	IntLog.d("MCdev2", "Downloaded error: " + e.toString());
		    	needReset = true;
		    } finally {
		    	
		        if (ostream != null) {
		            try {
		            	ostream.close();
		            } catch (Exception e) {
		            }
		        }
		        if (stream != null) {
		            try {
		                stream.close();
		            } catch (Exception e) {
		            }
		        }
		        
		    }
		}
		
		// Success with state 3 installs. Any other state with no error clears the download and
		// restarts the check through StartDownload. An error clears update.bin and ends the
		// update.
		if (!needReset)
		{
			if (upgradeState == 3)
			{
				this.InstallUpgrade();
			}
			else
			{
				CleanUp();
				this.StartDownload();
			}
		}
		else
		{
			CleanUp();
			updateInProgress = false;
		}
		
	}

	
	/**
	 * Requests the update size from the server and reads it as a four-byte little-endian int; any
	 * failure yields 0.
	 */
	public int GetSizeForPacks(String addr)
	{
		int size = 0;
		InputStream istream = null;
		
		try
		{
			URL url = new URL(addr);
		
			IntLog.d("MCdev3", "Size request: " + addr);
		    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    connection.connect();
		    if (connection.getResponseCode() / 100 != 2) {
		         IntLog.d("MCdev2", "Server response code != 200");
		         
		         throw new Exception();
		    }
		    
		    
	      	istream = connection.getInputStream();
	      	
	      	size = ReadInt(istream);
			
	      	istream.close();
	      	
	      	IntLog.d("MCdev3", "Update size: " + size);
	      	
		}
		catch (Exception ex)
		{
			if (istream != null)
			{
				try {	      	
					istream.close();
		      	} catch (Exception ex2)
		      	{
		      		
		      	}
			}
			
			return 0;
		}
		finally
		{
			if (istream != null)
			{
				try {	      	
			      	istream.close();
			      	
					} catch (Exception ex2)
			      	{
			      		
			      	}
			}
		}
		
		return size;
	}
	
	
	/**
	 * Reads only four bytes, little-endian, into a long; each read gives 0 to 255, so the result
	 * is not sign-extended, e.g. FF FF FF FF gives 4294967295.
	 */
	public static long ReadLong(InputStream s) throws java.io.IOException
	{
		long val;
        
        val = (long)s.read();
        val |= (long)s.read() << 8;
		val |= (long)s.read() << 16;
        val |= (long)s.read() << 24;
		
		return val;
	}
	
	
	
	
	/**
	 * Little-endian four-byte int: bytes 10 00 00 00 give 16, and FF FF FF FF give -1.
	 */
	public static int ReadInt(InputStream s) throws java.io.IOException
	{
		int val;
        
        val = s.read();
        val |= s.read() << 8;
		val |= s.read() << 16;
        val |= s.read() << 24;
		
		return val;
	}
	
	/**
	 * Big-endian counterpart of ReadInt: bytes 00 00 00 10 give 16.
	 */
	public static int ReadIntBack(InputStream s) throws java.io.IOException
	{
        int a = s.read();
        int b = s.read();
		int c = s.read();
        int d = s.read();

        return d | (c << 8) | (b << 16) | (a << 24);
		
	}
	
	
	
	/**
	 * Inverse of ReadInt, writing the low byte first: 999 is written as E7 03 00 00.
	 */
	public static void WriteInt(OutputStream s, int v) throws java.io.IOException
	{
		s.write(0x000000ff & (v));
		s.write(0x000000ff & (v >> 8));
		s.write(0x000000ff & (v >> 16));
		s.write(0x000000ff & (v >> 24));
	}
	
	
	/**
	 * Expects update.bin to hold three signature bytes 64, 32, 127, an entry count, every entry's
	 * header, and then every entry's data, each block preceded by a 64 separator byte and in
	 * header order. Headers of entries not named like the library are appended to update_desc.bin,
	 * and each data block becomes its own private file.
	 */
	protected void InstallUpgrade()
	{
		// Persisted first, so an interrupted install is recorded as state 4.
		upgradeState = 4;
		SaveMetaData();
		
		InputStream istream = null;
		OutputStream ostream = null;
		
		boolean isSuccess = false;
		// Kept so it can be restored on failure or deleted after success.
		String oldLibrary = mLibraryName;
		
		try
		{
			
			istream = SDLActivity.mSingleton.openFileInput("update.bin");
			
			//Load header
			int hd = istream.read();
			int hd2 = istream.read();
			int hd3 = istream.read();
			
			//Check header
			if (hd == 64 && hd2 == 32 && hd3 == 127)
			{
				int count = ReadInt(istream);
				
				IntLog.d("MCdev2", "Found header count: " + count);
				
				ostream = SDLActivity.mSingleton.openFileOutput("update_desc.bin", Context.MODE_PRIVATE | Context.MODE_APPEND);
				
				
				UpgradeEntry[] entries = new UpgradeEntry[count];
				
				for (int i = 0; i < count; i++)
				{
					// The stored length excludes a trailing zero byte added here: length 3 for
					// "abc" gives nameSize 4, three bytes are read, name[3] is set to 0, and
					// substring trims the string back to "abc".
					int nameSize = ReadInt(istream) + 1;
					
					IntLog.d("MCdev2", "Size of name: " + nameSize);
					
					byte[] name = new byte[nameSize];
					istream.read(name, 0, nameSize - 1);
					name[nameSize - 1] = 0;
					String s = new String(name);
					s = s.substring(0, nameSize - 1);
					
					IntLog.d("MCdev2", "Loaded name: " + s);
					
					
					// Both hashes are read as four bytes and written back as ints, so
					// update_desc.bin keeps the same field widths.
					long header_hash = ReadLong(istream);
					int header_width = ReadInt(istream);
					int header_height = ReadInt(istream);
					int header_bpp = ReadInt(istream);
					int header_fileOffset = ReadInt(istream);
					int header_fileSize = ReadInt(istream);
					long header_dataHash = ReadLong(istream);
					int header_fileVersion = ReadInt(istream);
					
	
					if (!s.startsWith("kingdom.so"))
					{
						// nameSize here counts the zero byte, so update_desc.bin stores the name
						// together with its terminator.
						WriteInt(ostream, nameSize);
						ostream.write(name, 0, nameSize);
						WriteInt(ostream, (int)header_hash);
						WriteInt(ostream, header_width);
						WriteInt(ostream, header_height);
						WriteInt(ostream, header_bpp);
						WriteInt(ostream, header_fileOffset);
						WriteInt(ostream, header_fileSize);
						WriteInt(ostream, (int)header_dataHash);
					}
					else
					{
						IntLog.d("libso", "Found new code version");
					}
					
					UpgradeEntry entry = new UpgradeEntry();
					entry.name = s;
					
					entry.offset = header_fileOffset;
					entry.size = header_fileSize;
					entry.version = header_fileVersion;
					
					
					// Example: file version 15 names the library libkingdom_v15.so, and
					// mLibraryName switches to that name.
					if (s.startsWith("kingdom.so"))
					{
						//Generate new library name
						entry.alias = "libkingdom_v" + header_fileVersion + ".so";
						
						mLibraryName = entry.alias;
						IntLog.d("libso", "Now library will load: " + mLibraryName);
					}
					else
					{
						// Other files are named by their header hash, so entries with the same
						// hash write to the same file.
						entry.alias = "up_" + header_hash + ".jet";
					}
					
					entries[i] = entry;
				}
				
				ostream.close();
				
				for (int i = 0; i < count; i++)
				{
					IntLog.d("MCdev2", "Installing upgrade filenum: " + i + " name: " + entries[i].alias);
					
					ostream = SDLActivity.mSingleton.openFileOutput(entries[i].alias, Context.MODE_PRIVATE);
					
					// Only non-library files get their version int written ahead of the data.
					if (!entries[i].name.startsWith("kingdom.so"))
					{
						WriteInt(ostream, entries[i].version);
					}
					
					// Data blocks follow the headers in the same order, each after a 64 byte; any
					// other byte aborts the install.
					int split = istream.read();
					if (split != 64) 
						throw (new Exception("Splitter between files not found")); 
					
					byte[] data = new byte[entries[i].size];
					istream.read(data, 0, entries[i].size);
					
					ostream.write(data, 0, entries[i].size);
					
					ostream.close();		
				}		
				
				IntLog.d("MCdev2", "Installing upgrade OK");
				isSuccess = true;
				
				// Persists the new library name before the old file is deleted.
				SaveMetaData();
			}
			else
			{
				IntLog.d("MCdev2", "Cannot install upgrade, wrong signature!");
			}
			
		}
		catch (Exception ex)
		{
			IntLog.d("MCdev2", "Installing upgrade failed: " + ex.toString());
		}
		finally
		{
			if (istream != null)
			{
				try {	      	
					istream.close();
		      	} catch (Exception ex2)
		      	{
		      		
		      	}
			}
			
			try
			{
				// update.bin is removed whether or not the install succeeded.
				SDLActivity.mSingleton.deleteFile("update.bin");
			}
			catch (Exception ex)
			{
				
			}
		}
		
		if (isSuccess)
		{
			//Delete previous library, now that the new one is installed
			try
			{
				File f = SDLActivity.mSingleton.getFileStreamPath(oldLibrary);
				// The old library is deleted only when the name changed and the old file exists
				// with data in it.
				if (!oldLibrary.equals(mLibraryName) && f.exists() && f.length() > 0)
					SDLActivity.mSingleton.deleteFile(oldLibrary);
			}
			catch (Exception ex)
			{
				IntLog.d("libso", "Failed to delete previous library: " + oldLibrary);
			}
			
			// Records the new version as installed and returns to idle before restarting.
			curVersion = upgradeVersion;
			upgradeState = 0;
			SaveMetaData();
			
			
			SDLActivity.RestartGame();
		}
		else
		{
			//The previous library stays the one to load
			mLibraryName = oldLibrary;
		}
	}
	
	
	
	

}
