package com.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.AppServer;
import com.util.MD5;
import com.util.NetworkUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the server stand-in in-process, and the screens joined as the app joins them. */
public class App {
    public static AppServer server;
    public static final TimeZone ZONE = TimeZone.getDefault();

    /** Starts the server stand-in once and points the address setting at it. */
    public static AppServer server() throws Exception {
        if (server == null) {
            server = AppServer.start(0);
        }
        NetworkUtil.BASE_URL = server.baseUrl();
        return server;
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent());
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        intent.setClassName("com.fenrozo.siping.TorviTra", type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the given one started last (null if none). */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null
                : launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Runs posted work until the condition holds (HTTP replies arrive through the main looper). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts a person sees on the screen, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Posts a form to the server stand-in (key, value, …) and gives back its reply. */
    public static JsonObject post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static int accounts;

    /** A mobile number that no account on the server stand-in holds yet. */
    public static String mobile() {
        return String.format("139%08d", ++accounts);
    }

    /** Registers a new account with password "123456" on the server stand-in and gives its token. */
    public static String register(String mobile) throws Exception {
        post("/user/sendSmsCode", "mobile", mobile, "type", "1");
        return post("/user/register", "mobile", mobile, "password", MD5.getMD5("123456"), "encode", "1",
                "smsCode", server.smsCode(mobile)).getAsJsonObject("data").get("token").getAsString();
    }

    /** The wheels of the popup picker shown last. */
    public static List<NumberPicker> wheels() {
        List<NumberPicker> found = new ArrayList<>();
        wheels(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().getDecorView(), found);
        return found;
    }

    private static void wheels(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                wheels(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Turns the wheels of the popup picker shown last to these rows and presses "确定". */
    public static void pick(int... rows) {
        for (int i = 0; i < rows.length; i++) {
            wheels().get(i).setValue(rows[i]);
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Pins the local clock to the given time of day (hours) by choosing the time zone; tests restore ZONE after. */
    public static void clock(double hours) {
        long now = System.currentTimeMillis(), day = 86400000L;
        long offset = (((long) (hours * 3600000) - now % day) % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "T"));
    }
}
