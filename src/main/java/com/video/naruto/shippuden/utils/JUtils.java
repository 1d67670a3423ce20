package com.video.naruto.shippuden.utils;

import org.json.JSONObject;

public class JUtils {

    /**
     * True when the key is present and its value is not null.
     */
    public boolean has(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key);
    }
}
