/*
 * Keeps the game's list of downloadable friend data files in step with a server. A fixed 50-slot
 * static array, mFilesNow, holds each file's name, local and server version and checksum;
 * LoadFiles and SaveFiles move it to and from the private binary file named by mFilename.
 * SetFilesVersions applies the server's version list, then UpdateFiles starts a chain: it hands
 * the first outdated entry to UpdateFile, whose background thread downloads it, saves the list and
 * calls UpdateFiles again until no entry lags. mUpdateInProgress keeps a second chain from
 * starting, and a failed request is retried after SDLActivity.mTimeoutFriends through
 * ErrorOnDownload.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
	Класс, обновляющий базу друзей с сервера
*/
public class MCFriendUpdater
{
	/*
		Размер буфера закачивания
	*/
	public static int DOWNLOAD_BUFFER_SIZE = 4096;
	/*
		Префикс для логов
	*/
	public static String LOG_TAG = "FRIEND_UPD";
	/*
		Имя файла на устройстве, куда храним список
	*/
	public static String mFilename = "friends.bin";
	/*
		Список всех файлов
	*/
	public static MCFriendFile[] mFilesNow = new MCFriendFile[50];
	/*
		Список зашитых файлов
	*/
	public static MCFriendFile[] mEmbededFiles;
	/*
		Наш адрес на сервере с файлами
	*/
	public static String mBaseURL = "";
	/*
		True если разрешено обновление
	*/
	public static boolean mIsUpdaterEnabled = true;
	/*
		Используем ли мы онлайн файлы в принципе
	*/
	public static boolean mIsUseOnline = false;
	/*
		True, если у нас последняя версия файлов
	*/
	public static boolean mIsLatestVersion = false;
	/*
		Прочитан список зашитых файлов
	*/
	public static boolean mUpdatedFromLocal = false;
	public static boolean isAlertPresent = false;
	/*
		Выставлено ли состояние обновления в процессе
	*/
	public static boolean mUpdateInProgress = false;
	
	/*
		Задаем наш адрес
	*/
	public static void SetBaseURL(String theURL)
	{
		// UpdateFile appends the four-digit version folder directly to this value, so any
		// separator before that folder must be part of it.
		mBaseURL = theURL;
	}
	
	/*
		Разрешаем или запрещаем режим обновления
	*/
	public static void SetUpdaterEnabled(boolean theEnabled)
	{
		// Read only by UpdateFiles, so turning it off stops new files being chosen but not a
		// download thread already running.
		mIsUpdaterEnabled = theEnabled;
	}
	
	/*
		Разрешаем или запрещаем режим обновления из сервера
	*/
	public static void SetUseOnline(boolean theUseOnline)
	{
		mIsUseOnline = theUseOnline;
	}
	
	/*
		Добавляем недостающие нулики в начале номера версии
	*/
	public static String GetFullVersion(int theVersion)
	{
		String aRes = Integer.toString(theVersion);
		// Left-pads with zeros to four characters for the version folder in the download URL: 7
		// gives "0007", 123 gives "0123", and 12345 stays "12345".
		while (aRes.length() < 4)
			aRes = "0" + aRes;
		return aRes;
	}
	
