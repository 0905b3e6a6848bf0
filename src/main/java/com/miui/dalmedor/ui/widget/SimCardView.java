/*
 * Lists up to two phone numbers in two text rows, each with its own divider, filters them against
 * a search keyword and reports a tapped number. The views are found only in onFinishInflate, which
 * inflates the layout into this view, so the other public methods need inflation to have happened
 * first. setPhoneNumbers fills the rows. applyKeyword runs highlightKeyword over both rows to
 * colour a match and to toggle row and whole-view visibility. The shared click listener pulls a
 * number out of the tapped row and passes it to the listener set by setOnSelectedListener.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.CardResultParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimCardView extends LinearLayout {
    private TextView firstPhone;
    private TextView secondPhone;
    private View firstDivider;
    private View secondDivider;
    /**
     * Null until setOnSelectedListener is called; taps are ignored while it is null.
     */
    private OnNumberSelectedListener numberListener;
    private OnClickListener clickListener;

    public interface OnNumberSelectedListener {
        void onNumberSelected(String str);
    }

    public SimCardView(Context context) {
        this(context, null);
    }

    public SimCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((TextView) v).getText().toString();
                // Pick the mobile number out of the clicked text
                Matcher m = Pattern.compile("1[\\s\\d]{10,12}").matcher(text);
                if (m.find()) {
                    String selectedNumber = m.group();
                    if (SimCardView.this.numberListener != null) {
                        SimCardView.this.numberListener.onNumberSelected(selectedNumber);
                    }
                }
            }
        };
    }

    private void bindClickListeners() {
        this.firstPhone.setOnClickListener(this.clickListener);
        this.secondPhone.setOnClickListener(this.clickListener);
    }

    /**
     * Each row is paired with its divider: firstPhone with firstDivider, and any other view with
     * secondDivider. Views change only when the state changes, and INVISIBLE counts as not
     * visible.
     */
    private void setNumberVisible(TextView tv, boolean isVisible) {
        if (isVisible) {
            if (tv.getVisibility() != VISIBLE) {
                tv.setVisibility(VISIBLE);
                if (tv == this.firstPhone) {
                    this.firstDivider.setVisibility(VISIBLE);
                } else {
                    this.secondDivider.setVisibility(VISIBLE);
                }
            }
        } else if (tv.getVisibility() == VISIBLE) {
            tv.setVisibility(GONE);
            if (tv == this.firstPhone) {
                this.firstDivider.setVisibility(GONE);
            } else {
                this.secondDivider.setVisibility(GONE);
            }
        }
    }

    private boolean highlightKeyword(TextView tv, String keyword) {
        String text = tv.getText().toString();
        // Resetting to a plain string drops any highlight left by an earlier call before matching
        // again.
        tv.setText(text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // An empty keyword shows the view and the row again but counts as no match.
        if (TextUtils.isEmpty(keyword)) {
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
            setNumberVisible(tv, true);
            return false;
        }
        int start = text.indexOf(keyword);
        if (start >= 0) {
            // A found keyword exactly 13 characters long hides the whole view instead of
            // highlighting, yet still reports a match.
            if (keyword.length() == 13) {
                setVisibility(GONE);
                return true;
            }
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
            setNumberVisible(tv, true);
            // For the text "123 4567" and keyword "45", start is 4, so characters 4 and 5 are
            // coloured.
            SpannableString sp = new SpannableString(text);
            // Only the matched range is coloured.
            sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.state_enable_blue)), start, start + keyword.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tv.setText(sp);
            return true;
        }
        tv.setText(text);
        // No match hides only this row and its divider; the outer view keeps its visibility.
        setNumberVisible(tv, false);
        return false;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(this.firstPhone.getText().toString().trim()) && TextUtils.isEmpty(this.secondPhone.getText().toString().trim());
    }

    /**
     * Null or empty input leaves the rows unchanged. With two or more numbers, every entry is
     * formatted but only the first two are shown, and row visibility is not touched. With one
     * number, the second row and its divider are hidden.
     */
    public void setPhoneNumbers(List<String> numbers) {
        if (numbers != null && !numbers.isEmpty()) {
            if (numbers.size() > 1) {
                List<String> items = new ArrayList<>(numbers.size());
                for (int i = 0; i < numbers.size(); i++) {
                    items.add(CardResultParser.formatNumber(numbers.get(i), CardResultParser.PhoneNumberType.TYPE_PHONE));
                }
                this.firstPhone.setText(items.get(0));
                this.secondPhone.setText(items.get(1));
            } else {
                this.secondPhone.setVisibility(GONE);
                this.secondDivider.setVisibility(GONE);
                this.firstPhone.setText(CardResultParser.formatNumber(numbers.get(0), CardResultParser.PhoneNumberType.TYPE_PHONE));
            }
        }
    }

    public boolean applyKeyword(String keyword) {
        boolean firstMatched = highlightKeyword(this.firstPhone, keyword);
        // Both rows are always processed, because both calls run before the results are combined,
        // so each row's highlight and visibility are updated.
        boolean secondMatched = highlightKeyword(this.secondPhone, keyword);
        return firstMatched || secondMatched;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.mipay_sim_card_view, this);
        this.firstPhone = (TextView) view.findViewById(R.id.first);
        this.secondPhone = (TextView) view.findViewById(R.id.second);
        this.firstDivider = view.findViewById(R.id.divider_first_scv);
        this.secondDivider = view.findViewById(R.id.divider_second_scv);
        // Listeners can be attached only here, once the row views exist.
        bindClickListeners();
    }

    public void setOnSelectedListener(OnNumberSelectedListener listener) {
        this.numberListener = listener;
    }
}
