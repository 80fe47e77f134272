/*
 * Classifies the device clock by comparing the current time in seconds with a time saved in the
 * private file "timed" and with a time fetched from the server. verify reloads and rewrites the
 * saved time, then on its first call asks the server for the time through HttpRequestTask and
 * TimeResponseHandler; later calls reuse the cached server time. getTimeStatus applies a one-hour
 * tolerance to decide between Rewind, Forward and Valid.
 */
package com.eltenix.cheat.utils;

import android.content.Context;
import android.os.Build;

import com.eltenix.cheat.consts.TimeStatus;
import com.eltenix.cheat.listener.OnTimeVerifyListener;
import com.eltenix.cheat.listener.TimestampListener;
import com.eltenix.cheat.network.HttpRequestTask;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.network.Request;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class TimeVerifier {
    /**
     * Created on the first getInstance call.
     */
    private static TimeVerifier instance;

    public static TimeVerifier getInstance() {
        if (instance == null) instance = new TimeVerifier();
        return instance;
    }

    private TimeVerifier() {}

    /**
     * Seconds read from "timed", or the current time when the file is missing or unparsable.
     */
    private long storedTime;
    /**
     * Server time in seconds; 0 until a reply arrives, and that zero is what triggers a request.
     */
    private long lastServerTime;

    public final void verify(final OnTimeVerifyListener onTimeVerifyListener) {
        // The value read is written back unchanged, so the file keeps the first time ever saved.
        // For example, a first run at 1000 stores 1000, and later runs read and rewrite 1000.
        storedTime = readStoredTime();
        final Context context = SDKClient.getInstance().getContext();

        try {
            // MODE_PRIVATE replaces the previous contents.
            FileOutputStream fos = context.openFileOutput("timed", Context.MODE_PRIVATE);
            fos.write(String.valueOf(storedTime).getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a null listener only the file is refreshed and no request is sent.
        if (onTimeVerifyListener != null) {
            if (lastServerTime == 0) {
                final TimestampListener timestampListener = new TimestampListener() {
                    @Override
                    public final void onTimestamp(final long timestamp) {
                        // Set before the status is computed. If the request fails,
                        // TimeResponseHandler never calls back, so lastServerTime stays 0 and the
                        // next verify sends another request.
                        lastServerTime = timestamp;
                        onTimeVerifyListener.onVerify(getTimeStatus());
                    }
                };

                Request request = new Request(NetworkConsts.MAIN_SERVER + "/web");
                request.addParameter("f", "get_current_time");
                request.addParameter("id", SDKClient.getInstance().getApplicationKey());
                request.addParameter("uid", Build.SERIAL);
                request.setNeedSigned(true);
                HttpRequestTask task = new HttpRequestTask(new TimeResponseHandler(this, timestampListener));
                task.execute(request);
            } else onTimeVerifyListener.onVerify(getTimeStatus());
        }
    }

    private static long readStoredTime() {
        Context localContext = SDKClient.getInstance().getContext();
        long localTime = System.currentTimeMillis() / 1000;
        try {
            String result = "";
            FileInputStream fis = localContext.openFileInput("timed");
            // Reads one byte at a time as a char and uses available() as the end test; any read or
            // parse failure keeps the default of the current time.
            while (fis.available() > 0) {
                char current = (char) fis.read();
                result = result + String.valueOf(current);
            }
            fis.close();
            localTime = Long.parseLong(result);
        } catch (Exception e) {}
        return localTime;
    }

    public final TimeStatus getTimeStatus() {
        long currentTimeStamp = System.currentTimeMillis() / 1000;
        // With now = 10000, a stored or server time above 13600 gives Rewind, a server time below
        // 6400 gives Forward, and anything else gives Valid. Before any server reply,
        // lastServerTime is 0, so the result is Forward unless the stored time triggers Rewind.
        if (storedTime > currentTimeStamp + 3600 || lastServerTime > currentTimeStamp + 3600) {
            return TimeStatus.Rewind;
        } else if (lastServerTime + 3600 < currentTimeStamp) {
            return TimeStatus.Forward;
        } else {
            return TimeStatus.Valid;
        }
    }
}
