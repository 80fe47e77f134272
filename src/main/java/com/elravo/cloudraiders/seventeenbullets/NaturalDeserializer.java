/*
 * Turns a Gson JSON tree into plain Java values by recursion. deserialize dispatches on the
 * element kind and builds lists and maps by calling itself for each child. handlePrimitive chooses
 * the narrowest of Integer, Long and Double that holds a number exactly.
 */
package com.elravo.cloudraiders.seventeenbullets;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserializer registered for Object so that parsed responses hold plain values: whole numbers
 * as Integer (Long when out of int range), other numbers as Double, strings, booleans,
 * objects as HashMap<String, Object> and arrays as ArrayList<Object>.
 */
public class NaturalDeserializer implements JsonDeserializer<Object> {

    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Both a Java null and a JSON null give null, so null entries are kept inside lists and
        // maps.
        if (json == null || json.isJsonNull()) {
            return null;
        } else if (json.isJsonPrimitive()) {
            return handlePrimitive(json.getAsJsonPrimitive());
        } else if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            ArrayList<Object> list = new ArrayList<Object>(array.size());
            for (JsonElement element : array) {
                // Children are converted in array order with the same typeOfT; context is passed
                // along but never used.
                list.add(deserialize(element, typeOfT, context));
            }
            return list;
        } else {
            JsonObject object = json.getAsJsonObject();
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(entry.getKey(), deserialize(entry.getValue(), typeOfT, context));
            }
            return map;
        }
    }

    private Object handlePrimitive(JsonPrimitive json) {
        if (json.isBoolean()) {
            return json.getAsBoolean();
        } else if (json.isString()) {
            return json.getAsString();
        }
        // Numbers are read as BigDecimal, so the range checks below see the exact decimal value.
        BigDecimal number = json.getAsBigDecimal();
        try {
            // intValueExact throws only on a nonzero fraction or on overflow. For example, 42 and
            // 2.0 both give Integer 42 and 2, while 3000000000 falls through to Long.
            return number.intValueExact();
        } catch (ArithmeticException notInt) {
        }
        try {
            return number.longValueExact();
        } catch (ArithmeticException notLong) {
        }
        // Reached for fractions such as 1.5 and for values beyond long, such as 1e30, both
        // returned as double.
        return number.doubleValue();
    }
}
