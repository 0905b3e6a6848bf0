/*
 * Before the bank-card intro entry opens, a GartazaHelper check runs from onPostCreate. Its
 * callback either finishes the activity or, on success, starts the entry with this fragment's
 * arguments under request code 0. onActivityResult hands every result to the helper first and, for
 * request 0, copies the entry's result code and finishes. The helper lives from onPostCreate until
 * onDestroy releases it.
 */
package app.bankcard2;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.NextPayLinkUtils;

import gartaza.GartazaHelper;

/**
 * Runs a gartaza check first. On success it opens the bank-card intro entry, and finishes with
 * that entry's result code.
 */
public class BankCardIntroFragment extends ProgressFragment {
    private GartazaHelper mGartazaHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mGartazaHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            setResultCode(resultCode);
            finishActivity();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mGartazaHelper = new GartazaHelper(this);
        mGartazaHelper.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(mGartazaHelper, this::finishActivity) {
            @Override
            public void onSuccess() {
                final @Nullable FragmentActivity activity = getActivity();
                // The callback can arrive after the fragment has left its activity; then nothing
                // is started.
                if (activity == null) {
                    return;
                }
                final Intent targetIntent = NextPayLinkUtils.createActivityIntent(activity, "BankCardIntroEntry");
                targetIntent.putExtras(getArguments());
                // Setting the package makes the intent resolve only to components inside that
                // package.
                targetIntent.setPackage("com.miui.tsmclient");
                startForResult(targetIntent, 0);
            }
        });
    }

    @Override
    public void onDestroy() {
        mGartazaHelper.release();
        super.onDestroy();
    }
}
