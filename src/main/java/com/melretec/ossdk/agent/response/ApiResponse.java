/*
 * Parses a JSON reply into a code, a message and a data object; the reply counts as a success only
 * when code is 1. Malformed JSON gives code -1 with null message and data.
 */
package com.melretec.ossdk.agent.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    private int code;
    private JSONObject data;
    private String message;
    public ApiResponse(String jsonString) {
        code = 0;
        data = null;
        JSONObject root = null;
        try {
            root = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            code = -1;
        }
        if (root != null) {
            // A missing "code" key yields 0, which is not a success.
            code = root.optInt("code");
            message = root.optString("message");
            data = root.optJSONObject("data");
        }
    }
    public boolean isSuccess() {
        return code == 1;
    }
    public JSONObject getData() { return data; }
    /**
     * These accessors fall back to "" or 0 when data is absent.
     */
    public String getString(String key) { return data == null ? "" : data.optString(key); }
    public int getInt(String key) { return data == null ? 0 : data.optInt(key); }
    public String getMessage() {return message;}
    public int getCode(){
        return code;
    }
}
