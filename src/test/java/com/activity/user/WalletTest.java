/*
 * Tests recharging, the balance and the paged expense list against the AppServer started by
 * App.server(). dialogShown, balance, pay, pull and entries are shared helpers: pay selects the
 * first price, waits for the payment request and feeds back a result, while pull fakes a drag
 * gesture and entries counts the expense rows. Each test logs in through SettingsTest.login()
 * where it needs an account, and setUp clears Installation.map beforehand.
 */
package com.activity.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.HomeActivity;
import com.activity.setting.ChooseMoneyActivity;
import com.activity.setting.SettingsTest;
import com.fenrozo.siping.TorviTra.R;
import com.google.gson.JsonObject;
import com.host.App;
import com.library.PullToRefreshExpandableListView;
import com.pingplusplus.android.PaymentActivity;
import com.server.AppServer;
import com.util.Installation;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Recharge, balance and expenses, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Before
    public void setUp() throws Exception {
        App.server();
        Installation.map = null;
    }

    static boolean dialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Also false when no dialog has been shown at all.
        return d != null && d.isShowing();
    }

    static String balance(Activity info) throws Exception {
        TextView money = info.findViewById(R.id.user_last_money);
        // App.await polls up to 200 times, 25 ms apart; if the ￥ text never appears, the current
        // text is still returned and the caller's assertion fails.
        App.await(() -> money.getText().toString().startsWith("￥"));
        return money.getText().toString();
    }

    /**
     * Pays for the first price on the list; gives the toast. With paid null the payment stand-in answers; a test
     * alone may answer "success" in its place.
     */
    static String pay(ChooseMoneyActivity choose, String paid) throws Exception {
        ListView list = choose.findViewById(R.id.choose_money_listView);
        // Position 0 is the 10-yuan price, which is why the request must carry "amount":1000.
        list.performItemClick(list.getChildAt(0), 0, 0);
        String charge = "com.pingplusplus.android.PaymentActivity.CHARGE";
        // Only peeks, so the started intent is still there for getNextStartedActivityForResult to
        // consume below.
        App.await(() -> shadowOf(choose).peekNextStartedActivityForResult() != null
                && shadowOf(choose).peekNextStartedActivityForResult().intent.hasExtra(charge));
        Intent request = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertTrue(request.getStringExtra(charge).contains("\"amount\":1000"));
        if (paid != null) {
            // A non-null result is delivered directly as RESULT_OK with a pay_result extra,
            // without running the payment screen.
            shadowOf(choose).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("pay_result", paid));
            return App.toast();
        }
        // Otherwise the real PaymentActivity is built from the same request, and its result code
        // and intent are passed back to the chooser.
        ShadowActivity payment = shadowOf(Robolectric.buildActivity(PaymentActivity.class, request).setup().get());
        shadowOf(choose).receiveResult(request, payment.getResultCode(), payment.getResultIntent());
        return App.toast();
    }

    @Test
    public void rechargeFromSettingsStaysUnpaidAndLeavesTheBalance() throws Exception {
        // logged out, the price list is refused and its loading dialog closes
        ChooseMoneyActivity refused = App.launch(ChooseMoneyActivity.class);
        // Logged out, the price request is refused; the wait ends once the loading dialog is gone.
        App.await(() -> !dialogShown());
        assertFalse(dialogShown());
        refused.finish();

        SettingsTest.login();
        HomeActivity home = App.launch(HomeActivity.class);
        home.findViewById(R.id.home_more).performClick();
        home.findViewById(R.id.setting_recharge).performClick();
        ChooseMoneyActivity choose = (ChooseMoneyActivity) App.follow(home);
        ListView list = choose.findViewById(R.id.choose_money_listView);
        App.await(() -> list.getChildCount() == 3);
        assertTrue(App.texts(list).startsWith("充值10元\n￥10\n充值30元"));
        // With no injected result, the payment screen's own answer leads to the failure toast.
        assertEquals("支付失败！", pay(choose, null));

        home.findViewById(R.id.image_title_left).performClick();
        // The left title button opens the user info screen; ￥0 shows that the failed payment left
        // the balance unchanged.
        assertEquals("￥0 充值", balance(App.follow(home)));

        assertEquals("支付成功！", pay(choose, "success"));
        assertEquals(30, shadowOf(choose).getResultCode());
    }

    static void pull(PullToRefreshExpandableListView view, float dy) {
        long t = SystemClock.uptimeMillis();
        // The drag starts in the vertical middle at x=10; a negative dy moves upward in two steps,
        // half then all of dy, 10 ms apart, before lifting.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    static int entries(PullToRefreshExpandableListView view) {
        ExpandableListAdapter adapter = view.getRefreshableView().getExpandableListAdapter();
        int n = 0;
        // Counts child rows over all groups; group headers are not counted.
        for (int g = 0; g < adapter.getGroupCount(); g++) n += adapter.getChildrenCount(g);
        return n;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void expensesComePageByPageAndComingBackShowsTheFirstPage() throws Exception {
        String mobile = SettingsTest.login();
        // Reflection reaches AppServer's private accounts map, keyed by mobile number, and the
        // account's changes list, so that 25 expense records are seeded without going through
        // HTTP.
        Field accounts = AppServer.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        Object account = ((Map<String, ?>) accounts.get(App.server)).get(mobile);
        Field changes = account.getClass().getDeclaredField("changes");
        changes.setAccessible(true);
        for (int i = 1; i <= 25; i++) {
            JsonObject change = new JsonObject();
            // Each record is one hour (3600000 ms) later than the previous one, and its score is i
            // as text, so record 25 is the latest.
            change.addProperty("spendTime", 1488326400000L + i * 3600000L);
            change.addProperty("objectType", 1);
            change.addProperty("score", String.valueOf(i));
            ((List<JsonObject>) changes.get(account)).add(change);
        }

        UserInfoActivity info = App.launch(UserInfoActivity.class);
        info.findViewById(R.id.user_expense).performClick();
        ActivityController<ExpenseActivity> ctl = Robolectric.buildActivity(ExpenseActivity.class,
                shadowOf(info).getNextStartedActivity()).setup();
        PullToRefreshExpandableListView list = ctl.get().findViewById(R.id.expense_listView);
        // The first page holds 20 of the 25 records.
        App.await(() -> entries(list) == 20);
        // coming back shows the newest page again
        ctl.pause().resume();
        App.await(() -> !dialogShown());
        assertEquals(20, entries(list));
        assertEquals("25", ((com.model.Expense.Score) list.getRefreshableView().getExpandableListAdapter().getChild(0, 0)).getScore());

        // Scrolling to the last row puts the list at its end, so the upward pull asks for the next
        // page.
        list.getRefreshableView().setSelection(list.getRefreshableView().getCount() - 1);
        ShadowLooper.idleMainLooper();
        pull(list, -400);
        // The second page adds the remaining 5 records, giving 25.
        App.await(() -> entries(list) == 25);
        assertEquals(25, entries(list));
        pull(list, -400);
        // A third pull finds nothing more, shows the "没有更多数据了" toast and leaves the count at 25.
        App.await(() -> "没有更多数据了".equals(App.toast()));
        assertEquals(25, entries(list));
    }
}
