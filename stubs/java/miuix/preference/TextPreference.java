// Stand-in for the maker's UI kit (miuix.preference): a preference showing a text at the end of its row.
package miuix.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

public class TextPreference extends androidx.preference.Preference {
    private CharSequence text;
    private boolean highlightText;

    public TextPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.miuix_preference_widget_text);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.miuix_preference_widget_text);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.miuix_preference_widget_text);
    }

    public void setText(String text) {
        applyText(text);
    }

    public void setText(int textResId) {
        applyText(getContext().getText(textResId));
    }

    private void applyText(CharSequence text) {
        if (!TextUtils.equals(this.text, text)) {
            this.text = text;
            notifyChanged();
        }
    }

    /** The stand-in row draws no arrow, so there is nothing to show or hide. */
    public void setShowRightArrow(boolean show) {
    }

    /** The stand-in row draws no dot, so there is nothing to show or hide. */
    public void setShowDot(boolean show) {
    }

    /** Highlighted text is drawn in the theme's accent colour. */
    public void setHighlightText(boolean highlight) {
        if (highlightText != highlight) {
            highlightText = highlight;
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(R.id.text_right);
        if (textView != null) {
            textView.setText(text);
            if (highlightText) {
                TypedValue accent = new TypedValue();
                if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)) {
                    textView.setTextColor(accent.data);
                }
            }
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
