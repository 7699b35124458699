// Stand-in for the Play Store's purchase screen behind a BUY_INTENT: the buy is never completed, it ends as cancelled by the user.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InAppBillingBuyStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", InAppBillingStandInService.RESULT_USER_CANCELED);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
