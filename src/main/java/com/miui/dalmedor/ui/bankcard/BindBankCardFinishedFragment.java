/*
 * Shows the result page after a bank card is bound: the card image, the last digits of the card
 * number, the bank name or logo, and an optional password hint. After creation it listens for
 * card-list broadcasts, requests a card update, sets up a banner and sends tracking events. A
 * broadcast carrying the same bank card redraws the card from the new data. The finish button,
 * unless the banner handles the click, and the host's back key both return the card to the caller
 * with RESULT_OK. Card backgrounds load through Glide into backgroundTarget, which shows the
 * bank-name title only while no image is present.
 */
package com.miui.dalmedor.ui.bankcard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import androidx.core.content.ContextCompat;

import app.bankcard2.BaseBankCardFragment;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.service.UpdateCardsService;
import com.miui.dalmedor.ui.AdvertiseFragment;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayLinkUtils;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.util.DateUtils;

import java.util.Iterator;
import java.util.List;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;
import tracking.TrackingDispatcher;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class BindBankCardFinishedFragment extends BaseBankCardFragment<BankCardInfo> {
    private TextView cardNumView;
    private TextView cardTitleView;
    private ImageView logoWithNameImage;
    private TextView bindDeviceHintView;
    private ImageView cardImageView;
    private View container;
    private Button finishedButton;
    /**
     * Created in onPostCreate; it gets the first chance to handle a finish-button click.
     */
    private AdvertiseFragment bannerFragment;


    private void bindCardInfo(BankCardInfo bankCardInfo) {
        // Applied only when non-empty. Color.parseColor throws IllegalArgumentException for a
        // string it cannot parse.
        if (!TextUtils.isEmpty(bankCardInfo.mCardFrontColor)) {
            cardNumView.setTextColor(Color.parseColor(bankCardInfo.mCardFrontColor));
        }
        cardNumView.setText(getActivity().getString(R.string.bank_card_tail_num, DateUtils.formatLastDigits(bankCardInfo.mPanLastDigits, 4)));
        String cardArtUrl;
        // QR bank cards show the bind-device hint, their own background image and the logo with
        // name. Other cards show the bank name as title and the card art.
        if (bankCardInfo.isQrBankCard()) {
            bindDeviceHintView.setVisibility(View.VISIBLE);
            // The cast relies on isQrBankCard being true only for QrBankCardInfo instances.
            QrBankCardInfo info = (QrBankCardInfo) bankCardInfo;
            cardArtUrl = info.mBgImage;
            // The gold placeholder shows until the image arrives; the result then goes to
            // backgroundTarget rather than straight into a view.
            Glide.with(getActivity()).load(SanitizedUrl.create(cardArtUrl)).skipMemoryCache(false).placeholder(R.drawable.bank_card_bg_gold).into(backgroundTarget);
            logoWithNameImage.setVisibility(View.VISIBLE);
            String bankLogoUrl = ImageUrls.buildImageUrl(info.mBankLogoWithNameUrl, null);
            // An empty logo URL shows the loading drawable instead of starting a Glide request.
            if (TextUtils.isEmpty(bankLogoUrl)) {
                logoWithNameImage.setImageDrawable(getResources().getDrawable(R.drawable.bind_bank_card_bank_logo_loading));
            } else {
                Glide.with(getContext()).load(bankLogoUrl).into(logoWithNameImage);
            }
        } else {
            // The title text is set here; backgroundTarget hides it when the art loads and shows
            // it again on failure.
            cardTitleView.setText(bankCardInfo.mBankName);
            Glide.with(getActivity()).load(ImageUrls.buildImageUrl(bankCardInfo.mCardArt, null)).skipMemoryCache(false).placeholder(R.drawable.bank_card_bg_gold)
                .into(backgroundTarget);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The card is redrawn from mCardInfo each time the page resumes.
        refreshCardView();
    }

    /**
     * The caller gets the card under "card_info", which may be null.
     */
    void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("card_info", mCardInfo);
        // The result is set on the host activity before finishing, so the caller receives
        // RESULT_OK together with the card.
        mActivity.setResult(Activity.RESULT_OK, intent);
        finishActivity();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered on the application context with a required sender permission and as not
        // exported, so broadcasts from other apps are not received. It is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(mAppContext, cardUpdateReceiver, new IntentFilter("com.xiaomi.dalmedor.action.UPDATE_CARD_LIST"), "com.miui.dalmedor.permission.TSM_GROUP", null,
            ContextCompat.RECEIVER_NOT_EXPORTED);
        // Starts a card update for this card. Matching UPDATE_CARD_LIST broadcasts are handled by
        // cardUpdateReceiver.
        UpdateCardsService.updateCards(getActivity(), mCardInfo);
        // The banner is placed in banner_bank_card_issue under the "BANK_ISSUE" position.
        bannerFragment = AdvertiseFragment.newInstance(this, R.id.banner_bank_card_issue, mCardInfo,
                "BANK_ISSUE");
        NextPayLinkUtils.sendDoublePressPowerIntent(getActivity(), null);
        AnalyticsTracker.getInstance().trackEvent("bank",
                String.format("key_enter_%s", "BindBankCardFinishedFragment"));
        TrackingDispatcher.getInstance().reportEventWithTag(14, "1");
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "mipayIssueFinish");
        // An empty bank name is tracked when no card is set.
        eventParams.putParam("tsm_bankName", mCardInfo == null ? "" : mCardInfo.mBankName);
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bind_bank_card_finished_fragment, container, false);
        cardImageView = view.findViewById(R.id.mipay_card_view);
        cardNumView = view.findViewById(R.id.card_num);
        cardTitleView = view.findViewById(R.id.card_title);
        logoWithNameImage = view.findViewById(R.id.logo_with_name_image);
        bindDeviceHintView = view.findViewById(R.id.tv_bind_device_hint);
        finishedButton = view.findViewById(R.id.button_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the banner opens a page, the click stops here, and no result is set and the
                // screen stays open.
                if (bannerFragment != null && bannerFragment.openActivityPage(BindBankCardFinishedFragment.this)) {
                    return;
                }
                finishWithResult();
            }
        });

        TextView passwordHint = view.findViewById(R.id.tv_password_hint);
        // The password hint is shown only for mBankCardType 2, and mCardInfo must be non-null at
        // this point.
        if (mCardInfo.mBankCardType == 2) {
            // A null contact number is replaced with an empty string, so the formatted hint does
            // not contain the word "null".
            if (mCardInfo.mBankContactNum == null) {
                mCardInfo.mBankContactNum = "";
            }
            passwordHint.setText(getString(R.string.bank_card_open_success_password_hint, mCardInfo.mBankContactNum));
            passwordHint.setVisibility(View.VISIBLE);
        }
        // The first draw happens while the view is built; onResume and broadcasts redraw it later.
        bindCardInfo(mCardInfo);
        // Kept so that updateHorizontalMargin can adjust its margins.
        this.container = view.findViewById(R.id.container);
        return view;
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregistered from the same application context used in onPostCreate.
        mAppContext.unregisterReceiver(cardUpdateReceiver);
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The button and the card container each get their own horizontal margin dimension.
        ViewUtils.setMarginHorizontal(finishedButton, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(container, R.dimen.item_card_margin_horizontal);
    }

    private BroadcastReceiver cardUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BankCardInfo bankCardInfo;
            if (TextUtils.equals("com.xiaomi.dalmedor.action.UPDATE_CARD_LIST", intent.getAction())) {
                // A broadcast without a card list is ignored.
                List<CardInfo> cardInfos = intent.getParcelableArrayListExtra("card_list");
                if (cardInfos == null) {
                    return;
                }
                Iterator<CardInfo> it = cardInfos.iterator();
                CardInfo info;
                // Scans for the first bank card equal to mCardInfo. For example, in [transit card,
                // another bank card, the bound card] it stops at the third; when nothing matches,
                // the receiver returns without redrawing.
                do {
                    if (!it.hasNext()) {
                        return;
                    }
                    info = it.next();
                } while (!info.isBankCard() || !info.equals(mCardInfo));
                // QR and plain bank cards differ only in the log line here, since bindCardInfo
                // does its own QR branching.
                if (info.isQrBankCard()) {
                    QrBankCardInfo qrBankCardInfo = (QrBankCardInfo) info;
                    Logger.log("BindBankCardFinishedFragment broadcastReceiver: get QrbankCardInfo succeed.");
                    bindCardInfo(qrBankCardInfo);
                    return;
                }
                bankCardInfo = (BankCardInfo) info;
                Logger.log("BindBankCardFinishedFragment broadcastReceiver: get bankCardInfo succeed.");
                bindCardInfo(bankCardInfo);
            }
        }
    };

    /**
     * Glide target for the card background: it shows the image or falls back to the bank-name
     * title.
     */
    private CustomTarget<Drawable> backgroundTarget = new CustomTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // The title is made drawable again and then hidden, because the card art replaces it.
            cardTitleView.setWillNotDraw(false);
            cardTitleView.setVisibility(View.GONE);
            cardImageView.setImageDrawable(resource);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            // errorDrawable is null when no error drawable is set on the request, as here, so the
            // image is cleared and the title stands in.
            cardImageView.setImageDrawable(errorDrawable);
            cardTitleView.setWillNotDraw(false);
            cardTitleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            // The view drops the released drawable and shows the placeholder instead, as Glide
            // requires in onLoadCleared.
            cardImageView.setImageDrawable(placeholder);
        }
    };

    /** Draws the card again from the card this page shows. */
    private void refreshCardView() {
        // Skipped before createContentView has run, when the views are still null, and when there
        // is no card.
        if (mCardInfo != null && cardNumView != null) {
            bindCardInfo(mCardInfo);
        }
    }
}
