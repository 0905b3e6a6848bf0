/*
 * Runs a door card issue screen that is launched with a data Uri whose productId and token query
 * parameters identify the card. After the activity is created, refreshState picks one of three
 * paths: a network error with retry, a non-support state with exit when either parameter is empty,
 * or a product query. A successful query stores the product, shows its art and the issue button,
 * and then calls issueDoorCard as an access check; only success of that check enables the button.
 * Tapping issue starts NewMifareCardActivity for a result, and an OK result is passed up before
 * this screen closes. The service is created in onPostCreate and released in onDestroy.
 */
package com.miui.dalmedor.ui.door;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.DoorCardProductResponseInfo;
import com.miui.tsmclient.model.DoorCardManager;
import com.miui.dalmedor.ui.NewMifareCardActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtils;

import network.ResultCallback;
import response.BaseResponse;

public class DoorCardActionIssueFragment extends ProgressFragment implements View.OnClickListener {
    /**
     * Created in onPostCreate and released and nulled in onDestroy. The product query and the
     * access check both go through it, so they need onPostCreate to have run first.
     */
    private DoorCardManager cardService;

    private ImageView cardArtImage;
    private Button issueButton;

    private View errorLayout;
    private TextView errorDescription;
    private Button retryButton;

    private View centerLayout;
    private TextView centerContentText;
    private TextView centerContentDescText;
    private Button exitButton;

    private DoorCardProduct cardProduct;
    /**
     * Both productId and issuerToken come from the launch Uri. A missing or empty value leads to
     * the non-support state, not to a query.
     */
    private String productId;
    private String issuerToken;

