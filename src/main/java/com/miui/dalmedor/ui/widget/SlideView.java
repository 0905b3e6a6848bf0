/*
 * Renders one card in a card stack. The card is a fixed-aspect content area whose image, title,
 * number and logo are filled from a CardInfo. onFinishInflate looks up the child views and sizes
 * the card; after that, bindCardInfo picks the art URL and texts by card kind and hands the image
 * to one of three Glide targets. Those targets send their drawables through the overridden
 * setBackground and setForeground, which draw into the inner card image once it exists. A hash of
 * the last art URL is kept as a view tag, so rebinding the same art skips the reload, and a colour
 * shading pass runs in onDrawForeground while shadingRunning is set.
 */
package com.miui.dalmedor.ui.widget;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DCEPCardInfo;
import com.miui.dalmedor.entity.EidCardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.BalanceFormatter;
import com.miui.dalmedor.util.DensityUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.UrlHasher;
import com.miui.dalmedor.util.ViewAnimationHelper;
import com.miui.dalmedor.util.ViewUtils;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class SlideView extends RelativeLayout {
    private View footerView;
    /**
     * Last drawable passed to setBackground once cardView exists; getBackground returns it,
     * because from then on backgrounds go to cardView rather than to this layout.
     */
    private Drawable mBackgroundDrawable;
    /**
     * Wall-clock time of the last drawn shading frame, used to keep frames at least 40 ms apart.
     */
    private long lastShadingTime;
    private boolean shadingRunning;
    private int[] shadingColors;
    /**
     * Index into shadingColors of the current frame; -1 means no frame has been drawn yet, which
     * lets the first frame draw at once whatever the time gap.
     */
    private int shadingIndex = -1;
    private Bitmap shadingBitmap;

    private int viewStatus;

    /**
     * Static, so access to shadingBitmap in onDrawForeground is serialised across every SlideView
     * rather than per view.
     */
    private static final Object lock = new Object();

    private ConstraintLayout contentLayout;

    private ImageView cardView;

    private TextView cardTitle;
    private TextView cardModelName;
    private TextView cardNum;
    private TextView cardNumRight;
    private ImageView cardLogo;

    private int placeholderRes;
    /**
     * Read by coverTarget when its request succeeds, so it must already hold the value for the
     * request in flight.
     */
    private boolean showCardName;

    /**
     * Target for the regular card art: the placeholder, the result, a failure and a clear all land
     * in setBackground, and the title group's visibility follows the outcome.
     */
    private final CustomTarget<Drawable> coverTarget = new CustomTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            findViewById(R.id.card_title_group).setVisibility(showCardName ? View.VISIBLE : View.GONE);
            setBackground(resource);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            setBackground(errorDrawable);
            // A failed load falls back to the error drawable and always shows the title group,
            // whatever showCardName says.
            findViewById(R.id.card_title_group).setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadStarted(@Nullable Drawable placeholder) {
            super.onLoadStarted(placeholder);
            setBackground(placeholder);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            setBackground(placeholder);
        }
    };

    /**
     * Target for the bundled theme background; only success and clear are handled, and other
     * callbacks keep CustomTarget's default behaviour.
     */
    private final CustomTarget<Drawable> backgroundTarget = new CustomTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            setBackground(resource);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            setBackground(placeholder);
        }
    };

    /**
     * Target for the theme foreground art: success places the art in front of cardView and hides
     * the title group, while failure puts the error drawable in the background and shows the title
     * group.
     */
    private final CustomTarget<Drawable> foregroundTarget = new CustomTarget<Drawable>() {

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            setForeground(resource);
            findViewById(R.id.card_title_group).setVisibility(View.GONE);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            setBackground(errorDrawable);
            findViewById(R.id.card_title_group).setVisibility(View.VISIBLE);
            Logger.error("glide load theme card foreground failed");
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            setBackground(placeholder);
        }
    };
    private boolean showTitleBar = false;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Colours cycled by the shading pass, read once per view.
        shadingColors = context.getResources().getIntArray(R.array.shading_color_array);
    }

    /**
     * Starts the regular art load. The highlight drawable is set as foreground first, and both
     * fields are stored before into() so that coverTarget reads this request's values. The same
     * resource serves as placeholder and error image, so an empty or failing URL still shows a
     * card face.
     */
    private void loadCardImage(Context context, String url, int placeholderRes, boolean showCardName) {
        setForeground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.card_high_light, null));
        this.placeholderRes = placeholderRes;
        this.showCardName = showCardName;
        Glide.with(context).load(SanitizedUrl.create(url)).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(this.placeholderRes).error(this.placeholderRes).into(coverTarget);
    }

    /**
     * Loads the theme pair as two independent requests: a bundled drawable into the background,
     * skipping both memory and disk cache, and the remote art into the foreground. Either request
     * may finish first.
     */
    private void loadThemeCardArt(Context context, String art) {
        Glide.with(context).load(R.drawable.ic_transport_theme_art).skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE).into(backgroundTarget);
        Glide.with(context).load(SanitizedUrl.create(art)).into(foregroundTarget);
    }

    /**
     * Clones contentLayout's current constraints, so every other constraint stays as it is, then
     * weights the title against the logo placeholder 7 to 3. Spare width shared by weight then
     * goes 70 percent to the title, for example 700 of 1000 px.
     */
    private void adjustTitleConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(contentLayout);
        constraintSet.setHorizontalWeight(R.id.card_title, 7.0f);
        constraintSet.setHorizontalWeight(R.id.placeholder_logo_card_title, 3.0f);
        constraintSet.applyTo(contentLayout);
    }

    /**
     * Sets contentLayout's height to 0.63 of the width left for the card, keeping a fixed aspect
     * ratio. Example: a 1080 px screen with a 24 px item margin on each side leaves 1032; a 16 px
     * base margin on each side leaves 1000; the height becomes 630.
     */
    private void updateCardHeight() {
        Context context = getContext();
        float width = DensityUtils.getScreenWidth(context);
        width -= getResources().getDimensionPixelSize(R.dimen.item_card_margin_horizontal) * 2;
        // Subtract the display cutout on both sides from the available width.
        if (DeviceUtils.isLandscape(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // getCurrentWindowMetrics exists only from API level R, hence the version check; on
            // older devices or in portrait no cutout is subtracted.
            DisplayCutout displayCutout = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getCurrentWindowMetrics().getWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                width -= displayCutout.getBoundingRectLeft().width() + displayCutout.getBoundingRectRight().width();
            }
        }
        if (DeviceUtils.isLargeScreen(context)) {
            width -= DensityUtils.dpToPx(context, BaseActivity.baseMarginLarge) * 2;
        } else {
            width -= DensityUtils.dpToPx(context, BaseActivity.baseMarginSmall) * 2;
        }

        width *= 0.63F;
        ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
        // The cast truncates, so a computed 589.68 becomes 589.
        lp.height = (int) width;
        contentLayout.setLayoutParams(lp);
    }

    public void hideFooterView() {
        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
    }

    public void fadeInFooterView(Animator.AnimatorListener listener) {
        // Stops the shading pass so no further colour frames draw, then animates the footer's
        // alpha from 0 to 1 and reports to listener.
        shadingRunning = false;
        ViewAnimationHelper.animateObject(footerView, "alpha", 1000, 0, listener, 0f, 1f);
    }

    /**
     * Fills the card from cardInfo. Each branch is chosen by card kind and casts to the matching
     * subclass, so a type that disagrees with the runtime class throws ClassCastException. Texts
     * and visibility are updated on every call, but the image reloads only when the hashed art URL
     * differs from the tag stored by the previous bind.
     */
    public void bindCardInfo(CardInfo cardInfo) {
        // Non-customizable MIFARE cards show an empty title; isMiFareCard being true is relied on
        // to mean the object is a MifareCardInfo.
        cardTitle.setText(cardInfo.isMiFareCard() && !((MifareCardInfo) cardInfo).isCustomizable() ? "" : cardInfo.mCardName);
        String foregroundArt = "";
        TextView cardNumRight = findViewById(R.id.card_num_right);
        String cardArt;

        // Hash stored by the previous bind, or null on the first one.
        String urlTag = (String) getTag(R.id.cardstack_url_tag);
        String themeCardLogoType = "";
        boolean useThemeCardArt = false;

        // QR bank cards set the logo and tail digits only when present; when they are absent,
        // those views keep whatever state they had before.
        if (cardInfo.isQrBankCard()) {
            QrBankCardInfo qrBankCard = (QrBankCardInfo) cardInfo;
            cardArt = TextUtils.isEmpty(qrBankCard.mBgImage) ? "" : qrBankCard.mBgImage;
            if (!TextUtils.isEmpty(qrBankCard.mBankLogoWithNameUrl)) {
                Glide.with(cardLogo).load(ImageUrls.buildImageUrl(qrBankCard.mBankLogoWithNameUrl, null)).into(cardLogo);
                cardLogo.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(qrBankCard.mPanLastDigits)) {
                cardNum.setText(getContext().getString(R.string.bank_card_tail_num, BalanceFormatter.formatLastDigits(qrBankCard.mPanLastDigits, 4)));
                cardNum.setVisibility(View.VISIBLE);
            }

        } else if (cardInfo.isBankCard()) {
            BankCardInfo bankCard = (BankCardInfo) cardInfo;
            // Without a front colour the number is white; otherwise the string is parsed, and
            // Color.parseColor throws IllegalArgumentException for an unparseable value.
            if (TextUtils.isEmpty(bankCard.mCardFrontColor)) {
                cardNum.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                cardNum.setTextColor(Color.parseColor(bankCard.mCardFrontColor));
            }
            cardNum.setText(getContext().getString(R.string.bank_card_tail_num, BalanceFormatter.formatLastDigits(bankCard.mPanLastDigits, 4)));
            cardNum.setVisibility(View.VISIBLE);
            ImageUrls.ImageSpec spec = ImageUrls.ImageSpec.create(getContext().getResources()
                    .getDimensionPixelSize(R.dimen.trade_alert_card_image_width),
                getContext().getResources()
                    .getDimensionPixelSize(R.dimen.trade_alert_card_image_height),
                2);

            cardArt = ImageUrls.buildImageUrl(bankCard.mCardArt, spec);
        } else if ("MIFARE_ENTRANCE".equals(cardInfo.mCardType)) {
            cardNum.setVisibility(View.GONE);
            cardTitle.setVisibility(View.VISIBLE);
            cardArt = ((MifareCardInfo) cardInfo).getImageUrl();
        } else if ("EID".equals(cardInfo.mCardType)) {
            cardNum.setVisibility(View.GONE);
            cardArt = ((EidCardInfo) cardInfo).getCardArt();
        } else if ("DCEPCARD".equals(cardInfo.mCardType)) {
            cardNum.setVisibility(View.GONE);
            DCEPCardInfo dcepCardInfo = (DCEPCardInfo) cardInfo;
            cardArt = dcepCardInfo.getCardArt();
            cardNumRight.setVisibility(View.VISIBLE);
            cardNumRight.setText(dcepCardInfo.getWalletIdWithMask());
        } else if ("EVREZA".equals(cardInfo.mCardType)
            || "ICCOADIGITALKEY".equals(cardInfo.mCardType)) {
            cardNum.setVisibility(View.GONE);
            cardTitle.setVisibility(View.VISIBLE);
            cardTitle.setEllipsize(TextUtils.TruncateAt.END);
            cardTitle.setSingleLine(true);
            adjustTitleConstraints();
            CarKeyCardInfo carKeyCardInfo = (CarKeyCardInfo) cardInfo;
            cardTitle.setText(carKeyCardInfo.getCardName());
            cardArt = carKeyCardInfo.getProduct().getCardArt();
            TextView cardModelName = findViewById(R.id.card_model_name);
            String model = carKeyCardInfo.getModel();
            if (!TextUtils.isEmpty(model)) {
                cardModelName.setText(model);
                cardModelName.setVisibility(View.VISIBLE);
            }
            if (carKeyCardInfo.mCardUIInfo != null) {
                int color = carKeyCardInfo.mCardUIInfo.getCardFaceFontColor();
                cardTitle.setTextColor(color);
                cardModelName.setTextColor(color);
            }
        } else if ("TRADITIONALCARKEYCARD".equals(cardInfo.mCardType)) {
            cardNum.setVisibility(View.GONE);
            cardTitle.setVisibility(View.VISIBLE);
            cardTitle.setEllipsize(TextUtils.TruncateAt.END);
            cardTitle.setSingleLine(true);
            adjustTitleConstraints();

            // Same title treatment as digital keys, but with no model line and art taken from the
            // card itself.
            ProprietaryCarKeyCardInfo carKeyCardInfo = (ProprietaryCarKeyCardInfo) cardInfo;
            cardTitle.setText(carKeyCardInfo.mCardName);
            if (carKeyCardInfo.mCardUIInfo != null) {
                cardTitle.setTextColor(carKeyCardInfo.mCardUIInfo.getCardFaceFontColor());
            }
            cardArt = carKeyCardInfo.getImageUrl();
        } else {
            cardNum.setVisibility(View.GONE);
            // Fallback art prefers the personal card face, then the GIF background URL, then the
            // issued-list background, and is empty when there is no UI info.
            if (cardInfo.mCardUIInfo != null) {
                String cardCoverImage;
                if (!TextUtils.isEmpty(cardInfo.mCardUIInfo.mPersonalCardFace))
                    cardCoverImage = cardInfo.mCardUIInfo.mPersonalCardFace;
                else {
                    cardCoverImage = cardInfo.mCardUIInfo.mCardGifBgHdUrl;
                }

                if (!TextUtils.isEmpty(cardCoverImage)) {
                    cardArt = cardCoverImage;
                } else {
                    cardArt = cardInfo.mCardUIInfo.mCardIssuedListBgHdUrl;
                }
            } else {
                cardArt = "";
            }
            // Theme settings are read only in this branch, so every other card kind always takes
            // the regular image path.
            useThemeCardArt = getContext().getResources().getBoolean(R.bool.use_theme_card_art);
            themeCardLogoType = getContext().getResources().getString(R.string.use_theme_card_logo_type);
        }

        // A null art URL hashes the same as an empty one, so the two compare equal across binds.
        String tag = new UrlHasher().hashUrl(cardArt == null ? "" : cardArt);

        if (!TextUtils.equals(urlTag, tag)) {
            if (cardInfo.mCardUIInfo != null && !TextUtils.isEmpty(themeCardLogoType)) {
                foregroundArt = cardInfo.mCardUIInfo.getThemeFgArt(themeCardLogoType);
            }
            Logger.debug("use theme card cart : " + useThemeCardArt + ", theme card logo type is " + themeCardLogoType
                + ", foreground is " + foregroundArt);
            // Theme art is used only when it is enabled and a foreground URL was found; otherwise
            // the regular path runs with a placeholder chosen by card kind.
            if (useThemeCardArt && !TextUtils.isEmpty(foregroundArt)) {
                loadThemeCardArt(getContext(), foregroundArt);
            } else {
                int placeHolderRes = cardInfo.isBankCard() ? R.drawable.bank_card_bg_gold : R.drawable.ic_transport_default;

                if (cardInfo instanceof MifareCardInfo) {
                    // Odd card-face numbers pick face1 and even ones face2, e.g. 3 gives face1 and
                    // 4 gives face2; a negative odd number leaves a remainder of -1 in Java, so it
                    // also picks face2.
                    placeHolderRes = ((MifareCardInfo) cardInfo).mCardFace % 2 == 1 ? R.drawable.mifare_card_face1 : R.drawable.mifare_card_face2;
                }

                loadCardImage(getContext(), cardArt, placeHolderRes, cardInfo.isShowCardName());
            }
            // The tag is stored right after the load starts, so the next bind with the same art
            // skips reloading even if this load is unfinished or fails.
            setTag(R.id.cardstack_url_tag, tag);
        }
    }

    @Override
    public Drawable getBackground() {
        if (mBackgroundDrawable != null) {
            return mBackgroundDrawable;
        }
        return super.getBackground();
    }

    public int getViewStatus() {
        return viewStatus;
    }

    public void updateLayout() {
        ViewUtils.setMarginHorizontal(contentLayout, R.dimen.item_card_margin_horizontal);
        updateCardHeight();
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        long timeDelta = System.currentTimeMillis() - lastShadingTime;
        if (shadingRunning && shadingColors != null && (timeDelta >= 40 || shadingIndex == -1)) {
            if (shadingIndex >= shadingColors.length - 1) {
                shadingIndex = -1;
            }
            shadingIndex++;
            Paint shadingColorPaint = new Paint();
            shadingColorPaint.setColorFilter(new LightingColorFilter(0xffffff, shadingColors[shadingIndex]));
            synchronized (lock) {
                // lastShadingTime moves only when a bitmap is drawn, so without a bitmap the index
                // advances on every pass once 40 ms have elapsed.
                if (shadingBitmap != null) {
                    canvas.drawBitmap(shadingBitmap, getLeft() + 60, getTop() + 60, shadingColorPaint);
                    lastShadingTime = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // contentLayout must be found before updateCardHeight sizes it. Until cardView is
        // assigned, setBackground and setForeground fall through to this layout itself.
        super.onFinishInflate();
        contentLayout = findViewById(R.id.content);
        updateCardHeight();

        footerView = findViewById(R.id.footer_view);
        cardView = findViewById(R.id.card_view);
        cardTitle = findViewById(R.id.card_title);
        cardModelName = findViewById(R.id.card_model_name);
        cardNum = findViewById(R.id.card_num);
        cardNumRight = findViewById(R.id.card_num_right);
        cardLogo = findViewById(R.id.card_logo);
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Before cardView exists, including any call made during construction, the layout's own
        // background is set instead.
        if (cardView != null) {
            mBackgroundDrawable = drawable;
            cardView.setImageDrawable(drawable);
        } else
            super.setBackground(drawable);
    }

    @Override
    public void setForeground(Drawable foreground) {
        // Foregrounds go to cardView once it exists, which is where the highlight and the theme
        // art are drawn.
        if (cardView != null) {
            cardView.setForeground(foreground);
        } else
            super.setForeground(foreground);
    }


    public void setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
    }

    public void setViewStatus(int viewStatus) {
        this.viewStatus = viewStatus;
    }

    public void showFooterView(final View.OnLayoutChangeListener l) {
        // Shows the footer and registers l so that it runs for the footer's next layout change
        // only.
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
            footerView.addOnLayoutChangeListener(new OneShotLayoutChangeListener(l));
        }
    }

    /**
     * Makes a listener fire once by removing itself before delegating, so a layout triggered by
     * the delegate does not call it again.
     */
    private static class OneShotLayoutChangeListener implements View.OnLayoutChangeListener {
        private final View.OnLayoutChangeListener delegate;

        private OneShotLayoutChangeListener(View.OnLayoutChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            v.removeOnLayoutChangeListener(this);
            delegate.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }
}
