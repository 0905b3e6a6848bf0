package com.miui.tsmclient.ui.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.dalmedor.smartcard.handler.SmartCardReader;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.nfc.NfcCardHandlerFragment;
import com.miui.dalmedor.util.UiUtils;

/**
 * Hosts NfcCardHandlerFragment, handing it the intent's extras as its arguments with the tag the
 * intent brought under "tag". The activity owns the card reader its screens use; while it is in
 * front it gets the tags held to the phone, and each new tag starts a new read.
 */
public class NfcReadCardActivity extends BaseActivity {
    private NfcCardHandlerFragment fragment;
    private SmartCardReader smartCardReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smartCardReader = new SmartCardReader(this);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            showHandler(getIntent());
        } else {
            fragment = (NfcCardHandlerFragment) getFragmentManager().findFragmentByTag(NfcCardHandlerFragment.class.getName());
        }
    }

    private void showHandler(Intent intent) {
        Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        args.putParcelable("tag", intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        fragment = new NfcCardHandlerFragment();
        fragment.setArguments(args);
        UiUtils.replaceFragment(this, fragment, false);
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
