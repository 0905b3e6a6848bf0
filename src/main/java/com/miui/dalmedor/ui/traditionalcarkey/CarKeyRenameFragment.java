/*
 * Renames a card. onPostCreate reads the card and an entry mode from the arguments, and the view
 * shows the current name. On commit, the name is validated and the trimmed name is written into
 * the card, which goes to CardInfoViewModel. The observed result either closes the screen,
 * returning the updated card, or shows an error toast. Entry mode 1 adds a quick-pick hint and
 * makes leaving by back report success.
 */
package com.miui.dalmedor.ui.traditionalcarkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.tsmclient.util.LeadingSpaceInputFilter;
import com.miui.dalmedor.util.NextPayLinkUtils;
import com.miui.dalmedor.util.QuickPickCardHelper;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.CardInfoViewModel;

import java.util.regex.Pattern;

import com.miui.dalmedor.ui.door.ClearableEditText;

public class CarKeyRenameFragment extends ProgressFragment {
    private ClearableEditText nameEditText;
    private TextView errorTip;
    private View commitButton;
    private CardInfoViewModel viewModel;

    private CardInfo cardInfo;
    private int intentFrom;

    /**
     * Hides the error tip on any edit, so a message shown by validateName lasts only until the
     * text next changes.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            errorTip.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the tip for the first failing rule and returns false. The empty check runs first, so
     * an empty field gets the invalid-name text. For example, Car 1 passes while Car-1 fails on
     * the hyphen.
     */
    private boolean validateName() {
        String name = nameEditText.getText().toString();

        if (name.isEmpty()) {
            errorTip.setText(R.string.entrance_card_name_invalid);
            errorTip.setVisibility(View.VISIBLE);
            return false;
        }

        // Only CJK characters, Latin letters, digits and spaces are allowed
        Pattern invalidPattern = Pattern.compile("[^\\u4E00-\\u9FA5A-Za-z0-9 ]");
        if (invalidPattern.matcher(name).find()) {
            errorTip.setText(R.string.traditional_car_key_rename_error_tip);
            errorTip.setVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }

    /**
     * Observer of the view model result. Progress is hidden in both cases. On failure the screen
     * stays open, so the user can edit the name and commit again.
     */
    private void onRenameResult(ServiceResult result) {
        postHideProgress();

        if (result.isSuccess()) {
            Toast.makeText(mAppContext, R.string.entrance_card_rename_success, Toast.LENGTH_SHORT).show();
            // The returned card carries the new name, because onCommitClicked wrote it into
            // cardInfo before the update.
            Intent intent = new Intent();
            intent.putExtra("card_info", cardInfo);
            setResult2(Activity.RESULT_OK, intent);
            finishActivity();
        } else {
            Toast.makeText(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message), Toast.LENGTH_SHORT).show();
        }
    }

    private void onCommitClicked(View v) {
        if (!validateName()) {
            return;
        }

        if (cardInfo == null) {
            return;
        }

        showErrorDialog(R.string.handle_loading);
        // The name is written into the shared cardInfo before updateCard, and onRenameResult sends
        // this same object back on success.
        cardInfo.mCardName = nameEditText.getText().toString().trim();
        viewModel.updateCard(cardInfo);
    }

    @Override
    public void onAccountBound() {
        super.onAccountBound();
        // Reached from the activity's back key. Opened with key_intent_from 1, leaving reports
        // RESULT_OK. Any other value, including 0, reports RESULT_CANCELED.
        if (intentFrom == 1) {
            setResultCode(Activity.RESULT_OK);
        } else {
            setResultCode(Activity.RESULT_CANCELED);
        }
        finishActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameEditText = view.findViewById(R.id.rename_card);
        nameEditText.setText(cardInfo.mCardName);
        nameEditText.addTextChangedListener(textWatcher);
        LeadingSpaceInputFilter.addToTextView(nameEditText);

        errorTip = view.findViewById(R.id.error_tip);

        commitButton = view.findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(v -> onCommitClicked(v));

        LinearLayout hint_ll = view.findViewById(R.id.hint_ll);
        TextView issue_hint = view.findViewById(R.id.issue_hint);
        // The hint row appears only in entry mode 1. Its text depends on whether quick pick is
        // enabled for this card, and only the unset variant is parsed as HTML.
        if (intentFrom == 1) {
            hint_ll.setVisibility(View.VISIBLE);
            boolean isEnabledQuickCard = QuickPickCardHelper.enableQuickPickCard(mAppContext, cardInfo);
            issue_hint.setText(isEnabledQuickCard ? getString(R.string.paynext_result_issue_success_new_setting_quick_card_hint) : Html.fromHtml(getString(R.string.paynext_result_issue_success_new_unsetting_quick_card_hint)));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // Without arguments there is no card to rename, so the screen closes at once.
        if (bundle == null) {
            finishActivity();
            return;
        }

        cardInfo = bundle.getParcelable("card_info");
        // Bundle.getInt returns 0 when the key is absent, which counts as the non-1 case
        // everywhere intentFrom is checked.
        intentFrom = bundle.getInt("key_intent_from");
        if (cardInfo.isTraditionalCarKeyCard()) {
            NextPayLinkUtils.sendDoublePressPowerIntent(getActivity(), cardInfo);
        }
        // The view model is scoped to the hosting activity, and its result is observed with the
        // activity as lifecycle owner.
        viewModel = new ViewModelProvider(mActivity).get(CardInfoViewModel.class);
        viewModel.getResult().observe(mActivity, this::onRenameResult);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.traditional_car_key_rename_fragment, container, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the watcher from the edit text being torn down. onViewCreated attaches it again
        // to the next one.
        nameEditText.removeTextChangedListener(textWatcher);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Runs after the base update, so the commit button ends up with its own horizontal margin.
        ViewUtils.setMarginHorizontal(commitButton, R.dimen.button_common_horizontal_margin);
    }
}
