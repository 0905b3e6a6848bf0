/*
 * Presents the deduct cashier options for a card and returns the user's choice to the hosting
 * activity. The arguments supply the card info and the deduct channel ids. Once the view exists,
 * those ids drive a load through CashierList, and its callback either fills the adapter or swaps
 * the list for an error panel. A loading view shows during the load, and both showError and
 * refreshCashier hide it first. Tapping a row toggles it in the adapter; the pay button maps the
 * selected pay type back to a channel id, sets RESULT_OK with the choice and finishes.
 */
package dranonex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.pay.CashierList;
import com.miui.dalmedor.ui.pay.DranoNexAdapter;
import com.miui.dalmedor.ui.widget.GifAnimationProgressLayout;
import com.miui.dalmedor.util.ViewUtils;

import callback.BulletinCallback;

import java.util.Arrays;
import java.util.List;

public class DranoNexFragment extends ProgressFragment {

    private CardInfo cardInfo;

    /**
     * Channel ids from the arguments; they are both the load request in onViewCreated and the
     * lookup table that onPayClicked matches pay types against.
     */
    private String[] deductChannels;

    private DranoNexAdapter adapter;
    /**
     * Created lazily in loadCashierList and then kept, so a later call reuses infos already
     * loaded; disposed in onDestroy.
     */
    private CashierList cashierList;

    private ListView toolList;
    private Button payButton;

    private View errorLayout;
    private TextView errorDescription;

    private GifAnimationProgressLayout loadingView;

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Hides the loader and the content before showing the error panel; a null or empty message
     * falls back to the text ErrorMessages maps from errorCode.
     */
    private void showError(int errorCode, String errorMessage) {
        hideLoading();
        setContentVisible(false);
        errorLayout.setVisibility(View.VISIBLE);
        errorDescription.setText(TextUtils.isEmpty(errorMessage) ? ErrorMessages.getErrorMessage(mAppContext, errorCode, null) : errorMessage);
    }

    /**
     * The error panel's button closes the screen with RESULT_CANCELED; nothing is reloaded here.
     */
    private void onRetryClicked(View view) {
        setResultCode(Activity.RESULT_CANCELED);
        finishActivity();
    }

    /**
     * Selection state lives in the adapter; onPayClicked later reads it back through
     * getSelectedItem.
     */
    private void onItemClicked(AdapterView<?> adapterView, View view, int position, long l) {
        adapter.toggleView(position);
    }

    private void onPayClicked(View view) {
        PaymentToolsResponseInfo.CashierInfo cashierInfo = adapter.getSelectedItem();
        // Find the deduct channel whose upper-cased id equals the selected pay type
        String channelId = "";
        // Each id is upper-cased before it is compared, but the id is kept in its own case; e.g.
        // ids {"card01", "card02"} with pay type "CARD02" give channelId "card02". With no match,
        // channelId keeps its initial value.
        for (String id : deductChannels) {
            if (TextUtils.equals(id.toUpperCase(), cashierInfo.getPayType())) {
                channelId = id;
                break;
            }
        }

        // The result carries the matched channel id, the pay type and the selected entry's string
        // back to the caller.
        Intent data = new Intent();
        data.putExtra("authChannel", channelId);
        data.putExtra("payChannel", cashierInfo.getPayType());
        data.putExtra("encryptedData", cashierInfo.getEntryString());

        mActivity.setResult(Activity.RESULT_OK, data);
        finishActivity();

        // Logs the click with the matched channel id as the chosen recharge method.
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "chooseDebitMethod").putParam("tsm_autoRechargeMethod", channelId)
                .putParam("tsm_clickId", "agree");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * Infos already held by cashierList are shown without a new request; otherwise they load
     * asynchronously, and the callback routes to showError or refreshCashier.
     */
    private void loadCashierList(List<String> channelIds) {
        if (cashierList == null)
            cashierList = new CashierList(cardInfo.mCardType);

        if (cashierList.hasCashierInfos())
            refreshCashier();
        else
            cashierList.loadDeductCashierInfos(mAppContext, channelIds, true, new BulletinCallback() {
                @Override
                public void onFailed(int errorCode, String errorMessage, Object... args) {
                    showError(errorCode, errorMessage);
                }

                @Override
                public void onSuccess(int code, Object... args) {
                    refreshCashier();
                }
            });
    }

    private void setContentVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden list and button take no layout space while the
        // loader or the error panel shows.
        int visibility = visible ? View.VISIBLE : View.GONE;
        payButton.setVisibility(visibility);
        toolList.setVisibility(visibility);
    }

    private void hideLoading() {
        loadingView.hideLoading();
        loadingView.setVisibility(View.GONE);
    }

    private void refreshCashier() {
        hideLoading();
        // A load that succeeds with no infos is still treated as an error: code -2 with a null
        // message, so showError uses the mapped text.
        if (!cashierList.hasCashierInfos()) {
            showError(-2, null);
            return;
        }

        setContentVisible(true);
        // Content is made visible before the adapter gets the infos, so the list shows as soon as
        // it is filled.
        adapter.updateData(cashierList.getCashierInfos());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View title = view.findViewById(R.id.pay_tool_container_title_back);
        title.setOnClickListener(this::onBackClicked);

        // The shared error panel is hidden until showError runs, and it gets this screen's title
        // and a confirm button that closes the screen.
        errorLayout = view.findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        TextView errorTitle = errorLayout.findViewById(R.id.error_title);
        errorTitle.setText(getString(R.string.pay_tool_alert_title));
        errorDescription = errorLayout.findViewById(R.id.error_description);
        Button retryButton = errorLayout.findViewById(R.id.button_retry);
        retryButton.setText(getString(R.string.confirm));
        retryButton.setOnClickListener(this::onRetryClicked);

        TextView titleText = view.findViewById(R.id.pay_tool_title);
        titleText.setText(R.string.auto_recharge_pay_method);

        // The trade title and price rows of the shared layout are not used on this screen.
        view.findViewById(R.id.trade_title).setVisibility(View.GONE);
        view.findViewById(R.id.trade_price).setVisibility(View.GONE);

        adapter = new DranoNexAdapter(getActivity());
        toolList = view.findViewById(android.R.id.list);
        toolList.setAdapter(adapter);
        toolList.setOnItemClickListener(this::onItemClicked);

        payButton = view.findViewById(R.id.pay_button);
        payButton.setOnClickListener(this::onPayClicked);

        // The list and pay button stay hidden until refreshCashier has infos to show.
        setContentVisible(false);

        loadingView = view.findViewById(R.id.loading_view);
        // Without channel ids no load starts, so the loader, the content and the error panel all
        // stay hidden.
        if (deductChannels != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.showLoading();
            loadCashierList(Arrays.asList(deductChannels));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Fills cardInfo, which CashierList is built from, and deductChannels, which onViewCreated
        // checks; with no arguments both stay null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            cardInfo = arguments.getParcelable("card_info");
            deductChannels = arguments.getStringArray("deduct_channels");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pay_tool_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // cashierList exists only if a load was started, so it is disposed only then.
        if (cashierList != null)
            cashierList.dispose();

        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(payButton, R.dimen.button_common_horizontal_margin);
        // getView can return null, so the container and retry-button margins are set only when the
        // frame exists.
        View frameView = getView();
        if (frameView != null) {
            ViewUtils.setMarginHorizontal(frameView.findViewById(R.id.pay_tool_container), R.dimen.common_dialog_margin_horizontal);
            ViewUtils.setMarginHorizontal(frameView.findViewById(R.id.button_retry), R.dimen.button_common_horizontal_margin);
        }
    }
}
