// Stand-in for the maker's UI kit (miuix.preference): a preference showing a text at the end of its row.
package miuix.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

public class TextPreference extends androidx.preference.Preference {
    private CharSequence text;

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

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(R.id.text_right);
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
