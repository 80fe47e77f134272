/*
 * Represents one occurrence of a custom event, with its start parameters and, for timed events,
 * end parameters, an end time and an accumulated duration. The constructor stamps the start time.
 * updateDuration adds time from an active window, and endEvent closes a timed record by adding the
 * time since the later of the client's start time and the record's start. toJSON writes compact
 * keys and, for timed records, reshapes the end parameters to match the start parameter keys
 * before writing them.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomEventRecord implements Serializable {

    private CustomEventParams startParams;
    private CustomEventParams endParams;
    private boolean timed;
    private long startTime;
    private long endTime;
    /**
     * Accumulated across calls as an int, from differences of values returned by
     * DeviceUtils.getCurrentUnixTime.
     */
    private int duration;
    private int recordId;

    public CustomEventRecord(CustomEventParams params, boolean _isTimed) {
        startParams = params;
        startTime = DeviceUtils.getCurrentUnixTime();
        timed = _isTimed;
    }

    /**
     * Adds the part of the window from _startTime to _endTime after this record began. With a
     * window of 100..200, a record started at 150 adds 50 and one started at 50 adds 100.
     */
    public final void updateDuration(long _startTime, long _endTime){
        if(startTime > _startTime) {
            duration += (_endTime - startTime);
        }
        else {
            duration += (_endTime - _startTime);
        }
    }

    public final void endEvent(CustomEventParams params){
        // Untimed records ignore this call entirely, so their end time and end parameters stay
        // unset.
        if(timed){
            endTime = DeviceUtils.getCurrentUnixTime();
            endParams = params;
            long resumeTime =  SDKClient.getInstance().getStartTime();
            // Adds only the span since the later of the record start and the client start time.
            // For example, a record start of 50, a client start of 120 and a current time of 200
            // adds 80.
            if(startTime < resumeTime){
                duration += (DeviceUtils.getCurrentUnixTime() - resumeTime);
            }
            else {
                duration += (DeviceUtils.getCurrentUnixTime() - startTime);
            }

        }
    }

    public final JSONObject toJSON()
    {
        JSONObject record = new JSONObject();
        try {
            record.put("t1", startTime);
            // A zero end time and a zero duration are treated as unset and left out of the JSON.
            if (endTime != 0){
                record.put("t2", endTime);
            }
            if(duration != 0){
                record.put("d", duration);
            }
            JSONObject p = new JSONObject();
            // Parameters are written only when start parameters exist; without them, end
            // parameters are never output.
            if(startParams != null && startParams.getParamsCount() > 0)
            {
                p.put("t1", paramsToJSON(startParams));
                if(timed){
                    // This creates a CustomEventParams, whose constructor reaches the SDK client,
                    // and stores it on the record, so toJSON changes this record's state.
                    if(endParams == null){
                        endParams = new CustomEventParams();
                    }
                    // Fills each start key missing from the end params with a neutral value (0,
                    // empty string or 0L) in the same type group. It writes the maps directly, so
                    // the parameter limit is not applied.
                    for(String key : startParams.getNumberParams().keySet()){
                        if(!endParams.getNumberParams().containsKey(key)){
                            endParams.getNumberParams().put(key, 0);
                        }
                    }
                    for(String key : startParams.getStringParams().keySet()){
                        if(!endParams.getStringParams().containsKey(key)){
                            endParams.getStringParams().put(key, "");
                        }
                    }
                    for(String key : startParams.getDateParams().keySet()){
                        if(!endParams.getDateParams().containsKey(key)){
                            endParams.getDateParams().put(key, 0L);
                        }
                    }
                    // Then drops end keys that have no matching start key in the same group, so t2
                    // ends with exactly t1's keys; for example, start {a,b} and end {b,c} become
                    // end {a:0,b}. Iterator.remove keeps the removal from throwing
                    // ConcurrentModificationException during iteration.
                    for(Iterator<String> it = endParams.getNumberParams().keySet().iterator(); it.hasNext(); ){
                        if(!startParams.getNumberParams().containsKey(it.next())){
                            it.remove();
                        }
                    }
                    for(Iterator<String> it = endParams.getStringParams().keySet().iterator(); it.hasNext(); ){
                        if(!startParams.getStringParams().containsKey(it.next())){
                            it.remove();
                        }
                    }
                    for(Iterator<String> it = endParams.getDateParams().keySet().iterator(); it.hasNext(); ){
                        if(!startParams.getDateParams().containsKey(it.next())){
                            it.remove();
                        }
                    }
                }
                if (endParams != null && endParams.getParamsCount() > 0)
                {
                    p.put("t2", paramsToJSON(endParams));
                }
                if (p.length() > 0)
                {
                    record.put("p", p);
                }
            }
        } catch (JSONException e) { e.printStackTrace(); }
        return record;
    }

    /**
     * Groups values into "double", "string" and "date" objects and omits empty groups. Each group
     * catches its own JSON errors, so a failure in one still lets the others be written.
     */
    private static JSONObject paramsToJSON(CustomEventParams params) {
        JSONObject t = new JSONObject();
        HashMap<String, Number> numberParams = params.getNumberParams();
        if (numberParams.size() > 0)
        {
            JSONObject n = new JSONObject();
            try
            {
                for (Map.Entry<String, Number> numberEntry : numberParams.entrySet())
                {
                    n.put(numberEntry.getKey(), numberEntry.getValue());
                }
            } catch (JSONException e)
            { e.printStackTrace(); }
            try {
                t.put("double", n );
            } catch (JSONException e) { e.printStackTrace(); }
        }
        HashMap<String, String> stringParams = params.getStringParams();
        if (stringParams.size() > 0)
        {
            JSONObject s = new JSONObject();
            try
            {
                for (Map.Entry<String, String> stringEntry : stringParams.entrySet())
                {
                    s.put(stringEntry.getKey(), stringEntry.getValue());
                }
            } catch (JSONException e)
            { e.printStackTrace(); }
            try {
                t.put("string", s );
            } catch (JSONException e) { e.printStackTrace(); }
        }
        HashMap<String, Long> dateParams = params.getDateParams();
        if (dateParams.size() > 0)
        {
            JSONObject d = new JSONObject();
            try
            {
                for (java.util.Map.Entry<String, Long> dateEntry : dateParams.entrySet())
                {
                    d.put(dateEntry.getKey(), dateEntry.getValue());
                }
            } catch (JSONException e)
            { e.printStackTrace(); }
            try {
                t.put("date", d );
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return t;
    }

    public final boolean isTimed() {
        return timed;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setId(int id) {
        recordId = id;
    }

    public final int getId(){ return recordId;}

    public final long getEndTime() {
        return endTime;
    }

    @Override
    public final String toString() {
        return "Record Id: " + recordId + " StartTime: " + startTime + " EndTime: " + endTime + " Duration: "+ duration + " IsTimed: " + timed;
    }

}