    private void refreshState() {
        // The network check comes first, so an offline device shows the retry error even when the
        // parameters are invalid.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showErrorLayout(null);
            hideIssueButton();
        } else if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(issuerToken)) {//入参非法
            // Hides the card art and issue button before showing the non-support text and exit
            // button.
            hideIssueButton();
            showNonSupportState();
        } else {
            // queryProduct shows its own progress. The error layout is hidden straight away,
            // before the async result arrives, so a retry clears an earlier error unless the query
            // fails again.
            queryProduct(productId);
            errorLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Uses issueDoorCard only as a gate. Success does nothing except enable the issue button, and
     * failure leaves the button as it was and explains the problem in the centre layout.
     */
    private void checkServiceAccess() {
        cardService.issueDoorCard(productId, new ResultCallback<BaseResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, BaseResponse response) {
                LogUtil.e("checkServiceAccess fail errorCode " + errorCode + " errorMsg " + errorMsg);
                stopProgress();
                // Failure shows the centre message, with the server's error description underneath
                // when it is not empty. A network or HTTP failure comes with no response.
                showCenterContent(getResources().getString(R.string.nextpay_door_card_server_access), response == null ? null : response.getErrorDesc());
            }

            @Override
            public void onSuccess(BaseResponse response) {
                stopProgress();
                // This is the only place that enables the issue button. The button itself is shown
                // earlier by showIssueButton.
                issueButton.setEnabled(true);
            }
        });
    }

    private void showCenterContent(String content, String desc) {
        centerLayout.setVisibility(View.VISIBLE);
        centerContentText.setText(content);
        // An empty desc leaves whatever description text the view already had.
        if (!TextUtils.isEmpty(desc)) {
            centerContentDescText.setText(desc);
        }
    }

    private void showNonSupportState() {
        errorLayout.setVisibility(View.VISIBLE);
        // Reuses the error layout's description view with bold text, and the exit button is shown
        // only on this path.
        errorDescription.setText(getResources().getString(R.string.nextpay_door_card_nonsupport));
        errorDescription.getPaint().setFakeBoldText(true);
        exitButton.setVisibility(View.VISIBLE);
    }

    private void showIssueButton() {
        cardArtImage.setVisibility(View.VISIBLE);
        issueButton.setVisibility(View.VISIBLE);
    }

    private void hideIssueButton() {
        // The card art and the issue button are always shown and hidden together.
        cardArtImage.setVisibility(View.GONE);
        issueButton.setVisibility(View.GONE);
    }

    private void showErrorLayout(String errorDesc) {
        errorLayout.setVisibility(View.VISIBLE);
        errorDescription.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        // A null or empty desc keeps the text already present, which starts as the network error
        // tip set in initViews. For that reason the offline path passes null.
        if (!TextUtils.isEmpty(errorDesc)) errorDescription.setText(errorDesc);
    }

    @SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
    private void loadCardArt() {
        // A null product becomes an empty source, and an empty source skips loading. So the call
        // from onActivityCreated does nothing until a query has stored a product.
        String cardArtSrc = cardProduct == null ? "" : cardProduct.getCardArt();
        if (!TextUtils.isEmpty(cardArtSrc)) {
            // The art URL goes through SanitizedUrl.create before Glide receives it.
            Glide.with(getContext())
                    .load(SanitizedUrl.create(cardArtSrc))
                    .into(cardArtImage);
        }
    }

    private void initViews(@NonNull View view) {
        cardArtImage = view.findViewById(R.id.action_issue_card_art);
        centerLayout = view.findViewById(R.id.center_layout);
        centerContentText = view.findViewById(R.id.center_content_tv);
        centerContentDescText = view.findViewById(R.id.center_content_desc_tv);
        issueButton = view.findViewById(R.id.door_card_action_issue_btn);
        issueButton.setOnClickListener(this);

        exitButton = view.findViewById(R.id.nosupport_exit_btn);
        // Exit is the only way out of the non-support state. It just finishes the activity.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        errorLayout = view.findViewById(R.id.error_layout);
        errorDescription = view.findViewById(R.id.error_description);
        String txtErrorTip = getResources().getString(R.string.nextpay_door_card_network_error);
        // This is the default error text. showErrorLayout keeps it whenever it is given no
        // description.
        errorDescription.setText(txtErrorTip);

        retryButton = view.findViewById(R.id.button_retry);
        String txtRetry = getResources().getString(R.string.nextpay_door_card_action_issue_btn_txt);
        // The retry button uses the issue button's label and reruns the whole state check.
        retryButton.setText(txtRetry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshState();
            }
        });
    }

    private void parseArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        // The arguments carry a Uri under extra_data. Without it, both productId and issuerToken
        // stay null.
        Uri data = arguments.getParcelable("extra_data");
        if (data != null) {
            // getQueryParameter returns null for an absent parameter, and refreshState treats null
            // as empty.
            productId = data.getQueryParameter("productId");
            issuerToken = data.getQueryParameter("token");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.door_card_action_issue_fragment, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The arguments are parsed before the service exists, so both are ready for refreshState.
        parseArguments();
        cardService = DoorCardManager.create(mAppContext);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The state check runs first. loadCardArt then draws art only if a product is already
        // stored; otherwise the query's success callback loads it.
        refreshState();
        loadCardArt();
    }

    @Override
    public void onClick(View v) {
        // The fragment is registered only on the issue button, but the id check keeps other views
        // from launching the issue flow.
        if (v.getId() == R.id.door_card_action_issue_btn) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), NewMifareCardActivity.class);
            intent.putExtra("key_door_card_product", cardProduct);
            // The issue screen receives the queried product, the product id and the issuer token.
            intent.putExtra("extra_door_card_product_id", productId);
            intent.putExtra("extra_mifare_door_card_issuer_token", issuerToken);
            // Request code 1 is matched in handleActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 1 is passed up. Any other result leaves this screen open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(resultCode, data);
            finishActivity();
        }
    }


    @Override
    public void onDestroy() {
        if (cardService != null) {
            // Released once, then nulled so a later call does not release it again.
            cardService.release();
            cardService = null;
        }
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(cardArtImage, R.dimen.item_card_margin_horizontal);
        ViewUtils.setMarginHorizontal(exitButton, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(issueButton, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(centerLayout, R.dimen.common_margin_horizontal);
    }

    public void queryProduct(final String productId) {
        // Progress stays on until one of the callbacks stops it. On success, checkServiceAccess's
        // callbacks stop it.
        showProgress();
        cardService.queryProductInfo(mAppContext, productId, new ResultCallback<DoorCardProductResponseInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, DoorCardProductResponseInfo response) {
                LogUtil.e("queryProductConfig fail errorCode " + errorCode + " errorMsg " + errorMsg);
                stopProgress();
                // The failure message from the service is shown. If it is empty, the error layout
                // keeps its current text.
                showErrorLayout(errorMsg);
            }

            @Override
            public void onSuccess(DoorCardProductResponseInfo response) {
                // The product is stored even when it is null. A null product is then reported as a
                // service failure instead of showing the issue button.
                cardProduct = response.getDoorCardProduct();
                if (cardProduct == null) {
                    stopProgress();
                    showErrorLayout(getResources().getString(R.string.nextpay_door_card_community_system_service_failed));
                } else {
                    // Progress is not stopped here, because checkServiceAccess stops it when its
                    // own result arrives.
                    showIssueButton();
                    loadCardArt();
                    checkServiceAccess();
                }
            }
        });
    }
}
