package com.miui.dalmedor.ui.dcep;

import android.os.Bundle;
import android.widget.Button;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;

/**
 * The guide to the problems a hardware wallet on the secure element can meet (NFC off, no
 * account, element not ready), which the wallet SDK service opens for its caller. The caller
 * waits on the response in "key_response": read to the end, it gets a result; left with back, an
 * error.
 */
public class DCEPProblemsGuideActivity extends BaseActivity {
    private MiTsmResponseParcelable mResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dcep_problems_guide);
        mResponse = getIntent().getParcelableExtra("key_response");
        Button confirm = findViewById(R.id.dcep_problems_guide_confirm);
        confirm.setOnClickListener(v -> {
            if (mResponse != null) {
                mResponse.notifyResult(new Bundle());
                mResponse = null;
            }
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Left any other way (back, task removed): the waiting caller is told so.
        if (mResponse != null) {
            mResponse.notifyError(1, "guide closed");
            mResponse = null;
        }
        super.onDestroy();
    }
}
