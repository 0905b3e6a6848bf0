/*
 * Runs the SE-clean screen: it lists the cards to erase, backs them up, erases them while showing
 * each card's status, and then shows any cards that were not transferred. It is the view for
 * CleanSePresenter. onResume asks for the card list, and showCardList fills cleanCards and
 * transferCards. The confirm button starts a backup through CloudMifareCardBackupViewModel, whose
 * observed result calls presenter.cleanSe, and onCardStatusChanged updates rows as the presenter
 * reports progress. Failed cards go to CleanSeCardFailActivity with request code 1, and its result
 * either restarts the erase or shows the transfer list. Every exit goes through finishWithResult,
 * which reports to the optional CallbackParcelable and to the calling activity.
 */
package clean.se.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mvp.BasePresenter;

import tracking.OneTrackHelper;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CallbackParcelable;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CleanSeData;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.CleanSePresenter;
import com.miui.dalmedor.service.DaemonService;
import com.miui.tsmclient.ui.clean.CleanSeCardFailActivity;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.viewmodel.CloudMifareCardBackupViewModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CleanSeCardFragment extends BaseCardFragment<CardInfo> implements CleanSeView {
    private LinearLayout errorLayout;
    private TextView subTitleView;
    private TextView errorDescription;
    private Button cancelButton;
    private Button confirmDeleteButton;
    private Button retryButton;
    private Button deletingButton;
    private CloudMifareCardBackupViewModel viewModel;
    private CleanSePresenter presenter;
    private RecyclerView cardList;
    private CleanSeCardListAdapter cardAdapter;
    /**
     * Cards to erase. They are replaced by showCardList, by the retry list from the fail screen,
     * and by the list passed to onCardStatusChanged.
     */
    private List<CleanSeData> cleanCards;
    /**
     * Cards that were not transferred. They are forwarded to the fail screen, and their size is
     * reported as "key_transfer_card_count", or 0 when the list is null or empty.
     */
    private List<CleanSeData> transferCards;
    /**
     * Optional caller callback from "key_response". When it is present, finishWithResult also
     * reports through it and cancel first deactivates SE-activated cards.
     */
    private CallbackParcelable callback;
    /**
     * Set from the fail screen's result. Together with hasTransferCard, it makes onResume skip
     * reloading, so the retry or transfer state is not overwritten.
     */
    private boolean isRetryCard;
    private boolean hasTransferCard;
    private String sourceChannel;
    /**
     * Start point for the erase-duration metric. It is reset at each erase start and after each
     * card's status change, so each tracked duration covers one card.
     */
    private long lastEraseTime;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle arg = getArguments();
        // Both lists start empty so onResume and finishWithResult have lists to check before the
        // presenter delivers data.
        cleanCards = new ArrayList<>();
        transferCards = new ArrayList<>();
        if (arg != null) {
            callback = arg.getParcelable("key_response");
            sourceChannel = arg.getString("tsm_source_channel");
        }
        //fetch model
        viewModel = new ViewModelProvider(this).get(CloudMifareCardBackupViewModel.class);
        // Every emission of backup data starts an erase of cleanCards, whatever the result holds;
        // backupAllCards in the confirm handler is what causes the emission.
        viewModel.getBackupAllData().observe(this, this::onCardListLoaded);
    }

    /**
     * Hides the view and makes the window fully transparent with no dim, so neither the content
     * nor the dim stays visible while the activity finishes.
     */
    private void hideAndFinish(int result, Intent data) {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = 0.0f;
            lp.dimAmount = 0.0f;
            window.setAttributes(lp);
        }
        setResult2(result, data);
        finishActivity();
    }

    private void initViews(View view) {
        // Stays hidden until a posted height adjustment, the network-error state or the no-login
        // state makes it visible.
        view.setVisibility(View.INVISIBLE);

        errorLayout = view.findViewById(R.id.error_layout);
        errorLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.color.clean_se_card_layout_bg_color, null));
        errorDescription = view.findViewById(R.id.error_description);
        retryButton = view.findViewById(R.id.button_retry);
        // Retry after a network error hides the sheet again and requests the full card list;
        // showCardList or showNetworkError make the sheet visible again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.setVisibility(View.INVISIBLE);
                presenter.fetchCardList(true);
            }
        });

        subTitleView = (TextView) view.findViewById(R.id.sub_title);
        cardList = view.findViewById(R.id.card_list);
        cardList.setLayoutManager(new LinearLayoutManager(mActivity));
        cardAdapter = new CleanSeCardListAdapter(mActivity);
        cardList.setAdapter(cardAdapter);

        confirmDeleteButton = (Button) view.findViewById(R.id.confirm_delete_btn);
        confirmDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing to erase, the tap is ignored.
                if (CollectionUtils.isListEmpty(cleanCards)) {
                    return;
                }
                // Order matters: the cards are marked PROCESSING and the buttons are swapped
                // first. backupAllCards's result then reaches onCardListLoaded, which starts the
                // erase on cleanCards.
                markCardsProcessing();
                showDeletingState();
                viewModel.backupAllCards();
                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams()
                        .putParam("tsm_screenName", "cardDevice")
                        .putParam("tsm_clickId", "eraseYes");
                OneTrackHelper.track("tsm_pageClick", eventParams);
            }
        });

        cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        ViewUtils.setForceDarkAllowed(cancelButton, false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without erasing: when a callback is present, SE-activated cards are
                // deactivated first, and finishWithResult(false) returns RESULT_CANCELED.
                if (callback != null) {
                    DaemonService.deactivateSeActivatedCards(mActivity);
                }
                finishWithResult(false);
                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams()
                        .putParam("tsm_screenName", "cardDevice")
                        .putParam("tsm_clickId", "eraseSkipNo");
                OneTrackHelper.track("tsm_pageClick", eventParams);
            }
        });
        deletingButton = (Button) view.findViewById(R.id.deleting_btn);
        // The deleting button stays disabled during the erase. Once showNextButton enables it as
        // Next, tapping it finishes as a successful clean.
        deletingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(true);
            }
        });

        // Records one view event for each view creation, tagged with the caller's source channel.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams()
                .putParam("tsm_screenName", "cardDevice")
                .putParam("tsm_channel", sourceChannel);
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    private void updateContainerHeight() {
        View contentView = getView();
        if (contentView == null) {
            Logger.log("update container view height canceled cuz it is null!");
            return;
        }
        contentView.post(() -> {
            adjustContainerHeight(contentView);
        });
    }

    /**
     * Replaces cancel and confirm with a disabled deleting button, so no second erase or exit can
     * be started while an erase runs.
     */
    private void showDeletingState() {
        cancelButton.setVisibility(View.GONE);
        confirmDeleteButton.setVisibility(View.GONE);
        deletingButton.setVisibility(View.VISIBLE);
        deletingButton.setEnabled(false);
    }

    /**
     * Reuses the deleting button's slot, enabled and restyled as Next.
     */
    private void showNextButton() {
        cancelButton.setVisibility(View.GONE);
        confirmDeleteButton.setVisibility(View.GONE);
        deletingButton.setVisibility(View.VISIBLE);
        deletingButton.setEnabled(true);
        deletingButton.setText(R.string.clean_se_next);
        deletingButton.setTextColor(getResources().getColor(R.color.clean_se_card_skip_delete_btn_text_color));
        deletingButton.setBackgroundResource(R.drawable.blue_background_selector);
    }

    /**
     * Sets every card to PROCESSING and turns on status display, so each row shows progress until
     * onCardStatusChanged reports its result.
     */
    private void markCardsProcessing() {
        for (CleanSeData cardData : cleanCards) {
            cardData.setCleanSeStatus(CleanSeData.CleanSeStatus.PROCESSING);
        }
        cardAdapter.setShowStatus(true);
        cardAdapter.updateItems(cleanCards);
    }

    @Override
    public View createContentView(LayoutInflater containerInflater, ViewGroup container, Bundle savedInstanceState) {
        return containerInflater.inflate(R.layout.clean_se_card_fragment, container, false);
    }

    @Override
    protected int getExtraBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.clean_se_card_layout_margin_bottom);
    }

    @Override
    protected View getBottomAdjustView() {
        return getView();
    }

    @Override
    protected ViewGroup getInsetsTarget(View view) {
        return null;
    }

    @Override
    protected boolean isHorizontalMarginEnabled() {
        return false;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Request code 1 is the fail screen opened in openFailActivity. An OK result without data
        // counts as a finished clean.
        if (resultCode == Activity.RESULT_OK && 1 == requestCode) {
            if (data == null) {
                finishWithResult(true);
                return;
            }
            isRetryCard = data.getBooleanExtra("key_is_retry_card", false);
            hasTransferCard = data.getBooleanExtra("key_is_has_transfer_card", false);
            List<CleanSeData> retryCards = data.getParcelableArrayListExtra("key_retry_card");
            // Each list is replaced only when its extra is non-empty, so an absent extra keeps the
            // previous cleanCards or transferCards.
            if (!CollectionUtils.isListEmpty(retryCards)) {
                cleanCards = retryCards;
            }
            List<CleanSeData> transferCards = data.getParcelableArrayListExtra("key_transfer_card");
            if (!CollectionUtils.isListEmpty(transferCards)) {
                this.transferCards = transferCards;
            }

            // The fail screen sets only one of the retry and transfer flags, so normally only one
            // branch runs. Retry calls cleanSe directly and does not go through backupAllCards.
            if (isRetryCard) {
                markCardsProcessing();
                showDeletingState();
                updateContainerHeight();
                cardList.scrollToPosition(0);
                // The timer is reset so the first retried card's duration excludes the time spent
                // on the fail screen.
                lastEraseTime = System.currentTimeMillis();
                presenter.cleanSe(cleanCards);
            }
            if (hasTransferCard) {
                showTransferCards(this.transferCards);
            }
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(getView().findViewById(R.id.clean_se_parent), R.dimen.clean_se_card_layout_margin);
        updateContainerHeight();
    }

    /**
     * Same 70% cap as the fail screen, but the width bound here is the view's current width. With
     * a 2400 px screen the cap is 1680, so a measured 2000 px becomes 1680.
     */
    private void adjustContainerHeight(View contentView) {
        contentView.setVisibility(View.VISIBLE);

        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(contentView.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(DisplayUtils.getScreenHeight(mActivity), View.MeasureSpec.AT_MOST));
        int oldHeight = contentView.getHeight();
        int newHeight = contentView.getMeasuredHeight();
        // Limit the container to 70% of the screen height
        int maxHeight = (int) (DisplayUtils.getScreenHeight(mActivity) * 0.7);
        if (newHeight > maxHeight) {
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.height = maxHeight;
            contentView.requestLayout();
        } else {
            if (newHeight != oldHeight) {
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                layoutParams.height = newHeight;
                contentView.requestLayout();
            }
        }
    }

    /**
     * The ServiceResult is not inspected; any emission starts the erase.
     */
    private void onCardListLoaded(ServiceResult result) {
        lastEraseTime = System.currentTimeMillis();
        presenter.cleanSe(cleanCards);
    }

    /**
     * Reports the outcome twice: through the optional callback, with a success-message JSON under
     * "key_data" and the transfer-card count, and through the activity result with the same count.
     * The callback receives onSuccess in both cases. Only a successful clean marks the SE as
     * cleaned in preferences and returns RESULT_OK; otherwise the result is RESULT_CANCELED.
     */
    private void finishWithResult(boolean isCleanSuccess) {
        if (callback != null) {
            Bundle bundle = new Bundle();
            JSONObject json = new JSONObject();
            try {
                json.put("key_result_msg", mActivity.getString(R.string.clean_se_success_msg));
                bundle.putString("key_data", json.toString());
            } catch (JSONException e) {
            }
            bundle.putInt("key_transfer_card_count", CollectionUtils.isListEmpty(transferCards) ? 0 : transferCards.size());
            callback.onSuccess(bundle);
        }
        Intent data = new Intent();
        data.putExtra("key_transfer_card_count", CollectionUtils.isListEmpty(transferCards) ? 0 : transferCards.size());
        if (isCleanSuccess) {
            PreferenceUtils.markSeCleaned(mActivity);
            hideAndFinish(Activity.RESULT_OK, data);
        } else {
            hideAndFinish(Activity.RESULT_CANCELED, data);
        }
    }

    @Override
    protected BasePresenter createPresenter() {
        // Kept in a field so the click handlers, onResume and onCardListLoaded can call
        // fetchCardList and cleanSe.
        presenter = new CleanSePresenter();
        return presenter;
    }

    @Override
    public void showNetworkError() {
        // Empties the list, hides all three action buttons and shows the error with a retry
        // button. The view is made visible directly because no card list will arrive to trigger
        // the height adjustment.
        postHideProgress();
        cardAdapter.updateItems(new ArrayList<>());
        confirmDeleteButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        deletingButton.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorDescription.setText(R.string.no_network_error);
        retryButton.setVisibility(View.VISIBLE);
        View view = getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        updateContainerHeight();
    }

    @Override
    public void hideErrorLayout() {
        errorLayout.setVisibility(View.GONE);
    }

    @Override
    public void showCardList(List<CleanSeData> allCards, List<CleanSeData> untransferCards) {
        postHideProgress();
        // With both lists empty there is nothing to erase or show, so the screen finishes as a
        // success without user input.
        if (CollectionUtils.isListEmpty(allCards) && CollectionUtils.isListEmpty(untransferCards)) {
            finishWithResult(true);
            return;
        }

        cleanCards = allCards;
        transferCards = untransferCards;
        // Status is hidden on the initial confirm screen; markCardsProcessing turns it on when the
        // erase starts.
        cardAdapter.setShowStatus(false);
        cardAdapter.updateItems(cleanCards);

        cancelButton.setVisibility(View.VISIBLE);
        confirmDeleteButton.setVisibility(View.VISIBLE);
        deletingButton.setVisibility(View.GONE);
        deletingButton.setEnabled(false);
        updateContainerHeight();
    }

    @Override
    public void showNoLogin() {
        // No-login state: the message is shown and the cancel button is made visible as the way
        // out.
        errorLayout.setVisibility(View.VISIBLE);
        errorDescription.setTextColor(getResources().getColor(R.color.black));
        errorDescription.setText(R.string.clean_se_no_login);
        cancelButton.setVisibility(View.VISIBLE);
        View view = getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCardStatusChanged(List<CleanSeData> fullCards, int position) {
        // The received list replaces cleanCards, and only the row at position is redrawn, with its
        // status as payload, then scrolled into view. If that card's erase started at 10000 ms and
        // reports at 13500 ms, 3500 ms is logged, and the next card is measured from 13500.
        long endTime = System.currentTimeMillis();
        cleanCards = fullCards;
        cardAdapter.notifyItemChanged(position, cleanCards.get(position).getCleanSeStatus());
        cardList.scrollToPosition(position);

        CleanSeData cardData = cleanCards.get(position);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams()
                .putParam("tsm_screenName", "cardDevice")
                .putParam("tsm_eraseConsuming", endTime - lastEraseTime)
                .putParam("tsm_eraseResult", cardData.getCleanSeStatus() == CleanSeData.CleanSeStatus.SUCCESS)
                .putParam("tsm_cardType", cardData.getCardInfo().mCardName);
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
        lastEraseTime = endTime;
    }

    @Override
    public void showTransferCards(List<CleanSeData> cards) {
        // Switches the sheet to the untransferred cards with their own subtitle and a Next button,
        // and status display off.
        postHideProgress();
        subTitleView.setText(R.string.clean_se_untransfer_subtitle);
        transferCards = cards;
        cardAdapter.setShowStatus(false);
        cardAdapter.updateItems(transferCards);
        updateContainerHeight();
        showNextButton();
    }

    @Override
    public void showNextStep() {
        showNextButton();
    }

    @Override
    public void openFailActivity(List<CleanSeData> failCards) {
        // The fail screen receives the failed cards and the current transfer cards; its result
        // comes back to handleActivityResult under request code 1.
        Intent intent = new Intent(mActivity, CleanSeCardFailActivity.class);
        intent.putParcelableArrayListExtra("key_fail_card", new ArrayList<>(failCards));
        intent.putParcelableArrayListExtra("key_transfer_card", new ArrayList<>(transferCards));
        startActivityForResult(intent, 1);
    }

    @Override
    public void showLoading() {
        // The loading text is shown through the base class's showErrorDialog.
        showErrorDialog(R.string.card_list_loading);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading is skipped while a retry with cards is in progress or the transfer list is
        // being shown. Otherwise a partial card list is requested each time the fragment resumes.
        if (!CollectionUtils.isListEmpty(cleanCards)) {
            if (isRetryCard) {
                return;
            }
        }
        if (!CollectionUtils.isListEmpty(transferCards)) {
            if (hasTransferCard) {
                return;
            }
        }

        presenter.fetchCardList(false);
    }
}
