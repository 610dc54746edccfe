// Stand-in for Ping++'s PaymentActivity (com.pingplusplus.android), a billing service that is not
// rebuilt here. It takes no payment: it finishes at once with RESULT_OK and "pay_result" = "fail",
// which the app reads as a failed payment. Only a test may set testPaid to have it answer "success".
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    /** Set by tests only; the app never sets it, so a charge stays unpaid. */
    public static boolean testPaid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", testPaid ? "success" : "fail");
        setResult(RESULT_OK, result);
        finish();
    }
}
