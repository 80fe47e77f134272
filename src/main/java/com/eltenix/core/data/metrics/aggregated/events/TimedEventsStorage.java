/*
 * Tracks open timed event records by event name and a per-name slot id. addTimedEvent opens a
 * record and returns its id, endCustomEvent closes and removes it, and updateDurations credits an
 * active time window to every open record. Slot ids run from 0 to 99 and are chosen by getFreeId.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class TimedEventsStorage implements Serializable
{
    private static final long serialVersionUID = 5L;
    public static final String NAME = TimedEventsStorage.class.getSimpleName();

    private HashMap<String, HashMap<Integer, CustomEventRecord>> eventRecords;

    public TimedEventsStorage() {
        eventRecords = new HashMap<String, HashMap<Integer, CustomEventRecord>>();
    }

    public final int addTimedEvent(String name, CustomEventParams params) {
        HashMap<Integer, CustomEventRecord> eventRecordsList = eventRecords.get(name);
        int timer = 0;
        // The first record for a name takes slot 0. Later records get a free or reclaimed slot, or
        // -1 when none is chosen.
        if(eventRecordsList == null){
            eventRecordsList = new HashMap<Integer, CustomEventRecord>();
            eventRecordsList.put(0, new CustomEventRecord(params, true));
            eventRecords.put(name, eventRecordsList);
        }else{
            timer = getFreeId(eventRecordsList);
            if(timer < 0 || timer >= 100){
                timer = -1;
            }else{
                // When every slot is taken, this put replaces the record in the reclaimed slot,
                // discarding that record.
                eventRecordsList.put(timer, new CustomEventRecord(params, true));
            }
        }
		return timer;
	}

    public final CustomEventRecord endCustomEvent(String name, int timerId, CustomEventParams params) {
        HashMap<Integer, CustomEventRecord> recordsList = eventRecords.get(name);
        CustomEventRecord record = null;
        if(recordsList != null){
            record = recordsList.get(timerId);
            if(record != null) {
                record.endEvent(params);
            }
            // The slot is freed even when no record was found, and null is returned for an unknown
            // name or id.
            recordsList.remove(timerId);
        }
        return record;
    }

    public final void updateDurations(long startTime, long endTime)
    {
    	try
    	{
	        if(eventRecords != null && eventRecords.size() > 0){
		        for (Iterator< HashMap<Integer, CustomEventRecord>> it = eventRecords.values().iterator(); it.hasNext(); ) {
			        HashMap<Integer, CustomEventRecord> item = it.next();
			        for(CustomEventRecord record : item.values()){
				        record.updateDuration(startTime, endTime);
			        }
		        }
	        }
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Returns the lowest empty slot in 0..99. If all 100 are full, it returns the slot with the
     * earliest start time strictly before now, with ties keeping the lower id, or -1 if no start
     * time is earlier than now. For example, with slots 0 and 1 filled and slot 2 empty, it
     * returns 2.
     */
    public final int getFreeId(HashMap<Integer, CustomEventRecord> recordsList){
        int changeId = -1;
        long lastChangeTime = DeviceUtils.getCurrentUnixTime();
        for(int i=0; i<100; i++){
            CustomEventRecord customEventRecord = recordsList.get(i);
            if(customEventRecord == null){
                changeId = i;
                break;
            }
            else {
                if(lastChangeTime > customEventRecord.getStartTime()){
                    changeId = i;
                    lastChangeTime = customEventRecord.getStartTime();
                }
            }
        }
        return changeId;
    }
}
