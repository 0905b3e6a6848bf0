/*
 * Renames a Mifare card and, when the card supports personal art, lets the user pick a card face
 * before saving. onPostCreate reads the arguments and resources, and onViewCreated builds the name
 * field, a four-column grid of preset names and the art choices, then loads the art list over the
 * network. Committing checks the input, then on an IO thread updates the art and the card before
 * returning the card as an OK result. An intentFrom of 1, tracked as the issue-finish screen,
 * changes the default name, the result code on back, the hints shown and the tracking screen name.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.DoorCardArtsListInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.model.CardModel;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.widget.CountdownDialogBuilder;
import com.miui.dalmedor.ui.widget.LocalBorderLayout;
import com.miui.tsmclient.ui.widget.LocalVisualCheckGroup;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayLinkUtils;
import com.miui.dalmedor.util.QuickPickCardHelper;
import com.miui.dalmedor.util.ViewUtils;

import callback.LoggingObserver;

import network.RequestManager;
import network.ResultCallback;
import network.RpcResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import com.miui.dalmedor.ui.door.ClearableEditText;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.MifareCardNameAdapter;
import com.miui.dalmedor.ui.ItemClickTouchListener;
import com.miui.dalmedor.ui.GridSpacingItemDecoration;

import tsm.request.DoorCardArtsListRequest;
import request.UpdateCardArtRequest;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MifareCardRenameFragment extends BaseCardFragment<MifareCardInfo> {
    private ClearableEditText nameEditText;
    private TextView reminderView;
    private TextView issueHintView;
    private String[] cardNameList;
    private RecyclerView nameOptionsView;
    private int horizontalSpacing;
    private int verticalSpacing;
    private MifareCardNameAdapter nameAdapter;
    /**
     * Adapter position of the highlighted preset name, or NO_POSITION until the first tap.
     */
    private int selectedNameIndex = RecyclerView.NO_POSITION;
    private CardModel cardModel;
    private DoorCardArtsListRequest artListRequest;
    private TextView faceTipView;
    private LocalVisualCheckGroup faceOptionsGroup;
    /**
     * Set only when the loaded art list is non-empty and the card supports personal art. While it
     * is non-empty, committing requires selectedArt.
     */
    private List<DoorCardArtsListInfo.ArtInfo> artInfoList;
    /**
     * Set when the user checks an art option; while it is null, updateArtImage does nothing.
     */
    private DoorCardArtsListInfo.ArtInfo selectedArt;

    /**
     * Read from "key_intent_from"; when arguments are missing it stays 0 and behaves as an
     * ordinary rename.
     */
    private int intentFrom;
    /**
     * The running rename. onDestroy unsubscribes it so its callbacks do not run on a destroyed
     * fragment.
     */
    private Subscription subscription;
    private Button commitButton;
    private CountdownDialogBuilder confirmDialog;
    /**
     * Hides the keyboard before committing. The click is tracked even when commitRename stops on a
     * validation toast.
     */
    private View.OnClickListener commitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_commit) {
                ViewUtils.setSoftInputVisible(mActivity, nameEditText, false);
                commitRename();

                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_clickId", "Finish")
                        .putParam("tsm_screenName", intentFrom == 1 ? "mifareIssueFinish" : "renameFinish");
                OneTrackHelper.track("tsm_pageClick", params);
            }
        }
    };
    /**
     * Also hides the preset-name grid, which is shown only with personal art.
     */
    private void hideArtViews() {
        nameOptionsView.setVisibility(View.GONE);
        faceTipView.setVisibility(View.GONE);
        faceOptionsGroup.setVisibility(View.GONE);
    }

    /**
     * Static so that it can be passed as a method reference to the dialog's positive button.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void loadArtList() {
        if (mCardInfo == null) return;
        // Cancels any earlier art request, so only the newest one delivers results.
        RequestManager.getInstance(getContext()).cancel(artListRequest);
        showProgress();
        setProgressCancelable(false);

        artListRequest = new DoorCardArtsListRequest(mCardInfo.getProductId(), new ResultCallback<DoorCardArtsListInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, DoorCardArtsListInfo failResult) {
                Logger.warn("queryArtList onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);

                // Results arriving after the fragment is no longer active are dropped without
                // touching the views.
                if (!isFragmentActive()) {
                    return;
                }
                hideProgress();
                hideArtViews();
            }

            @Override
            public void onSuccess(DoorCardArtsListInfo artsListInfo) {
                Logger.debug("queryArtList onSuccess called.");

                if (!isFragmentActive()) {
                    return;
                }
                hideProgress();
                // Without personal art support, the name grid and art views stay hidden. With it,
                // the name grid is shown, and the art views are shown only when the list is
                // non-empty.
                if (mCardInfo.isSupportPersonalArt()) {
                    if (!artsListInfo.isEmpty()) {
                        faceTipView.setVisibility(View.VISIBLE);
                        faceOptionsGroup.setVisibility(View.VISIBLE);
                        artInfoList = artsListInfo.getArtInfoList();
                        // Passes the card's current art URL together with the options.
                        faceOptionsGroup.setData(artInfoList, mCardInfo.mCardArt);
                    } else {
                        hideArtViews();
                    }
                    nameOptionsView.setVisibility(View.VISIBLE);
                } else {
                    hideArtViews();
                }
            }
        });
        RequestManager.getInstance(getContext()).enqueue(artListRequest);
    }

    private void showConfirmDialog(String msg, String positiveBtn) {
        // Dismisses any dialog still showing, so that only one confirm dialog is open at a time.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = new CountdownDialogBuilder(getActivity());
        confirmDialog.setTitle(getString(R.string.door_card_confirm_title));
        confirmDialog.setMessage(msg);
        // An empty label adds no positive button.
        if (!TextUtils.isEmpty(positiveBtn)) {
            confirmDialog.setPositiveButton(positiveBtn, MifareCardRenameFragment::dismissDialog, 3);
        }
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Runs the request synchronously with execute, so it is called only from the IO-thread
     * callable in commitRename.
     */
    private void updateArtImage() {
        if (selectedArt == null) return;
        UpdateCardArtRequest updateRequest = new UpdateCardArtRequest(mCardInfo, selectedArt);

        try {
            RpcResult rpcResult = RequestManager.getInstance(mAppContext).execute(updateRequest);
            // The local art URL changes only when the RPC succeeds and the chosen art has a
            // non-empty image URL.
            if (rpcResult.isSuccess() && !TextUtils.isEmpty(selectedArt.getImageUrl())) {
                mCardInfo.mCardArt = selectedArt.getImageUrl();
            }
            Logger.debug("updateArt " + (rpcResult.isSuccess() ? "success" : "fail"));
        } catch (IOException e) {
            Logger.error("failed to updateArt", e);
        }
    }

    /**
     * Checks run in a fixed order: non-empty name, card present, then an art choice whenever art
     * options exist. Each failed check stops before the progress dialog appears.
     */
    private void commitRename() {
        if (nameEditText.getText().length() < 1) {
            Toast.makeText(mAppContext, R.string.entrance_card_name_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        if (mCardInfo == null) return;

        if (artInfoList != null && !artInfoList.isEmpty() && selectedArt == null) {
            Toast.makeText(mAppContext, R.string.nextpay_mifare_card_rename_select_art_info_tips, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressMessage(getString(R.string.handle_loading));
        if (cardModel == null) {
            // The model is created on first commit and reused after that; onDestroy releases it.
            cardModel = ModelBase.createInstance(mAppContext, CardModel.class);
        }
        // The name is written into mCardInfo before the background work, so updateCard sends the
        // new name.
        mCardInfo.mCardName = nameEditText.getText().toString();

        subscription = Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() throws Exception {
                // The art update runs first and never throws, so its failure cannot block the
                // rename. The callable's result is the updateCard outcome alone.
                updateArtImage();
                return cardModel.updateCard(mCardInfo);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {

                    @Override
                    public final void onNext(ServiceResult result) {
                        hideProgress();
                        if (result.isSuccess()) {
                            Toast.makeText(mAppContext, R.string.entrance_card_rename_success, Toast.LENGTH_SHORT).show();

                            final Intent data = new Intent();
                            // Returns the updated card, including any new art URL, as the
                            // "card_info" extra with RESULT_OK.
                            data.putExtra("card_info", mCardInfo);
                            setResult2(Activity.RESULT_OK, data);
                            finishActivity();
                        } else {
                            // On failure the screen stays open with the mapped error message, so
                            // the user can retry.
                            Toast.makeText(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message),  Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public final void onError(Throwable throwable) {
                        Logger.error("updateCardInfo error occurred", throwable);
                        hideProgress();
                        Toast.makeText(mAppContext, R.string.error_common,  Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result replaces the card, with the "card_info" extra of the returned intent.
        if (resultCode == Activity.RESULT_OK) {
            mCardInfo = data.getParcelableExtra("card_info");
        }
    }

    @Override
    public boolean onBackPressed() {
        finishWithResult();
        return true;
    }

    /**
     * Shared by back and home. With intentFrom 1 the result is RESULT_OK even when nothing was
     * renamed; otherwise it is RESULT_CANCELED.
     */
    protected void finishWithResult() {
        if (intentFrom == 1) {
            setResultCode(Activity.RESULT_OK);
        } else {
            setResultCode(Activity.RESULT_CANCELED);
        }
        finishActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        commitButton = view.findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(commitClickListener);
        nameEditText = view.findViewById(R.id.rename_card);
        String cardName = getString(R.string.entrance_card_name_home);
        // The stored name is used when present. For card types 0 and 1 with intentFrom 1, it is
        // replaced by the default home name. An empty stored name also falls back to that default.
        if (!TextUtils.isEmpty(mCardInfo.mCardName)) {
            cardName = mCardInfo.mCardName;
            int mifareCardType = mCardInfo.mMifareCardType;
            if ((mifareCardType == 0 || mifareCardType == 1) && intentFrom == 1) {
                cardName = getString(R.string.entrance_card_name_home);
            }
        }
        nameEditText.setText(cardName);

        nameOptionsView = view.findViewById(R.id.name_options);
        ViewUtils.setForceDarkAllowed(nameOptionsView, false);
        nameAdapter = new MifareCardNameAdapter();
        // The spacings and cardNameList come from onPostCreate, so that method must already have
        // run.
        nameOptionsView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        nameOptionsView.addItemDecoration(new GridSpacingItemDecoration(horizontalSpacing, verticalSpacing));
        nameOptionsView.setAdapter(nameAdapter);
        nameAdapter.setItems(Arrays.asList(cardNameList));
        nameOptionsView.addOnItemTouchListener(new ItemClickTouchListener(nameOptionsView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
                String name = nameAdapter.getItem(position);
                nameEditText.setText(name);
                nameEditText.setSelection(name.length());
                // Tapping the name that is already selected only rewrites the text. Otherwise the
                // old child is disabled and the tapped one enabled, so the enabled state marks the
                // selection.
                if (position != selectedNameIndex) {
                    // On the first tap the index is NO_POSITION (-1), and ViewGroup.getChildAt
                    // returns null for it, so nothing is disabled.
                    View selectedItem = nameOptionsView.getChildAt(selectedNameIndex);
                    if (selectedItem != null) {
                        selectedItem.setEnabled(false);
                    }
                    viewHolder.itemView.setEnabled(true);
                    viewHolder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    selectedNameIndex = position;
                }
            }
        });

        faceTipView = view.findViewById(R.id.face_tv);
        faceOptionsGroup = view.findViewById(R.id.face_options);
        faceOptionsGroup.setOnTagCheckListener(new LocalBorderLayout.OnCheckedListener() {
            @Override
            public void onChecked(ViewGroup group, int index) {
                // The index maps straight into artInfoList. The tracking id is 1-based, so index 0
                // is sent as "themeCard1".
                selectedArt = artInfoList.get(index);

                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_clickId", "themeCard" + (index + 1))
                        .putParam("tsm_screenName", intentFrom == 1 ? "mifareIssueFinish" : "renameFinish");
                OneTrackHelper.track("tsm_pageClick", params);
            }
        });
        reminderView = view.findViewById(R.id.reminder_text_view);
        loadArtList();
        LinearLayout hintLayout = view.findViewById(R.id.hint_ll);
        issueHintView = view.findViewById(R.id.issue_hint);
        if (intentFrom == 1) {
            // A card still waiting for data to be written gets a confirm dialog with its waiting
            // time formatted into the message.
            if (mCardInfo.isWaitingToWriteDataStatus()) {
                showConfirmDialog(String.format(getString(R.string.door_card_confirm_msg2), mCardInfo.getWaitingTime()), getString(R.string.door_card_alert_button_roger));
            }

            hintLayout.setVisibility(View.VISIBLE);
            // The result of enabling quick pick decides the hint: plain text when it returns true,
            // parsed HTML when it returns false.
            boolean hasWallet = QuickPickCardHelper.enableQuickPickCard(mAppContext, mCardInfo);
            issueHintView.setText(hasWallet ? (CharSequence) getString(R.string.paynext_result_issue_success_new_setting_quick_card_hint) : Html.fromHtml(getString(R.string.paynext_result_issue_success_new_unsetting_quick_card_hint)));

            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_screenName", "renameFinish");
            int verificationTips;
            // Waiting status takes priority. A card that is both waiting and has encrypted data
            // prepared is tracked as 2, then prepared only as 1, and neither as 0.
            if (mCardInfo.isWaitingToWriteDataStatus()) {
                verificationTips = 2;
            } else if (mCardInfo.isEncryptedDataPrepared()) {
                verificationTips = 1;
            } else {
                verificationTips = 0;
            }
            params.putParam("tsm_mifareVerificationTips", verificationTips);
            params.putParam("tsm_mifareType", getArguments().getInt("type"));
            OneTrackHelper.track("tsm_dalmeDorFragment", params);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        horizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.nextpay_mifare_card_rename_name_options_horizontal_spacing);
        verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.nextpay_mifare_card_rename_name_options_vertical_spacing);
        // Progress dialogs on this screen cannot be cancelled by the user.
        setProgressCancelable(false);
        cardNameList = getResources().getStringArray(R.array.entrance_card_name_list);
        Bundle args = getArguments();
        if (args != null) {
            intentFrom = args.getInt("key_intent_from");
            mCardInfo = args.getParcelable("card_info");
        }

        // Runs on every post-create with whatever card the arguments provided.
        NextPayLinkUtils.sendDoublePressPowerIntent(getActivity(), mCardInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mifare_card_rename_fragment, container, false);
    }

    @Override
    public boolean onHomeItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onHomeItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // change actionbar title
        final ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.nextpay_door_card_edit_card_name));
        }
    }

    @Override
    public void onDestroy() {
        // Stops the rename callbacks, releases the model and closes the dialog before the base
        // teardown.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (cardModel != null) {
            cardModel.release();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(commitButton, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(reminderView, R.dimen.button_common_horizontal_margin);
        // Refreshes the art group after the margins change.
        faceOptionsGroup.refresh();
    }
}
