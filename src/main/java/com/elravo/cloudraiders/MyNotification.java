/*
 * Holds a notification's text, type, delay in seconds and the absolute time it is due.
 */
package com.elravo.cloudraiders;

public class MyNotification
{
	
	private String mText;
	private long  mTime;
	private long mDelay;
	private int mType;

	public MyNotification(String txt, long timeDelta, int type)
	{
		setText(txt);
		setDelay(timeDelta);
		mType = type;
		
		// The delay in seconds becomes milliseconds on the System.currentTimeMillis clock: a delay
		// of 60 gives now plus 60000.
		long time = System.currentTimeMillis() + timeDelta*1000;
		IntLog.d("MC_dev", "adding notifications: " + txt + ", delay " + timeDelta + ", time: " + time);
		setTime( time );		
	}

	public long getTime()
	{
		return mTime;
	}

	public void setTime(long t)
	{
		mTime = t;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String mText)
	{
		this.mText = mText;
	}

	public long getDelay()
	{
		return mDelay;
	}
	
	public int getType()
	{
		return mType;
	}

	public void setDelay(long mDelay)
	{
		this.mDelay = mDelay;
	}
	

}
