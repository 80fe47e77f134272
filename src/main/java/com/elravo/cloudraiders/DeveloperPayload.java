package com.elravo.cloudraiders;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The developer payload sent with a purchase request: what the game asked for in payForItem.
 * The store hands it back with the purchase, so a delivered purchase tells the game what it paid for.
 */
public class DeveloperPayload
{
    public String itemID;
    public int type;
    public int code;
    public int amount;
    public int cents;
    public String json;

    /**
     * Fields are stored as given, with no checks.
     */
    public static DeveloperPayload MakePayload(String itemID, int type, int code, int amount, int cents, String json)
    {
        DeveloperPayload pl = new DeveloperPayload();
        pl.itemID = itemID;
        pl.type = type;
        pl.code = code;
        pl.amount = amount;
        pl.cents = cents;
        pl.json = json;
        return pl;
    }

    /** Reads a payload string made by GetPayloadString; null when it is not one. */
    public static DeveloperPayload FromString(String payload)
    {
        // Any exception gives null, so text that is not a JSON object is never taken for a
        // payload.
        try
        {
            JSONObject o = new JSONObject(payload);
            // Missing keys read as "" or 0, so a partial object still parses.
            return MakePayload(o.optString("item"), o.optInt("type"), o.optInt("code"),
                    o.optInt("amount"), o.optInt("cents"), o.optString("json", null));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * E.g. item "gold", type 1, code 2, amount 100, cents 99 becomes
     * {"item":"gold","type":1,"code":2,"amount":100,"cents":99}.
     */
    public String GetPayloadString()
    {
        JSONObject o = new JSONObject();
        try
        {
            o.put("item", itemID);
            o.put("type", type);
            o.put("code", code);
            o.put("amount", amount);
            o.put("cents", cents);
            if (json != null)
                o.put("json", json);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return o.toString();
    }
}
