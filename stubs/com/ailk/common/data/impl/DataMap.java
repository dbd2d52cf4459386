package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the com.ailk.common.data library's DataMap: a map read from and written as JSON.
 */
public class DataMap extends HashMap<String, Object> implements IData {

    public DataMap() {
    }

    public DataMap(String json) throws JSONException {
        this(new JSONObject(json));
    }

    private DataMap(JSONObject object) throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, toData(object.get(key)));
        }
    }

    private static Object toData(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return new DataMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            IDataset list = new DatasetList();
            for (int i = 0; i < array.length(); i++) {
                list.add(toData(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public IDataset getDataset(String name) {
        return (IDataset) get(name);
    }

    @Override
    public String toString() {
        return new JSONObject(this).toString();
    }
}