	/*
		Читает список зашитых файлов из friends_def/local.txt
	*/
	public static void InitLocalCopy()
	{
    	IntLog.d(LOG_TAG, "InitLocalCopy()");
		try
		{
			// Reads only the first line of the asset, with entries separated by ';' and each one
			// name,version and an optional checksum, e.g. "a.bin,3,4711".
			BufferedReader r = new BufferedReader(new InputStreamReader(SDLActivity.manager.open("friends_def/local.txt")));
			String aLocalCopy = r.readLine();
			IntLog.d(LOG_TAG, "Local versions : " + aLocalCopy);
			String aFiles[] = aLocalCopy.split(";");
			IntLog.d(LOG_TAG, "Count: " + aFiles.length);
			
			// Sized by the raw entry count, so an entry with the wrong field count leaves a null
			// at its index.
			mEmbededFiles = new MCFriendFile[aFiles.length];
			for (int i = 0; i < aFiles.length; ++i)
			{
				String aFile[] = aFiles[i].split(",");
				if ((aFile.length != 2) && (aFile.length != 3))
				{
					IntLog.d(LOG_TAG, "From file count: " + aFile[0]);
					continue;
				}
				
				String aFileName = aFile[0];
				// A non-numeric version throws and ends the loop; entries parsed before it stay
				// and later slots remain null.
				int aFileVersion = Integer.parseInt(aFile[1]);
				mEmbededFiles[i] = new MCFriendFile();
				mEmbededFiles[i].mFilename = aFileName;
				mEmbededFiles[i].mLocalVersion = aFileVersion;
				mEmbededFiles[i].mServerVersion = aFileVersion;
				mEmbededFiles[i].mCRC = 0;
				mEmbededFiles[i].mFileSize = 0;
				if (aFile.length == 3)
					mEmbededFiles[i].mCRC = Long.parseLong(aFile[2]);
				if (aFile.length == 4)
					mEmbededFiles[i].mFileSize = Integer.parseInt(aFile[3]);
					
				IntLog.d(LOG_TAG, "Local file: ~" + mEmbededFiles[i].mFilename + "~ " + mEmbededFiles[i].mLocalVersion);
			}
			r.close();
		}
		catch (Exception e)
		{
	    	IntLog.d(LOG_TAG, "InitLocalCopy() caught exception");			
		}
		
		IntLog.d(LOG_TAG, "Init local ok!");
		// Set even when the asset is missing or fails to parse, because the catch only logs.
		mUpdatedFromLocal = true;
	}
	
	/*
		Обновление из локальной копии не выполняется, всегда возвращает false
	*/
	public static boolean UpdateFromLocal(MCFriendFile theFile)
	{
		return false;
 	}
	
