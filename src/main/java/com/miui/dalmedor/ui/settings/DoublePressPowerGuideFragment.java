/*
 * Reads and writes the "double_click_power_key" system setting and shows a non-cancelable dialog
 * about it. buildDialogArguments combines the setting with a stored preference flag into two
 * boolean arguments, and onCreateDialog uses one of them to reveal a subtitle. onCreate creates a
 * ConfigurationHelper with this fragment as its listener, and onConfigurationChanged feeds it
 * every change, so onCreate must run first. Dismissal is passed on to an optional outside
 * listener.
 */
package com.miui.dalmedor.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.util.PreferenceUtils;

import miuix.appcompat.app.AlertDialog;

public class DoublePressPowerGuideFragment extends DialogFragment implements ConfigurationHelper.ConfigurationChangeListener {
    /**
     * Assigned in onCreateDialog and read by showModificationSubtitle, so it is null until the
     * dialog is built.
     */
    private View contentView;
    /**
     * Set by the host and may stay null, which onDismiss allows for.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private ConfigurationHelper configurationHelper;

    /**
     * The guide flag is true only when the user never chose the feature and the value is null,
     * empty or "none". The reminder flag is true for any other non-empty value. For example,
     * "mi_pay" gives guide false and reminder true, while null with the preference unset gives
     * guide true and reminder false.
     */
    public static Bundle buildDialogArguments(Context context) {
        String value = Settings.System.getString(context.getContentResolver(), "double_click_power_key");
        boolean hasSetDoublePressPowerKey = PreferenceUtils.getBoolean(context, "key_has_set_double_press_power_key", false);
        boolean powerKeyUnset = TextUtils.equals("none", value) || TextUtils.isEmpty(value);
        boolean powerKeyMiPay = TextUtils.equals("mi_pay", value);
        boolean isModifiedPowerKey = !TextUtils.isEmpty(value) && !TextUtils.equals(value, "none");

        Bundle args = new Bundle();
        args.putBoolean("show_double_press_power_guide", !hasSetDoublePressPowerKey && powerKeyUnset && !powerKeyMiPay);
        args.putBoolean("show_modification_reminder", isModifiedPowerKey);
        return args;
    }

    /**
     * Only the exact value "mi_pay" counts, so a null setting gives false.
     */
    public static boolean isMiPayPowerKey(Context context) {
        String value = Settings.System.getString(context.getContentResolver(), "double_click_power_key");
        return "mi_pay".equals(value);
    }

    /**
     * The subtitle is shown only when arguments exist and "show_modification_reminder" is true; a
     * missing key reads as false. This uses contentView, so it must run after the layout is
     * inflated.
     */
    private void showModificationSubtitle() {
        Bundle args = getArguments();
        if (args != null) {
            CardInfo cardInfo = (CardInfo) args.getParcelable("card_info");
            boolean showModificationReminder = args.getBoolean("show_modification_reminder");

            if (showModificationReminder) {
                TextView titleSubText = (TextView) contentView.findViewById(R.id.tv_subtitle);
                // Html.fromHtml renders markup inside the string resource, so the subtitle can
                // carry formatting.
                Spanned titleText = Html.fromHtml(getResources().getString(R.string.double_press_power_guide_subtitle));
                titleSubText.setText(titleText);
                titleSubText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Narrower than buildDialogArguments: only a null or empty value counts as unset here, so
     * "none" gives false.
     */
    public static boolean isPowerKeyUnset(Context context) {
        String value = Settings.System.getString(context.getContentResolver(), "double_click_power_key");
        return TextUtils.isEmpty(value);
    }

    /**
     * Writes "mi_pay" or "none" and stores the same boolean in preferences. Choosing false
     * therefore also clears the flag, which lets buildDialogArguments show the guide again.
     */
    public static void setDoublePressPowerKey(Context context, boolean mipay) {
        Settings.System.putString(context.getContentResolver(), "double_click_power_key", mipay ? "mi_pay" : "none");
        PreferenceUtils.putBoolean(context, "key_has_set_double_press_power_key", mipay);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on onCreate having already assigned configurationHelper.
        configurationHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configurationHelper = new ConfigurationHelper(getContext(), this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the dialog holds the view; showModificationSubtitle
        // depends on this field being set first.
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.double_press_power_guide_fragment, null);
        showModificationSubtitle();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);
        // The dialog's only button dismisses while allowing state loss, which leads to onDismiss
        // and the outside listener.
        builder.setNegativeButton(R.string.tips_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DoublePressPowerGuideFragment.this.dismissAllowingStateLoss();
            }
        });
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps cannot cancel the dialog, so it closes through its button.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first, then the listener; in DoublePressPowerGuideActivity that listener
        // finishes the activity.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onScreenLayoutChanged() {
        Dialog dialog = getDialog();
        // Does nothing until an AlertDialog exists. getButton(-1) asks for the positive button,
        // and its background is reset to the platform default button drawable.
        if (dialog instanceof AlertDialog) {
            View button = ((AlertDialog) dialog).getButton(-1);
            Context context = getContext();
            // When the fragment has no context, the drawable is loaded without a theme.
            button.setBackground(ResourcesCompat.getDrawable(getResources(), android.R.drawable.btn_default, context == null ? null : context.getTheme()));
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
