package com.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads the server's reply {"status", "message", "data"}: 1 hands the data's JSON text to succeed,
 * -1 goes to noLogin, any other status to failed; a reply that is no such JSON goes to error.
 */
public class JsonObjectProcessor {
    public static void doJson(byte[] body, HttpResultProcess process) {
        if (process == null)
            return;
        try {
            JSONObject response = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String message = response.optString("message");
            int status = response.getInt("status");
            if (status == 1)
                process.succeed(message, response.optString("data"));
            else if (status == -1)
                process.noLogin(message);
            else
                process.failed(message);
        } catch (JSONException e) {
            process.error(e.toString());
        }
    }
}
