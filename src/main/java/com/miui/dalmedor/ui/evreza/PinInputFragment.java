/*
 * Asks for a PIN of at least four characters while showing the card art passed in the arguments.
 * Next forwards all fragment arguments, plus the PIN and the attempt count, to
 * CarKeyAddSharingKeyActivity with request code 1. Arguments are read in onPostCreate, and cardArt
 * is used when the view is created. An OK result from that screen finishes this one with OK, and
 * so does pressing back.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclient.ui.evreza.CarKeyAddSharingKeyActivity;

import miuix.appcompat.app.AppCompatActivity;

public class PinInputFragment extends ProgressFragment {
    private View headLayout;

    private TextView pinInput;
    private TextView errorMsgView;
    private ImageView cardArtView;
    private View nextButton;

    private String cardArt;

    /**
     * Starts from the "pinAttempt" argument and can be replaced through setPinAttemptFromIntent.
     * It is forwarded unchanged with each Next.
     */
    private int pinAttempt;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ActionBarUtils.enableHomeAsUp((AppCompatActivity) getActivity());

        headLayout = view.findViewById(R.id.head_layout);

        errorMsgView = view.findViewById(R.id.tv_error_msg);
        pinInput = view.findViewById(R.id.et_pin);
        pinInput.addTextChangedListener(pinWatcher);

        cardArtView = view.findViewById(R.id.iv_card_art);
        // ic_transport_default is passed as the default image for the card art.
        ViewUtils.loadImage(cardArt, cardArtView, R.drawable.ic_transport_default);

        nextButton = view.findViewById(R.id.next);
        nextButton.setOnClickListener(v -> onNextClicked(v));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_device_pin_fragment, parent, false);
    }


    private final TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // ignored
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // ignored
        }

        // Widens letter spacing only while there is text, and hides any validation error on every
        // edit.
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                pinInput.setLetterSpacing(0.4f);
            } else {
                pinInput.setLetterSpacing(0f);
            }
            errorMsgView.setVisibility(View.GONE);

        }
    };

    /**
     * An empty PIN shows the title text as the error. Fewer than four characters shows the length
     * error, so "123" fails and "1234" passes. There is no upper limit.
     */
    private boolean validatePin() {
        String pin = pinInput.getText().toString();
        if (TextUtils.isEmpty(pin)) {
            errorMsgView.setText(R.string.car_key_device_pin_title);
            errorMsgView.setVisibility(View.VISIBLE);
            return false;
        } else if (pin.length() < 4) {
            errorMsgView.setText(R.string.car_key_device_pin_error);
            errorMsgView.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    private void onNextClicked(View button) {
        if (validatePin()) {
            Intent intent = new Intent(mActivity, CarKeyAddSharingKeyActivity.class);
            // The activity gets a copy of every argument, not only the PIN fields.
            intent.putExtras(getArguments());
            intent.putExtra("pinAttempt", pinAttempt);
            intent.putExtra("pin", pinInput.getText().toString());
            startForResult(intent, 1);
        }
    }

    public void setPinAttemptFromIntent(Intent intent) {
        pinAttempt = intent.getIntExtra("pinAttempt", 0);
    }

    /**
     * A missing bundle is replaced by an empty one, so pinAttempt becomes 0 and cardArt null.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        pinAttempt = bundle.getInt("pinAttempt");
        cardArt = bundle.getString("cardArt");
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        super.onActivityResult(i, i1, intent);

        // Only an OK result for request 1 finishes this screen. Any other result leaves the user
        // here to retry.
        if (i == 1 && i1 == Activity.RESULT_OK) {
            setResultCode(i1);
            finishActivity();
        }
    }

    @Override
    public void onDestroyView() {
        pinInput.removeTextChangedListener(pinWatcher);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Back also reports RESULT_OK to the caller before finishing.
        setResultCode(Activity.RESULT_OK);
        finishActivity();
        return true;
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();

        ViewUtils.setMarginHorizontal(headLayout, R.dimen.car_key_set_name_horizontal_margin);
        ViewUtils.setMarginHorizontal(nextButton, R.dimen.button_common_horizontal_margin);
    }
}
