/*
 * Builds one labelled numeric input row: a title with an optional mask, an EditText, an operation
 * button and an error tip line. The three-argument constructor reads XML attributes for the title,
 * hint, length limit and font style, then inflates and wires the children. A TextWatcher switches
 * the input's typeface between empty and filled styles and hides the error tip on every edit.
 * setErrorTip shows the tip again in the warning color.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;

/**
 * 开通交通卡界面的输入项View
 */

public class IssueTransitCardInputItemView extends LinearLayout {
    // 左边文字
    private TextView titleView;
    //notice title mask
    private ImageView maskView;

    /**
     * Container of the title and mask; setMaskClickListener attaches its click handler here.
     */
    private RelativeLayout titleLayout;

    // 输入编辑框
    private EditText inputView;

    //操作按钮
    private TextView operationView;

    //输入提示
    private TextView tipsView;

    //字体样式
    private int fontStyle;

    public IssueTransitCardInputItemView(Context context) {
        this(context, null);
    }

    public IssueTransitCardInputItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors pass through here. The TypedArray is recycled right after
     * initAttributes, so every attribute must be read inside that call.
     */
    public IssueTransitCardInputItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IssueTransitCardInputItemView, defStyleAttr, 0);
        initAttributes(typedArray);
        typedArray.recycle();
    }

    private void initAttributes(TypedArray attrs) {
        // Attaches the inflated layout to this view so the findViewById calls below find its
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.issue_transit_card_input_item_view, this);

        titleLayout = findViewById(R.id.title_ll);
        titleView = findViewById(R.id.title);
        maskView = findViewById(R.id.title_mask_iv);
        inputView = findViewById(R.id.input);
        operationView = findViewById(R.id.operation);
        tipsView = findViewById(R.id.input_tips);

        titleView.setText(attrs.getString(R.styleable.IssueTransitCardInputItemView_left_text));
        // The hint text size comes from a pixel dimension resource, not from XML.
        setHintText(attrs.getString(R.styleable.IssueTransitCardInputItemView_middle_hint),
                getResources().getDimensionPixelSize(R.dimen.bind_bank_card_input_item_hint_size));
        // The length limit defaults to 10 characters when the attribute is absent.
        inputView.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(
                attrs.getInt(R.styleable.IssueTransitCardInputItemView_max_length, 10)) });
        // textWatcher is a field initializer, which runs right after super() and before this
        // method, so it is non-null here.
        inputView.addTextChangedListener(textWatcher);
        // Raw input type asks for a number keyboard without changing how the text is shown.
        inputView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Font style code, 1 when unset; the watcher applies it once text is present.
        fontStyle = attrs.getInteger(R.styleable.IssueTransitCardInputItemView_text_font_style, 1);
        // The tip line starts hidden.
        hideErrorTip();
    }

    private void setHintText(String hintText, int textSize) {
        // A null or empty hint leaves the layout's own hint in place.
        if (TextUtils.isEmpty(hintText)) {
            return;
        }
        SpannableString spannableString = new SpannableString(hintText);
        // false means textSize is in pixels, matching getDimensionPixelSize.
        AbsoluteSizeSpan stringSpan = new AbsoluteSizeSpan(textSize, false);
        spannableString.setSpan(stringSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TypefaceSpan typefaceSpan = new TypefaceSpan("default");
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        inputView.setHint(spannableString);
    }

    public void setOperationEnabled(boolean enabled) {
        operationView.setEnabled(enabled);
    }

    public String getContent() {
        // Returns an empty string rather than null when the input view is missing.
        return inputView != null ? inputView.getText().toString() : "";
    }

    public void setInputListeners(OnClickListener clickListener, OnFocusChangeListener focusChangeListener) {
        // A null argument leaves the existing listener in place rather than clearing it.
        if (clickListener != null) {
            inputView.setOnClickListener(clickListener);
        }
        if (focusChangeListener != null) {
            inputView.setOnFocusChangeListener(focusChangeListener);
        }
    }

    public void setOperationText(String text, int color) {
        operationView.setText(text);
        operationView.setTextColor(color);
    }

    public void showMask() {
        maskView.setVisibility(VISIBLE);
    }

    public void setContent(String content) {
        if (inputView != null) {
            // Null is shown as empty text, and the cursor is then put after the last character.
            inputView.setText(content == null ? "" : content);
            inputView.setSelection(inputView.getText().length());
        }
    }

    public void setErrorTip(String text) {
        tipsView.setText(text);
        tipsView.setTextColor(getResources().getColor(R.color.bind_bank_card_warning_color, null));
        tipsView.setVisibility(VISIBLE);
    }

    public void setMaskClickListener(OnClickListener clickListener) {
        titleLayout.setOnClickListener(clickListener);
    }

    public void setOperationClickListener(OnClickListener clickListener) {
        operationView.setOnClickListener(clickListener);
    }

    public void setOperationHint(String text) {
        setOperationText(text, getResources().getColor(R.color.blue, null));
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field uses font type 0, so the hint is drawn in a different font from typed
            // text; any text uses fontStyle.
            if (s.length() == 0) {
                inputView.setTypeface(FontLoader.loadTypeface(getContext(), FontLoader.FontType.fromInt(0)));
            } else {
                inputView.setTypeface(FontLoader.loadTypeface(getContext(), FontLoader.FontType.fromInt(fontStyle)));
            }
            // Every change clears an error tip that was shown before.
            hideErrorTip();
        }
    };

    private void hideErrorTip() {
        tipsView.setText("");
        // Also undoes the warning color set by setErrorTip.
        tipsView.setTextColor(Color.BLACK);
        tipsView.setVisibility(GONE);
    }
}
