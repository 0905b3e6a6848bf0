/*
 * Shows the cards whose erase failed and lets the user retry them, skip them, or open an
 * account-return screen for a single card. onPostCreate reads the failed list from the
 * "key_fail_card" argument into mFailCardList, onViewCreated hands it to the adapter, and
 * handleActivityResult removes entries as return-card screens report success. Each way out (retry,
 * skip, or the list becoming empty) calls setResult2 and then finishActivity. The result carries
 * either the retry list or the merged fail-plus-transfer list, together with the transfer cards
 * from the "key_transfer_card" argument. The view starts invisible and only becomes visible when
 * the posted height adjustment runs.
 */
package clean.se.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CleanSeData;
import com.miui.dalmedor.service.DaemonService;
import com.miui.tsmclient.ui.clean.CleanSeReturnCardAccountActivity;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class CleanSeCardFailFragment extends BaseCardFragment<CardInfo> {
    private TextView mTitle;
    private TextView mSubTitle;
    private RecyclerView mCardListView;
    private FailCardListAdapter mAdapter;
    /**
     * Cards still shown as failed. restoreFailCards guarantees a non-null list,
     * handleActivityResult shrinks it, and it is extended with the transfer cards when the screen
     * is left through skip or through an emptied list.
     */
    private List<CleanSeData> mFailCardList;

    /**
     * Skip keeps the failed cards. After SE-activated cards are deactivated, the transfer cards
     * from the arguments are appended to mFailCardList and the whole merged list is returned under
     * "key_transfer_card" with the has-transfer flag. For example, 2 failed cards plus 1 transfer
     * card return a list of 3.
     */
    private void onSkipClicked(View view) {
        DaemonService.deactivateSeActivatedCards(mActivity);
        Bundle arguments = getArguments();
        if (arguments != null) {
            ArrayList<CleanSeData> cardList = arguments.getParcelableArrayList("key_transfer_card");
            mFailCardList.addAll(cardList);
        }
        Intent data = new Intent();
        data.putExtra("key_is_has_transfer_card", true);
        data.putParcelableArrayListExtra("key_transfer_card", new ArrayList<>(mFailCardList));
        setResult2(Activity.RESULT_OK, data);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams()
                .putParam("tsm_screenName", "cardDevice")
                .putParam("tsm_clickId", "eraseSkip");
        OneTrackHelper.track("tsm_pageClick", eventParams);
        finishActivity();
    }

    /**
     * Retry returns the current failed list under "key_retry_card" with the retry flag. It passes
     * the argument's transfer cards through unchanged so the caller still has them after the
     * retry.
     */
    private void onRetryClicked(View view) {
        Intent data = new Intent();
        data.putExtra("key_retry_card", new ArrayList<>(mFailCardList));
        data.putExtra("key_is_retry_card", true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            ArrayList<CleanSeData> cardList = arguments.getParcelableArrayList("key_transfer_card");
            data.putParcelableArrayListExtra("key_transfer_card", new ArrayList<>(cardList));
        }
        setResult2(Activity.RESULT_OK, data);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams()
                .putParam("tsm_screenName", "cardDevice")
                .putParam("tsm_clickId", "eraseAgain");
        OneTrackHelper.track("tsm_pageClick", eventParams);
        finishActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept hidden until adjustContainerHeight runs from the callback posted by
        // updateContainerHeight, so the sheet is not seen at its unmeasured height.
        view.setVisibility(View.INVISIBLE);
        mTitle = view.findViewById(R.id.title);
        mTitle.setText(R.string.clean_se_fail_fragment_title);
        mSubTitle = view.findViewById(R.id.sub_title);
        mSubTitle.setText(R.string.clean_se_fail_fragment_subtitle);
        mCardListView = view.findViewById(R.id.card_list);

        // The layout's cancel button is reused as Retry and its confirm-delete button as Skip.
        Button cancelBtn = view.findViewById(R.id.cancel_btn);
        cancelBtn.setText(R.string.clean_se_retry);
        cancelBtn.setOnClickListener(this::onRetryClicked);
        Button confirmDeleteBtn = view.findViewById(R.id.confirm_delete_btn);
        confirmDeleteBtn.setText(R.string.clean_se_skip_delete);
        confirmDeleteBtn.setOnClickListener(this::onSkipClicked);

        mAdapter = new FailCardListAdapter(mActivity);
        mCardListView.setLayoutManager(new LinearLayoutManager(mActivity));
        mCardListView.setAdapter(mAdapter);
        // Tapping a row opens the return-card-account screen for that card, and its result comes
        // back to handleActivityResult.
        mAdapter.setOnItemClickListener(this::openReturnCardAccount);
        mAdapter.updateItems(mFailCardList);
        updateContainerHeight();
    }

    /**
     * Request code 100 must match the check in handleActivityResult.
     */
    private void openReturnCardAccount(CleanSeData data) {
        // Only the card's CardInfo is sent, under "card_info"; the matching result is read from
        // "AFTER_SALE_SUCCESS".
        Intent intent = new Intent(getActivity(), CleanSeReturnCardAccountActivity.class);
        intent.putExtra("card_info", data.getCardInfo());
        startActivityForResult(intent, 100);
    }

    /**
     * Measures the content with at-most specs bounded by the screen width and height, then sets
     * its layout height to the measured height capped at 70% of the screen height. With a 2000 px
     * screen and a measured 1600 px, the cap of 1400 is applied. With a measured 900 px and a
     * current 1200 px, the height becomes 900.
     */
    private void adjustContainerHeight(View contentView) {
        // Becoming VISIBLE here is what first shows the view that onViewCreated hid.
        contentView.setVisibility(View.VISIBLE);

        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(DisplayUtils.getScreenWidth(mActivity), View.MeasureSpec.AT_MOST),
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
            // When the measured height equals the current height, no layout pass is requested.
            if (newHeight != oldHeight) {
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                layoutParams.height = newHeight;
                contentView.requestLayout();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Fills mFailCardList from the arguments before any click or result handler uses it.
        restoreFailCards(getArguments());
    }

    /**
     * Falls back to an empty list when the bundle or the extra is absent, so size(), addAll and
     * the adapter never receive null.
     */
    private void restoreFailCards(Bundle bundle) {
        if (bundle != null) {
            mFailCardList = bundle.getParcelableArrayList("key_fail_card");
        }
        if (mFailCardList == null) {
            mFailCardList = new ArrayList<>();
        }
    }

    @Override
    public View createContentView(LayoutInflater containerInflater, ViewGroup container, Bundle savedInstanceState) {
        return containerInflater.inflate(R.layout.clean_se_card_fail_fragment, container, false);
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
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Re-applies the horizontal margin to the parent and then repeats the height calculation
        // after the margin change.
        ViewUtils.setMarginHorizontal(requireView().findViewById(R.id.clean_se_fail_parent), R.dimen.clean_se_card_layout_margin);
        updateContainerHeight();
    }

    /**
     * Posting defers the measurement to the view's message queue, after the current layout work;
     * if the fragment has no view, nothing is scheduled.
     */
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

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches openReturnCardAccount; other codes and non-OK results are
        // ignored.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            CardInfo result = data.getParcelableExtra("AFTER_SALE_SUCCESS");
            // Removes only the first card whose card type equals the returned CardInfo's type, and
            // TextUtils.equals treats two nulls as equal. For example, with [A, B, A] and a result
            // of type A, only index 0 is removed.
            for (int i = 0; i < mFailCardList.size(); i++) {
                if (TextUtils.equals(result.mCardType, mFailCardList.get(i).getCardInfo().mCardType)) {
                    mFailCardList.remove(i);
                    break;
                }
            }
            // When the last failed card is resolved, the screen closes. With no transfer cards it
            // returns RESULT_OK without data; otherwise it returns the transfer cards with the
            // has-transfer flag, the same shape as skip. If there are no arguments, it falls
            // through without finishing.
            if (CollectionUtils.isListEmpty(mFailCardList)) {
                Bundle arguments = getArguments();
                if (arguments != null) {
                    ArrayList<CleanSeData> cardList = arguments.getParcelableArrayList("key_transfer_card");
                    if (CollectionUtils.isListEmpty(cardList)) {
                        setResult2(Activity.RESULT_OK, null);
                    } else {
                        mFailCardList.addAll(cardList);
                        Intent resultData = new Intent();
                        resultData.putExtra("key_is_has_transfer_card", true);
                        resultData.putParcelableArrayListExtra("key_transfer_card", new ArrayList<>(mFailCardList));
                        setResult2(Activity.RESULT_OK, resultData);
                    }
                    finishActivity();
                    return;
                }
            } else {
                // Redraws the whole list because a row was removed.
                mAdapter.notifyDataSetChanged();
            }
            // Re-measures because fewer rows can shrink the sheet below its current height.
            updateContainerHeight();
        }
    }
}
