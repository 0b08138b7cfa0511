package com.teltetec.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON objects of a stored JSON array, in array order. toString writes them back as a JSON
 * array that the constructor reads again.
 */
public class JsonObjectList extends ArrayList<JSONObject> {

    private static final long serialVersionUID = 1L;

    /**
     * null, "" or text that is not a JSON array gives an empty list; elements that are not
     * objects are skipped.
     */
    public JsonObjectList(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    add(item);
                }
            }
        } catch (Exception e) {
            LogUtil.error("JsonObjectList", "parse " + e);
        }
    }

    @Override
    public String toString() {
        return new JSONArray(this).toString();
    }

}
