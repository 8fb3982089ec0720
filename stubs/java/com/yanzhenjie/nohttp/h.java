// Stand-in for the HTTP library's response headers (outside code); the status code is kept as the
// "ResponseCode" header so it survives the JSON form a()/b(String).
package com.yanzhenjie.nohttp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class h {
    private final Map<String, List<String>> a = new LinkedHashMap<>();

    public void a(String name, String value) {
        List<String> values = a.get(name);
        if (values == null) {
            values = new ArrayList<>();
            a.put(name, values);
        }
        values.add(value);
    }

    public String a() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, List<String>> e : a.entrySet()) {
                json.put(e.getKey(), new JSONArray(e.getValue()));
            }
        } catch (JSONException e) {
            k.a(e);
        }
        return json.toString();
    }

    public void b(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String name = keys.next();
            JSONArray values = object.getJSONArray(name);
            for (int i = 0; i < values.length(); i++) {
                a(name, values.getString(i));
            }
        }
    }

    public int n() {
        List<String> values = a.get("ResponseCode");
        return values == null || values.isEmpty() ? -1 : Integer.parseInt(values.get(0));
    }
}
