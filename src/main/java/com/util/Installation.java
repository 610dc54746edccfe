package com.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.MyApplication;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The install's id and the device and login info that goes with each server call.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID;
    private static Context context;
    /** Cached phone info; null makes the next call read it again. The token is read anew on each call. */
    public static Map<String, String> map;

    public static void initPhone(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** A UUID made on first use and kept in a file of the app. */
    public static synchronized String id(Context ctx) {
        if (sID == null) {
            File file = new File(ctx.getFilesDir(), INSTALLATION);
            try {
                if (!file.exists())
                    Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                sID = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    /** A new map each call: token, uuid, the app's version name and the device. */
    public static synchronized Map<String, String> getPhoneInfo() {
        if (map == null) {
            map = new HashMap<>();
            map.put("model", Build.MODEL);
            map.put("osVersion", Build.VERSION.RELEASE);
            if (context != null) {
                map.put("uuid", id(context));
                try {
                    map.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    map.put("version", "");
                }
            }
        }
        map.put("token", MyApplication.getToken());
        return new HashMap<>(map);
    }

    public static RequestParams getRequestParams() {
        return new RequestParams(getPhoneInfo());
    }
}
