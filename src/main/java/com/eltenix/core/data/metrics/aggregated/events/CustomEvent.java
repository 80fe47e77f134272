/*
 * Collects custom event records grouped by event name and serializes them to JSON. Each
 * constructor seeds the map with a single record under the given name. addEntry merges another
 * event's groups into this one, size counts records across all names, and toJSON emits one object
 * per name holding that name's serialized records. The eventName field keeps only the constructing
 * name, while the map may hold several names after merging.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent>
{
    private String eventName;
    /**
     * Maps an event name to its records in the order they were added; each constructor starts with
     * exactly one list holding one record.
     */
    private HashMap<String, ArrayList<CustomEventRecord>> recordsByEvent;

    public CustomEvent(String name)
    {
        this(name, null, false);
    }

    public CustomEvent(String name, CustomEventParams params)
    {
        this(name, params, false);
    }

    /**
     * A null params is passed through to the record unchanged, so the record then has no start
     * parameters.
     */
    public CustomEvent(String name, CustomEventParams params, boolean isTimed)
    {
        super("Custom Event", "ce");
        eventName = name;
        recordsByEvent = new HashMap<String, ArrayList<CustomEventRecord>>();
        recordsByEvent.put(name, new ArrayList<CustomEventRecord>());
        recordsByEvent.get(name).add(new CustomEventRecord(params, isTimed));
    }

    public CustomEvent(String eventName, CustomEventRecord customEventRecord)
    {
        super("Custom Event", "ce");
        this.eventName = eventName;
        this.recordsByEvent = new HashMap<String, ArrayList<CustomEventRecord>>();
        recordsByEvent.put(eventName, new ArrayList<CustomEventRecord>());
        recordsByEvent.get(eventName).add(customEventRecord);
    }

    public final String getEventName()
    {
        return eventName;
    }

    @Override
	public final boolean addEntry(CustomEvent metric)
    {
        if (metric != null)
        {
            for (Map.Entry<String, ArrayList<CustomEventRecord>> metricEvents : metric.recordsByEvent.entrySet())
            {
                // An unseen name adopts the incoming list object itself rather than a copy, so
                // both events then refer to that same list.
                if(this.recordsByEvent.get(metricEvents.getKey()) == null){
                    this.recordsByEvent.put(metricEvents.getKey(), metricEvents.getValue());
                }else{
                    this.recordsByEvent.get(metricEvents.getKey()).addAll(metricEvents.getValue());
                }
            }
            return true;
        }
        return false;
    }

    @Override
	public final int size()
    {
        // Counts records, not names: two names holding 3 and 2 records give 5.
        int size = 0;
        for (ArrayList<CustomEventRecord> customEventRecords : recordsByEvent.values())
        {
            size += customEventRecords.size();
        }
        return size;
    }

    @Override
	public final JSONObject toJSON() {
        JSONObject dataObj = new JSONObject();
        // The output shape is {"entries":[{"name":..., "entries":[record, ...]}, ...]}, with name
        // order following HashMap iteration. On a JSON error the stack trace is printed and the
        // partly filled object is still returned.
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, ArrayList<CustomEventRecord>> eventsByName : this.recordsByEvent.entrySet())
            {
                JSONObject metricObj = new JSONObject();
                metricObj.put("name", eventsByName.getKey());
                JSONArray recordsObjArr = new JSONArray();
                for (CustomEventRecord record : eventsByName.getValue())
                {
                    recordsObjArr.put(record.toJSON());
                }
                metricObj.put("entries", recordsObjArr);
                entries.put(metricObj);
            }
            dataObj.put("entries", entries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataObj;
    }

}
