package com.miui.tsmclient.ui.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.dalmedor.smartcard.handler.SmartCardReader;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.nfc.NfcReadCardWarningFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts NfcReadCardWarningFragment (the handler screen that also opens door cards), handing it the intent's extras as its arguments with the tag the
 * intent brought under "tag". The activity owns the card reader its screens use; while it is in
 * front it gets the tags held to the phone, and each new tag starts a new read.
 */
public class NfcReadCardActivity extends BaseActivity {
    private NfcReadCardWarningFragment fragment;
    private SmartCardReader smartCardReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smartCardReader = new SmartCardReader(this);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            showHandler(getIntent());
        } else {
            fragment = (NfcReadCardWarningFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    private void showHandler(Intent intent) {
        Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        args.putParcelable("tag", intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        fragment = new NfcReadCardWarningFragment();
        fragment.setArguments(args);
        ViewUtils.replaceContentFragment(this, fragment, false);
    }

    public SmartCardReader getSmartCardReader() {
        return smartCardReader;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null) {
            showHandler(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        smartCardReader.startPoll();
    }

    @Override
    protected void onPause() {
        smartCardReader.stopPoll();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        smartCardReader.shutdown();
        super.onDestroy();
    }
}
