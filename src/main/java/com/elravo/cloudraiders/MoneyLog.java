/*
 * Keeps an in-memory list of money records (action, value, cost, time) mirrored in the private
 * file mc_ml.bin. The constructor loads the file once; insert appends a record and removeEntries
 * drops the oldest ones, each then rewriting the whole file. getEntry and HasRecords read the
 * list, where index 0 is the oldest record.
 */
package com.elravo.cloudraiders;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class MoneyLog
{
  private Vector<FileDBRecord> fileRecords;

  private void ReadFile()
  {
	  // Clears first so the list holds only what the file contains; a missing file leaves it
	  // empty.
	  fileRecords.removeAllElements();
    FileInputStream in = null;
    try
    {
      in = SDLActivity.mSingleton.openFileInput("mc_ml.bin");

      ObjectInputStream ois = new ObjectInputStream(in);

      // Format is an object stream with an int count, then per record three ints and a long, in
      // the order UpdateFile writes them.
      int count = ois.readInt();

      for (int i = 0; i < count; i++)
      {
    	  FileDBRecord x = new FileDBRecord();
        x.action = ois.readInt();
        x.value  = ois.readInt();
        x.cost   = ois.readInt();
        x.time   = ois.readLong();
        fileRecords.add(x);
      }

      ois.close();
      in.close();
    }
    catch (FileNotFoundException fnf)
    {
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (in != null)
          in.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  private void UpdateFile()
  {
    try
    {
      // MODE_PRIVATE without append starts the file empty, so every call rewrites all records.
      FileOutputStream out = SDLActivity.mSingleton.openFileOutput("mc_ml.bin", Context.MODE_PRIVATE);
      ObjectOutputStream oos = new ObjectOutputStream(out);

      oos.writeInt(fileRecords.size());

      for (FileDBRecord x : fileRecords)
      {
        oos.writeInt(x.action);
        oos.writeInt(x.value);
        oos.writeInt(x.cost);
        oos.writeLong(x.time);
      }
      oos.flush();
      out.flush();

      oos.close();
      out.close();

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public class FileDBRecord
  {
    public int action;
    public int value ;
    public int cost;
    public long time;

    public FileDBRecord()
    {}

    public FileDBRecord(int nAction, int nValue, int nCost, long nTime)
    {
      action = nAction;
      value = nValue;
      cost = nCost;
      time = nTime;
    }
  }

  public MoneyLog()
  {
    try
    {
        fileRecords = new Vector<FileDBRecord>(10);
      ReadFile();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  public void insert(int action, int value, int cost, long time)
  {
    try
    {
      fileRecords.add(new FileDBRecord(action, value, cost, time));
      UpdateFile();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void removeEntries(int count)
  {
	    try
	    {
	      // Removes from the front, oldest first, stopping when the list is empty, so a count
	      // above the size just clears it.
	      for (int i = 0; (i < count) && (fileRecords.size() > 0); i++)
	    	  fileRecords.removeElementAt(0);
	      UpdateFile();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }

  public FileDBRecord getEntry(int pos)
  {
	  // Returns null for an index past the end.
	  return fileRecords.size() > pos ? fileRecords.elementAt(pos) : null;
  }

  public boolean HasRecords()
  {
    return fileRecords.size() > 0 ? true : false;
  }
}