	/*
		Обрабатывает ошибку закачивания файлов
	*/
	public static void ErrorOnDownload()
	{
		// Runs on the UI thread via runOnUiThread, so the retry is posted after the timeout
		// instead of blocking it.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				try
				{
					// Forced because the failed chain left mUpdateInProgress true; the same
					// outdated entry is chosen again, so a server that keeps failing is retried at
					// this interval.
					UpdateFiles(true);
				}
				catch (Exception e)
				{
					
				}
			}
		}, SDLActivity.mTimeoutFriends);
	}
	
	/*
		Обновить файл theFile
	*/
	public static void UpdateFile(MCFriendFile theFile, int theIdx)
	{
		final MCFriendFile aFile = theFile;
		// Copied to finals for the thread; idx is used only to clear the slot in mFilesNow on an
		// exception.
		final int idx = theIdx;
		new Thread(new Runnable()
		{
		    public void run()
		    {
		    	try
		    	{
					// Example: version 12 and name a.bin give mBaseURL + "0012/a.bin".
					String aFinalURL = mBaseURL + GetFullVersion(aFile.mServerVersion) + "/" + aFile.mFilename;
					try
					{
						// Adds the stored device GUID as a query parameter when the MyCountry_guid
						// preferences hold one; any failure here leaves the URL without it.
						SharedPreferences pref = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", 0);
						String aGUID = pref.getString("MC_guid", null);
						if (aGUID != null)
							aFinalURL += "?guid=" + aGUID;
					}
					catch (Exception ex1)
					{						
					}				
					
			        URL url = new URL(aFinalURL);
			        
				    IntLog.d(LOG_TAG, "Downloading: " + url.toString());

					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				    connection.connect();
				    // Any status outside 200–299 is a failure, e.g. 404 / 100 = 4; the retry is
				    // scheduled on the UI thread and the entry keeps its old version.
				    if (connection.getResponseCode() / 100 != 2)
				    {
				    	connection.getResponseCode();
				        (SDLActivity.mSingleton).runOnUiThread(new Runnable()
				        {
				            public void run()
				            {
				            	MCFriendUpdater.ErrorOnDownload();
				            }
				        });
		        		return;
				    }
				    
			    	try
					{
						SDLActivity.mSingleton.deleteFile("load.tmp");
					}
					catch (Exception e)
					{
						
					}
			    	
			    	FileOutputStream anOut = SDLActivity.mSingleton.openFileOutput("load.tmp", Context.MODE_WORLD_READABLE);
					boolean aDone = false;
					int aDownloaded = 0;
					InputStream anIn = connection.getInputStream();
					// Copies the response body in DOWNLOAD_BUFFER_SIZE chunks until read returns
					// -1, counting bytes only for the log.
					while (!aDone)
			    	{
						byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
				        int readed = anIn.read(buffer, 0, DOWNLOAD_BUFFER_SIZE);
			        	if (readed == -1)
			        	{	        		
			        		IntLog.d(LOG_TAG, "Downloaded file size: " + aDownloaded);
			        		break;
			        	}
			        	aDownloaded += readed;
			        	anOut.write(buffer, 0, readed);
			    	}
					
					// The entry counts as outdated while the old copy is deleted and load.tmp is
					// renamed to the entry's name.
					aFile.mLocalVersion = 0;
					try
					{
						SDLActivity.mSingleton.deleteFile(aFile.mFilename);
					}
					catch (Exception e)
					{
						
					}
					File aWas = SDLActivity.mSingleton.getFileStreamPath("load.tmp");
					File aNow = SDLActivity.mSingleton.getFileStreamPath(aFile.mFilename);
					aWas.renameTo(aNow);
				    
				    // The server version becomes the local one and the list is saved only after
				    // the body has been read to its end.
				    aFile.mLocalVersion = aFile.mServerVersion;
				    SaveFiles();
				            
				    // Forced since mUpdateInProgress is still true; this picks the next outdated
				    // entry or ends the chain.
				    UpdateFiles(true);

		    	}
			    catch (Exception ex)
			    {
					IntLog.d(LOG_TAG, "Can't download: " + ex.toString());
					// Dropping the entry stops the chain from retrying this file forever, and
					// clearing mUpdateInProgress lets the next call update the remaining files.
					mFilesNow[idx] = null;
					mUpdateInProgress = false;
					ex.printStackTrace();
			    }
		    }
		}).start();
	}
	
	/*
		Скачивание всех файлов, апдейт списка
	*/
	public static void UpdateFiles(boolean theForced)
	{
    	IntLog.d(LOG_TAG, "UpdateFiles()");
    	
    	// Returns without a pass while SDLMain.g_GettingSaveInProgress is set, leaving
    	// mUpdateInProgress as it was.
    	if (SDLMain.g_GettingSaveInProgress)
    	{
	    	return;
    	}
    	
    	IntLog.d(LOG_TAG, "UpdateFiles(): 1 and progress = " + mUpdateInProgress);
		
		// Unforced calls run only when no chain is active; the chain's own calls pass theForced =
		// true to get past this guard.
		if (!mUpdateInProgress || theForced)
		{
	    	IntLog.d(LOG_TAG, "UpdateFiles(): 2");
			mUpdateInProgress = true;
			
			// Смотрим, разрешено ли обновление
			if (!mIsUpdaterEnabled)
			{
		    	IntLog.d(LOG_TAG, "Updater is disabled");
		    	return;
			}

			IntLog.d(LOG_TAG, "UpdateFiles(): checking files");
			
			// Ищем в нашем списке файл, который отстает от того, что на сервере
			for (int i = 0; i < mFilesNow.length; ++i)
			{
				if (mFilesNow[i] == null) continue;
				if (mFilesNow[i].mLocalVersion >= mFilesNow[i].mServerVersion) continue;
				
				IntLog.d(LOG_TAG, "Found file to update: " + mFilesNow[i].mFilename + " updating from/to: " + mFilesNow[i].mLocalVersion + "/" + mFilesNow[i].mServerVersion);
				
				// Returns at once; the download runs on its own thread and calls back into this
				// method when done.
				UpdateFile(mFilesNow[i], i);
				return;
			}
	    	
	    	IntLog.d(LOG_TAG, "All files up to date!");
	    	// Reached only when no entry lags, which includes an empty list.
	    	mIsLatestVersion = true;
	    	mUpdateInProgress = false;
	    	return;
		}
	}
	
	/*
		Загружаем список из файла
	*/
	public static void LoadFiles()
	{
		IntLog.d(LOG_TAG, "LoadFiles()");
		try
		{
			// Layout written by SaveFiles: int format version 0, int entry count, then per entry
			// local version, server version, name length and name bytes.
			FileInputStream aFile = SDLActivity.mSingleton.openFileInput(mFilename);
			if (aFile == null)
			{
				IntLog.d(LOG_TAG, "No such file: " + mFilename);
				return;
		  	}
			int aVersion = AutoUpgrade.ReadInt(aFile); // Версия бинарника
			if (aVersion != 0)
			{
				IntLog.d(LOG_TAG, "LoadFiles(): Wrong version");
				return; // Неправильная версия файла
			}

			int aFileCount = AutoUpgrade.ReadInt(aFile); // Кол-во записей (файлов)
			IntLog.d(LOG_TAG, "LoadFiles(): Got " + aFileCount + " files");
						
			// Загружаем все файлы
			mFilesNow = new MCFriendFile[50];
			// The array is replaced only after the format check passes, so entries missing from
			// the file are dropped; checksums are not stored and are recomputed below.
			for (int i = 0; i < aFileCount; ++i)
			{
				mFilesNow[i] = new MCFriendFile();
				mFilesNow[i].mLocalVersion = AutoUpgrade.ReadInt(aFile); // Локальная версия
				mFilesNow[i].mServerVersion = AutoUpgrade.ReadInt(aFile); // Версия на сервере
				int aCount = AutoUpgrade.ReadInt(aFile); // Длина имени файла
				if (aCount > 0)
				{
					byte[] aBytes = new byte[aCount]; // размер в байтах
					aFile.read(aBytes, 0, aCount); // читаем название файла
					mFilesNow[i].mFilename = new String(aBytes); // Имя файла
					IntLog.d(LOG_TAG, "LoadFiles(): Trying to find CRC for file: " + mFilesNow[i].mFilename);
					long aCRC = 0;
		            FileInputStream is = null;
		            try
		            {
					    int acopy = 0;
		        	    is = SDLActivity.mSingleton.openFileInput(mFilesNow[i].mFilename);
		            	// The checksum is the sum of every byte of the stored file taken as 0–255,
		            	// kept below 10^9: bytes 0xFF and 0x01 give 256. A missing file is
		            	// swallowed and leaves it 0.
		            	while (true)
		            	{
		            	    byte buf[] = new byte[4096];
		            	    int acnt = is.read(buf, 0, 4096);
		            	    if (acnt <= -1)
		            	    {
		            	    	if (is != null) is.close();
								break;
		            	    }
		            	    acopy += acnt;
		            	    for (int u = 0; u < acnt; ++u)
		            	    {
		            	    	char b = (char)(buf[u] & 0xFF);
		       					aCRC += b;
		       					aCRC = aCRC % 1000000000;
		            	    }
		            	}
		            }
					catch (Exception e)
					{
		            }
					mFilesNow[i].mCRC = aCRC;
			    	IntLog.d(LOG_TAG, "LoadFiles(): CRC for file: " + mFilesNow[i].mFilename + " = " + mFilesNow[i].mCRC);					
				}
				else mFilesNow[i] = null;
			}
			aFile.close();
		}
		catch (Exception ex)
		{
			IntLog.d(LOG_TAG, "Cannot load files: " + ex.toString()); 
			ex.printStackTrace();
		}
	}
	
	/*
		Сохраняем список в файл
	*/
	public static void SaveFiles()
	{
		IntLog.d(LOG_TAG, "SaveFiles()");
		
		try
		{
			// Deleting first is best effort; openFileOutput without append mode starts the file
			// empty anyway.
			SDLActivity.mSingleton.deleteFile(mFilename);
		}
		catch (Exception ex)
		{
			
		}
		
		try
		{
			FileOutputStream aFile = SDLActivity.mSingleton.openFileOutput(mFilename, Context.MODE_WORLD_READABLE);
			if (aFile != null)
			{
				AutoUpgrade.WriteInt(aFile, 0); // Версия бинарника
				// Узнаем кол-во файлов
				int aCount = 0;
				// Counts non-null slots first so the count header matches the entries written
				// below, which is how many LoadFiles reads.
				for (int i = 0; i < mFilesNow.length; ++i)
				{
					if (mFilesNow[i] == null) continue;
					++aCount;
				}
				IntLog.d(LOG_TAG, "Saving " + aCount + " files");
				AutoUpgrade.WriteInt(aFile, aCount); // Кол-во записей (файлов)
				
				// Записываем все файлы
				for (int i = 0; i < mFilesNow.length; ++i)
				{
					if (mFilesNow[i] == null) continue;
				
					AutoUpgrade.WriteInt(aFile, mFilesNow[i].mLocalVersion); // Локальная версия
					AutoUpgrade.WriteInt(aFile, mFilesNow[i].mServerVersion); // Версия на сервере
					// Names use the platform default charset, the same one LoadFiles decodes with;
					// mCRC is not written.
					byte[] aBytes = mFilesNow[i].mFilename.getBytes();
					if (aBytes.length <= 0) IntLog.d(LOG_TAG, "Got negative size after name conversion: " + mFilesNow[i].mFilename);
					AutoUpgrade.WriteInt(aFile, aBytes.length); // размер в байтах
					aFile.write(aBytes); // пишем название файла
				}
				
				aFile.close();
			}
		}
		catch (Exception ex)
		{
			IntLog.d(LOG_TAG, "Cannot save to file: " + ex.toString());
			ex.printStackTrace();		
		}
	}
	
	/*
		По имени находим в списке файл
	*/
	public static MCFriendFile GetFileWithName(String theName)
	{
		// Linear scan that returns the first slot with an equal name, or null when none matches.
		for (int i = 0; i < mFilesNow.length; ++i)
		{
			if (mFilesNow[i] == null) continue;
			if (mFilesNow[i].mFilename.equals(theName)) return mFilesNow[i];
		}
		return null;
	}
	
	/*
		Добавляем файл в список
	*/
	public static void AddFile(String theFilename, int theLocalVersion, int theServerVersion)
	{
		// Empty names are ignored; the name goes into the first null slot with no duplicate check,
		// and when all 50 slots are taken nothing is added.
		if (theFilename.equals("")) return;
		for (int i = 0; i < mFilesNow.length; ++i)
		{
			if (mFilesNow[i] == null)
			{
				mFilesNow[i] = new MCFriendFile(); 
				mFilesNow[i].mFilename = theFilename;
				mFilesNow[i].mLocalVersion = theLocalVersion;
				mFilesNow[i].mServerVersion = theServerVersion;
				return;
			}
		}
	}
	
	/*
		Парсим полученные с сервера версии файлов и обновляем записи в списке
	*/
	public static void SetFilesVersions(String theFiles)
	{
		// Reloading from disk also recomputes each stored file's checksum for the comparison
		// below.
		LoadFiles();
		
		// Entries are ';'-separated as name,version[,checksum[,size]]; the size is only logged.
		String aFiles[] = theFiles.split(";");
		for (int i = 0; i < aFiles.length; ++i)
		{
			String aNameVersion[] = aFiles[i].split(",");
			if (aNameVersion.length > 2) IntLog.d(LOG_TAG, "Got new pair: " + aNameVersion[0] + " version: " + aNameVersion[1] + " crc: " + aNameVersion[2] + " size: " + (aNameVersion.length > 3 ? aNameVersion[3] : "-"));
			else IntLog.d(LOG_TAG, "Got new pair: " + aNameVersion[0] + " version: " + aNameVersion[1] + " without CRC");
			
			MCFriendFile aFile = GetFileWithName(aNameVersion[0]);
			long aCRC = 0;
			if (aNameVersion.length > 2)
				aCRC = Long.parseLong(aNameVersion[2]);
			
			if (aFile == null)
			{
				IntLog.d(LOG_TAG, "No such file, adding");
				// New names start at local version 0 so UpdateFiles downloads them.
				AddFile(aNameVersion[0], 0, Integer.parseInt(aNameVersion[1]));
			}
			else
			{
				aFile.mServerVersion = Integer.parseInt(aNameVersion[1]);
				// A nonzero server checksum that differs from the local sum resets the local
				// version to 0, forcing a download even when versions match: "a.bin,5,1234"
				// against a local sum of 1200 does so, while a checksum of 0 or none skips the
				// test.
				if ((aCRC != 0) && (aFile.mCRC != aCRC))
				{
					IntLog.d(LOG_TAG, "Wrong CRC: local (" + aFile.mCRC + ") doesn't match server (" + aCRC + ")");
					aFile.mLocalVersion = 0;
				}
			}
		}
		
		for (int i = 0; i < mFilesNow.length; ++i)
		{
			if (mFilesNow[i] == null) continue;
			IntLog.d(LOG_TAG, "File record after load: " + mFilesNow[i].mFilename + " local ver: " + mFilesNow[i].mLocalVersion + " ver: " + mFilesNow[i].mServerVersion + " crc: " + mFilesNow[i].mCRC);
		}
	}
}
