/*
 * Plain holder for one queued notification; mTime is absolute epoch milliseconds.
 */
package com.elravo.cloudraiders;

public class StatusNotif {
    public String mText;
    public int mType;
    public int mRepeat;
    public int mSound;
    public long mTime;
}
