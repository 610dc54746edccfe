/*
 * Drives NetworkManager's request methods against one AppServer that is shared by every test in
 * the class. Both callback kinds, HttpRequestHandler and HttpResultProcess, record each outcome as
 * a prefixed string in the shared got list. reply() pumps the main looper until an outcome
 * arrives, so each request is followed by exactly one reply() that reads its outcome in order.
 */
package com.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activity.start.LoginInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.server.AppServer;
import com.util.HttpResultProcess;
import com.util.MD5;
import com.util.NetworkUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The envelope's outcomes through NetworkManager's handlers, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkManagerTest {
    static AppServer server;
    final List<String> got = new ArrayList<>();
    /**
     * Holds the object passed to the last onSuccess. Tests cast it to LoginInfo after register or
     * Login.
     */
    Object data;

    final HttpRequestHandler handler = new HttpRequestHandler<Object>() {
        public void onSuccess(String msg, Object data) { NetworkManagerTest.this.data = data; got.add("success " + msg); }
        public void onFailure(String msg) { got.add("failure " + msg); }
        public void tokenFailure(String msg) { got.add("token " + msg); }
    };

    final HttpResultProcess process = new HttpResultProcess() {
        public void succeed(String message, String data) { got.add("succeed " + data); }
        public void failed(String message) { got.add("failed " + message); }
        public void error(String message) { got.add("error " + message); }
        public void noLogin(String message) { got.add("noLogin " + message); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // BASE_URL is a static field, so it is pointed again before every test at the one server
        // started for the class.
        NetworkUtil.BASE_URL = server.baseUrl();
    }

    /**
     * Runs up to 500 rounds of a 10 ms sleep plus a main-looper idle, about five seconds in all,
     * so that callbacks posted to the main thread get to run. It removes and returns the oldest
     * outcome, or returns null if nothing arrived.
     */
    private String reply() throws InterruptedException {
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return got.isEmpty() ? null : got.remove(0);
    }

    /**
     * Arguments alternate key and value. For example, params("mobile", m, "type", "1") puts two
     * entries.
     */
    private static RequestParams params(String... pairs) {
        RequestParams params = new RequestParams();
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        return params;
    }

    /**
     * Asks for an SMS code, then registers using the code the server generated for that number,
     * with the password sent as an MD5 hash and encode 1. It returns the LoginInfo from the
     * registration reply.
     */
    private LoginInfo register(String mobile) throws InterruptedException {
        NetworkManager.SetSendSmsCode(RuntimeEnvironment.getApplication(), params("mobile", mobile, "type", "1"), handler);
        assertEquals("success 验证码已发送", reply());
        NetworkManager.Register(RuntimeEnvironment.getApplication(), params("mobile", mobile, "password", MD5.getMD5("secret"),
                "encode", "1", "smsCode", server.smsCode(mobile), "uuid", "u1", "age", "30", "gender", "1", "nickName", "张三"), handler);
        assertEquals("success 注册成功", reply());
        return (LoginInfo) data;
    }

    @Test
    public void loginHandsTheAccountToTheCaller() throws Exception {
        String userId = register("13800000001").getUserId();
        // Here the password is sent plain with encode 2, not in the hashed form used at
        // registration, and the login must still reach the same account.
        NetworkManager.Login(RuntimeEnvironment.getApplication(), params("mobile", "13800000001", "password", "secret", "encode", "2"), handler);
        assertEquals("success 登录成功", reply());
        assertEquals(userId, ((LoginInfo) data).getUserId());
        // The token is checked only by its length, 36 characters.
        assertEquals(36, ((LoginInfo) data).getToken().length());
    }

    @Test
    public void loginFailsOnAWrongPassword() throws Exception {
        register("13800000002");
        // Cleared so the assertNull below shows that a failed login passes no data.
        data = null;
        NetworkManager.Login(RuntimeEnvironment.getApplication(), params("mobile", "13800000002", "password", MD5.getMD5("wrong"), "encode", "1"), handler);
        assertEquals("failure 手机号或密码错误", reply());
        assertNull(data);
    }

    @Test
    public void anUnknownTokenAsksToLogInAgain() throws Exception {
        // The same stale token must end in tokenFailure on the handler path and in noLogin on the
        // HttpResultProcess path.
        NetworkManager.ChangeUserInfo(RuntimeEnvironment.getApplication(), params("token", "stale", "nickName", "李四"), handler);
        assertEquals("token 登录已失效，请重新登录", reply());
        NetworkManager.setStatue(new AsyncHttpClient(), params("token", "stale", "createdAt", "x", "status", "0"), process);
        assertEquals("noLogin 登录已失效，请重新登录", reply());
    }

    @Test
    public void resultProcessGetsTheDataOrTheServersMessage() throws Exception {
        NetworkManager.getShopUrl(new AsyncHttpClient(), new HashMap<String, String>(), process);
        // substring(8) strips the "succeed " prefix, which is 7 letters plus a space, leaving the
        // JSON data string.
        assertEquals("http://www.vendor.example/index/shop", new JSONObject(reply().substring(8)).getString("shopUrl"));
        String token = register("13800000003").getToken();
        // The token is valid, but the createdAt matches no reminder, so the server's message
        // arrives through failed.
        NetworkManager.setStatue(new AsyncHttpClient(), params("token", token, "createdAt", "2024-01-01 08:00:00", "status", "0"), process);
        assertEquals("failed 提醒不存在", reply());
    }

    @Test
    public void aReplyThatCannotBeReadIsAFailureNotASuccessWithoutData() {
        // No server is involved here: the wrapped handler is called directly. A status 1 reply
        // with an empty data object and a body that is not JSON must each end in onFailure.
        WrappedAsyncHttpResponseHandler<LoginInfo> wrapped = new WrappedAsyncHttpResponseHandler<LoginInfo>(
                RuntimeEnvironment.getApplication(), LoginInfo.class, "on_save", handler, "data", true);
        wrapped.onSuccess(200, null, "{\"status\":1,\"data\":{}}".getBytes());
        wrapped.onSuccess(200, null, "<html>502</html>".getBytes());
        assertEquals("[failure 数据解析错误, failure 数据解析错误]", got.toString());
    }
}
