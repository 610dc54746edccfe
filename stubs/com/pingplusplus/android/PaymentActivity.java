// Stand-in for Ping++'s PaymentActivity (com.pingplusplus.android), a billing service that is not
// rebuilt here. It takes no payment: it finishes at once with RESULT_OK and "pay_result" = "fail",
// which the app reads as a failed payment.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", "fail");
        setResult(RESULT_OK, result);
        finish();
    }
}
