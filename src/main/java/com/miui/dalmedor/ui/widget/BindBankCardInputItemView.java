/*
 * Builds one labeled input row for a bank card form from XML attributes: a title with an optional
 * subtitle and end icon, an edit field, a trailing row of operation views plus a clear icon, an
 * error tip line, and a tips text whose tail is clickable. A BankCardInputItemInfo stored as the
 * view's tag is the shared model. bindItemInfo must run before setContent or validateInput, and
 * from then on the text watcher copies each edit into the model. The watcher also swaps the
 * operation views and the clear icon, then posts a recomputation of the field's end padding so the
 * text stays clear of them.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.util.BalanceFormatter;
import com.miui.dalmedor.util.CardResultParser;
import com.miui.dalmedor.util.DensityUtils;
import com.miui.dalmedor.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import miuix.appcompat.widget.Spinner;

public class BindBankCardInputItemView extends LinearLayout {
    private SafeEditText inputView;
    private TextView inputTipsView;
    private TextView titleView;
    private TextView subTitleView;
    private RelativeLayout titleLayout;
    private ImageView clearIcon;
    private LinearLayout inputOperationLayout;
    /**
     * Caller-supplied views shown only while the field is empty; null until setOperationViews gets
     * a non-null list.
     */
    private List<View> operationViews;
    private OnInputTextChangeListener inputChangeListener;
    /**
     * Calls updateContainerMargin, which reapplies the container's horizontal margin dimension,
     * whenever onConfigurationChanged forwards a change.
     */
    private ConfigurationHelper configurationHelper;
    private TextView contentDescView;
    private TextView contentShowView;
    private Spinner idTypeSpinner;
    private OnTextClickListener textClickListener;
    private View inputContentLayout;

    public interface OnTextClickListener {
        void onTextClick(View view);
    }

    /**
     * Holds the listener weakly, so the span, which lives in the tips text, does not keep it
     * reachable; a cleared or null listener makes a tap do nothing.
     */
    private static class ClickableTextSpan extends ClickableSpan {
        private final WeakReference<BindBankCardInputItemView.OnTextClickListener> listenerRef;

        @Override // android.text.style.ClickableSpan
    public void onClick(@NonNull View view) {
            BindBankCardInputItemView.OnTextClickListener listener = this.listenerRef.get();
            if (listener != null) {
                listener.onTextClick(view);
            }
        }

        private ClickableTextSpan(BindBankCardInputItemView.OnTextClickListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }
    }

    public BindBankCardInputItemView(Context context) {
        this(context, null);
    }

    public BindBankCardInputItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BindBankCardInputItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attributes are read only during initViews and then recycled, so nothing may keep the
        // TypedArray after this.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BindBankCard_Item, defStyleAttr, 0);
        initViews(ta);
        ta.recycle();
        this.configurationHelper = new ConfigurationHelper(context,
                BindBankCardInputItemView.this::updateContainerMargin);
    }

    private void initViews(TypedArray attr) {
        // Inflates with this view as root, so the layout's views become children of this
        // LinearLayout and can be found by id right away.
        LayoutInflater.from(getContext()).inflate(R.layout.bank_card_info_item, this);
        this.titleLayout = findViewById(R.id.title_rl);
        this.titleView = findViewById(R.id.title);
        this.titleView.setText(attr.getString(R.styleable.BindBankCard_Item_titleText));
        this.subTitleView = findViewById(R.id.sub_title);
        // The subtitle is shown only when the attribute is non-empty; otherwise it keeps the
        // visibility set in the layout.
        if (!TextUtils.isEmpty(attr.getString(R.styleable.BindBankCard_Item_subtitleText))) {
            this.subTitleView.setVisibility(View.VISIBLE);
            this.subTitleView.setText(attr.getString(R.styleable.BindBankCard_Item_subtitleText));
        }
        int titleEndDrawableId = attr.getResourceId(R.styleable.BindBankCard_Item_titleEndDrawable, 0);
        if (titleEndDrawableId != 0) {
            // setCompoundDrawables draws a drawable at its current bounds, which start empty, so
            // the bounds are set to the minimum size first or the icon would not show.
            Drawable titleEndDrawable = getResources().getDrawable(
                    attr.getResourceId(R.styleable.BindBankCard_Item_titleEndDrawable, 0), null);
            titleEndDrawable.setBounds(0, 0, titleEndDrawable.getMinimumWidth(),
                    titleEndDrawable.getMinimumHeight());
            this.titleView.setCompoundDrawables(null, null, titleEndDrawable, null);
        }
        this.idTypeSpinner = findViewById(R.id.id_type_spinner);
        this.inputView = findViewById(R.id.input);
        this.inputOperationLayout = findViewById(R.id.input_operation);
        this.contentShowView = findViewById(R.id.content_show_tv);
        this.inputTipsView = findViewById(R.id.input_tips);
        this.contentDescView = findViewById(R.id.content_desc);
        this.inputContentLayout = findViewById(R.id.intput_content_ll);
        int inputContentLayoutMarginHorizontal = attr
                .getDimensionPixelSize(R.styleable.BindBankCard_Item_inputContentLayoutMarginHorizontal, 0);
        // A margin of 0 keeps the layout's own params. Otherwise the params are replaced with
        // match_parent width and wrap_content height.
        if (0 != inputContentLayoutMarginHorizontal) {
            LinearLayout.LayoutParams inputContentLLParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            inputContentLLParams.setMarginStart(inputContentLayoutMarginHorizontal);
            inputContentLLParams.setMarginEnd(inputContentLayoutMarginHorizontal);
            this.inputContentLayout.setLayoutParams(inputContentLLParams);
        }
        // The trailing part of the tips text is clickable
        SpannableString description = new SpannableString(getResources().getString(
                R.string.bind_bank_card_reserved_phone_number_tips));
        // The span covers the last N characters, with N from an integer resource. For example, 30
        // characters with N = 4 gives the range 26..30. N must not exceed the string length, or
        // setSpan throws.
        description.setSpan(new ClickableTextSpan(this.textClickListener), description.length()
                - getResources().getInteger(R.integer.change_phone_number_tips_span), description.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        this.contentDescView.setText(description);
        this.contentDescView.setMovementMethod(LinkMovementMethod.getInstance());
        setHintText(attr.getString(R.styleable.BindBankCard_Item_hint),
                getResources().getDimensionPixelSize(R.dimen.bind_bank_card_input_item_hint_size));
        setHintForAccessibility(attr.getString(R.styleable.BindBankCard_Item_hintForAccessibility));
        // Without a maxLen attribute the field accepts at most 10 characters, and this
        // LengthFilter replaces any filters set before.
        this.inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                attr.getInt(R.styleable.BindBankCard_Item_maxLen, 10)) });
        this.inputView.setInputType(attr.getInt(R.styleable.BindBankCard_Item_inputType, InputType.TYPE_CLASS_TEXT));
        this.inputView.setCursorVisible(attr.getBoolean(R.styleable.BindBankCard_Item_cursorVisible, true));
        // textWatcher is a field initializer, which runs right after super() and before the
        // constructor body, so it is already set here.
        this.inputView.addTextChangedListener(this.textWatcher);
        // Values 1 to 4 pick START, MIDDLE, END and MARQUEE; 0, the default, or any other value
        // leaves the field's ellipsize unchanged.
        switch (attr.getInt(R.styleable.BindBankCard_Item_ellipsize, 0)) {
            case 1:
                this.inputView.setEllipsize(TextUtils.TruncateAt.START);
                break;
            case 2:
                this.inputView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                break;
            case 3:
                this.inputView.setEllipsize(TextUtils.TruncateAt.END);
                break;
            case 4:
                this.inputView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                break;
        }
        this.inputView.setMaxLines(attr.getInteger(R.styleable.BindBankCard_Item_maxLines, 1));
        // With the default of true, the SafeEditText gets initSafeInput(1) when viewType is
        // "identity" and initSafeInput(0) for any other or missing value.
        if (attr.getBoolean(R.styleable.BindBankCard_Item_useSafeKeyboard, true)) {
            if ("identity".equals(attr.getString(R.styleable.BindBankCard_Item_viewType))) {
                this.inputView.initSafeInput(1);
            } else {
                this.inputView.initSafeInput(0);
            }
        }
        // Must run after inputOperationLayout is found, since the icon is added to it.
        initClearIcon(attr.getBoolean(R.styleable.BindBankCard_Item_useClearIcon, true));
        // Computes the initial end padding once the row has been laid out.
        postUpdatePadding();
    }

    private void initClearIcon(boolean useClearIcon) {
        // The icon is created even when it is not added, because updateOperationVisibility sets
        // its visibility without a null check.
        this.clearIcon = new ImageView(getContext());
        this.clearIcon.setContentDescription(getContext().getString(R.string.clear_desc));
        this.clearIcon.setImageResource(R.drawable.edit_text_clear_btn);
        this.clearIcon.setOnClickListener(new DebouncedClickListener() {

            @Override // com.miui.dalmedor.ui.widget.DebouncedClickListener
            protected void onSafeClick(View v) {
                // Clearing goes through setContent, so the model is updated and the text watcher
                // then hides the icon and shows the operation views.
                BindBankCardInputItemView.this.setContent("");
            }
        });
        // An 18dp square with a 10dp left margin; it starts GONE and appears only once the field
        // has text and a tag is bound.
        LinearLayout.LayoutParams clearIconParams = new LayoutParams(DensityUtils.dpToPx(getContext(), 18.0f),
                DensityUtils.dpToPx(getContext(), 18.0f));
        clearIconParams.leftMargin = DensityUtils.dpToPx(getContext(), 10.0f);
        this.clearIcon.setLayoutParams(clearIconParams);
        this.clearIcon.setVisibility(View.GONE);
        if (useClearIcon) {
            this.inputOperationLayout.addView(this.clearIcon);
        }
    }

    /**
     * Runs on every change to the field, including the programmatic setText calls in bindItemInfo
     * and setContent.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override // android.text.TextWatcher
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override // android.text.TextWatcher
        public void afterTextChanged(Editable s) {
            // The external listener sees the new text first; any error tip is then cleared, so a
            // tip never outlives the text it was about.
            if (BindBankCardInputItemView.this.inputChangeListener != null) {
                BindBankCardInputItemView.this.inputChangeListener
                        .onTextChanged(BindBankCardInputItemView.this, BindBankCardInputItemView.this.inputView, s.toString());
            }
            BindBankCardInputItemView.this.hideErrorTip();
            BankCardInputItemInfo info = (BankCardInputItemInfo) BindBankCardInputItemView.this.getTag();
            // Without a bound tag the visibility swap and the model update are skipped, so before
            // bindItemInfo the clear icon stays hidden.
            if (info != null) {
                BindBankCardInputItemView.this.updateOperationVisibility(s.length() == 0);
                info.setContent(s.toString());
            }
        }
    };

    /**
     * Operation views and the clear icon take turns: empty text shows the operation views, and any
     * text shows the clear icon instead.
     */
    private void updateOperationVisibility(boolean isEmpty) {
        if (this.operationViews != null) {
            for (View view : this.operationViews) {
                view.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
        }
        this.clearIcon.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // Visibility changes alter the space the trailing row takes, so the padding is recomputed.
        postUpdatePadding();
    }

    private void updateContainerMargin() {
        ViewUtil.setMarginHorizontal(findViewById(R.id.container), R.dimen.common_margin_horizontal);
    }

    /**
     * Reserves end padding so text does not run under the visible icons. For example, a width of
     * 84px plus a marginEnd of 12px gives a paddingEnd of 96px. The padding is 0 when the layout
     * or all its children are not VISIBLE.
     */
    private void updateEditPadding() {
        int paddingEnd = 0;
        // The layout's params must be MarginLayoutParams, or this cast throws.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.inputOperationLayout.getLayoutParams();
        if (this.inputOperationLayout.getVisibility() == View.VISIBLE) {
            int i = 0;
            // The first VISIBLE child is enough, because the padding uses the whole layout's
            // width, not a sum over the visible children.
            while (true) {
                if (i >= this.inputOperationLayout.getChildCount()) {
                    break;
                } else if (this.inputOperationLayout.getChildAt(i).getVisibility() == View.VISIBLE) {
                    paddingEnd = this.inputOperationLayout.getWidth() + lp.getMarginEnd();
                    break;
                } else {
                    i++;
                }
            }
        }
        this.inputView.setPadding(this.inputView.getPaddingLeft(), this.inputView.getPaddingTop(), paddingEnd,
                this.inputView.getPaddingBottom());
    }

    /**
     * A null or empty hint leaves the layout's hint in place.
     */
    private void setHintText(String hint, int hintSize) {
        if (TextUtils.isEmpty(hint)) {
            return;
        }
        this.inputView.setHint(hint);
    }

    private void setHintForAccessibility(String hint) {
        if (TextUtils.isEmpty(hint)) {
            return;
        }
        this.inputView.setHintForAccessibility(hint);
    }

    private void postUpdatePadding() {
        // Posting to the view's queue lets the pending layout pass run first, so getWidth reflects
        // the current children; on a view not yet attached, the action waits until attachment.
        this.inputOperationLayout.post(() -> {
            updateEditPadding();
        });
    }

    @Override // android.view.View
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configurationHelper.onConfigurationChanged(newConfig);
    }

    public void bindItemInfo(BankCardInputItemInfo info) {
        // The tag is set before setText, so the text watcher finds the info and copies the content
        // into it.
        setTag(info);
        // An empty title keeps the one from the titleText attribute.
        if (!TextUtils.isEmpty(info.getTitle())) {
            this.titleView.setText(info.getTitle());
        }
        if (info.getFormatType() != null) {
            CardResultParser.applyFormat(this.inputView, info.getFormatType());
        }
        this.inputView.setText(info.getContent());
        // Puts the cursor after the last character.
        this.inputView.setSelection(this.inputView.getText().length());
    }

    public void setContentDescVisible(int visible) {
        if (this.contentDescView != null) {
            this.contentDescView.setVisibility(visible);
        }
    }

    public void setInputContentLLVisible(int visible) {
        if (this.inputContentLayout != null) {
            this.inputContentLayout.setVisibility(visible);
        }
    }

    public void setInputViewOnTextChangeListener(OnInputTextChangeListener listener) {
        this.inputChangeListener = listener;
    }

    public void setOnTextClickListener(OnTextClickListener onTextClickListener) {
        this.textClickListener = onTextClickListener;
    }

    /**
     * A null argument leaves the current listener in place rather than clearing it.
     */
    public void setEditListeners(View.OnClickListener editOnClickListener,
            View.OnFocusChangeListener editOnFocusChangeListener) {
        if (editOnClickListener != null) {
            this.inputView.setOnClickListener(editOnClickListener);
        }
        if (editOnFocusChangeListener != null) {
            this.inputView.setOnFocusChangeListener(editOnFocusChangeListener);
        }
    }

    public void disableInput() {
        // Hides the clear icon and all operation views at once, and the disabled field takes no
        // more edits.
        this.inputOperationLayout.setVisibility(View.GONE);
        this.inputView.setEnabled(false);
    }

    public void requestInputFocus() {
        if (this.inputView != null) {
            // requestFocus fails on a view that is not focusable, so focusability is turned on
            // first.
            this.inputView.setFocusable(true);
            this.inputView.setFocusableInTouchMode(true);
            this.inputView.requestFocus();
        }
    }

    /**
     * Requires bindItemInfo to have run, since the tag is read without a null check.
     */
    public void setContent(String content) {
        BankCardInputItemInfo info = (BankCardInputItemInfo) getTag();
        // The format is reapplied only for owner name and ID number items that have a format type.
        if ((info.getType() == BankCardInputItemInfo.ItemType.ACCOUNT_OWNER_NAME
                || info.getType() == BankCardInputItemInfo.ItemType.ID_CARD_NUM) && info.getFormatType() != null) {
            CardResultParser.applyFormat(this.inputView, info.getFormatType());
        }
        // For null, info first stores null and the field shows empty text; the watcher that
        // setText triggers then stores the field's text in info.
        info.setContent(content);
        this.inputView.setText(content == null ? "" : content);
        this.inputView.setSelection(this.inputView.getText().length());
    }

    public void setShowViewContent(String content) {
        // Null or empty content leaves the previous text and description untouched.
        if (this.contentShowView == null || TextUtils.isEmpty(content)) {
            return;
        }
        this.contentShowView.setText(content);
        // Separate characters with spaces so they are read out one by one
        this.contentShowView.setContentDescription(BalanceFormatter.replaceAll(content, ".(?!$)", "$0 "));
    }

    public void setContentShowVisible(int visible) {
        if (this.contentShowView != null) {
            this.contentShowView.setVisibility(visible);
        }
    }

    /**
     * The tip stays in the warning color until hideErrorTip, which every text change calls.
     */
    public void setErrorTip(String errorTip) {
        this.inputTipsView.setText(errorTip);
        this.inputTipsView.setTextColor(getResources().getColor(R.color.bind_bank_card_warning_color, null));
        this.inputTipsView.setVisibility(View.VISIBLE);
    }

    public void setHint(String hint) {
        this.inputView.setHint(hint);
    }

    private void hideErrorTip() {
        this.inputTipsView.setText("");
        this.inputTipsView.setTextColor(Color.BLACK);
        this.inputTipsView.setVisibility(View.GONE);
    }

    /**
     * Requires a bound tag. An invalid item shows the info's own error tip and returns false,
     * while a valid one clears any tip and returns true.
     */
    public boolean validateInput() {
        BankCardInputItemInfo info = (BankCardInputItemInfo) getTag();
        if (!info.isValid()) {
            setErrorTip(info.getErrorTip());
            return false;
        }
        hideErrorTip();
        return true;
    }

    /**
     * Each view gets wrap_content params with a 10dp left margin, replacing any params it had, and
     * is appended after the clear icon. A second call adds more views, but
     * updateOperationVisibility toggles only the newest list.
     */
    public void setOperationViews(List<View> operationViews2) {
        if (operationViews2 != null) {
            this.operationViews = operationViews2;
            for (View view : operationViews2) {
                LinearLayout.LayoutParams layoutParamsLL = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParamsLL.leftMargin = DensityUtils.dpToPx(getContext(), 10.0f);
                view.setLayoutParams(layoutParamsLL);
                this.inputOperationLayout.addView(view);
            }
        }
        // The padding is refreshed even for a null list.
        postUpdatePadding();
    }

    public Spinner getSpinner() {
        return this.idTypeSpinner;
    }

    public void showSpinner() {
        this.idTypeSpinner.setVisibility(View.VISIBLE);
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    public void hideTitleLayout() {
        this.titleLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the item's format through CardResultParser, then removes every span from the tips
     * text, including the clickable tail span, so taps on it do nothing afterwards.
     */
    public void clearSpans(BankCardInputItemInfo bankCardInputItemInfo) {
        if (bankCardInputItemInfo != null && bankCardInputItemInfo.getFormatType() != null) {
            CardResultParser.clearFormat(bankCardInputItemInfo.getFormatType());
        }
        CharSequence text = this.contentDescView.getText();
        if (text instanceof Spannable) {
            Spannable s = (Spannable) text;
            for (Object obj : s.getSpans(0, s.length(), Object.class)) {
                s.removeSpan(obj);
            }
        }
    }

    /**
     * Receives the row, its edit field and the new text after each change, before the row updates
     * its model.
     */
    public interface OnInputTextChangeListener {
        void onTextChanged(BindBankCardInputItemView view, EditText editText, String str);
    }
}
