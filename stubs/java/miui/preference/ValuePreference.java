// Stand-in for the maker's UI kit (miui.preference): a platform preference showing a value at the end of its row.
package miui.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ValuePreference extends android.preference.Preference {
    private String value;

    public ValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(String value) {
        if (!TextUtils.equals(this.value, value)) {
            this.value = value;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = view.findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        TextView valueView;
        if (frame.getChildCount() > 0 && frame.getChildAt(0) instanceof TextView) {
            valueView = (TextView) frame.getChildAt(0);
        } else {
            frame.removeAllViews();
            valueView = new TextView(getContext());
            frame.addView(valueView);
        }
        frame.setVisibility(View.VISIBLE);
        valueView.setText(value);
    }
}
