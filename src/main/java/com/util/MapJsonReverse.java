package com.util;

import com.google.gson.Gson;

import java.util.Map;

public class MapJsonReverse {
    /** The map as the text of a JSON object. */
    public static String toJson(Map<String, String> map) {
        return new Gson().toJson(map);
    }
}
