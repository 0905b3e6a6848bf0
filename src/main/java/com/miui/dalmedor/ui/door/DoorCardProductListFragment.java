/*
 * Loads door card products through DoorCardProductsModel, shows them in a selectable card group
 * and opens the chosen product's flow. loadProducts puts up a loading dialog the user cannot
 * cancel, and its callback either fills cardList and shows openButton or hides openButton and
 * shows errorLayout with a retry button that calls loadProducts again. Checking an item calls
 * selectCard, which stores the selection in products and enables openButton only when a selection
 * exists. openSelectedCard reads that selection, starts its URL with request code 1, and an OK
 * result for that code is passed up before finishActivity runs.
 */
package com.miui.dalmedor.ui.door;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import network.ResultCallback;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.model.DoorCardProductsModel;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.LocalBorderLayout;
import com.miui.dalmedor.ui.widget.LocalProductVisualGroup;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ViewUtil;
import tracking.OneTrackHelper;

public class DoorCardProductListFragment extends ProgressFragment {
    /**
     * Created on the first load and reused by retries. onDestroy releases it and sets it to null.
     */
    private DoorCardProductsModel productLoader;
    private LocalProductVisualGroup cardList;
    private Button openButton;
    private View errorLayout;

    /**
     * Null until the first onSuccess. After that it holds both the product list and the selection
     * that selectCard writes and openSelectedCard reads.
     */
    private DoorCardProducts products;

    private void loadProducts() {
        if (productLoader == null) {
            productLoader = DoorCardProductsModel.create(mAppContext);
        }

        showErrorDialog(R.string.loading);
        // The dialog cannot be cancelled, so the user waits for the callback. Both callbacks hide
        // the progress through postHideProgress.
        mAlertDialog.setCancelable(false);
        productLoader.requestDoorCardProducts(2, new ResultCallback<DoorCardProducts>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, DoorCardProducts doorCardProducts) {
                LogUtil.e("queryDoorCardProductList onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                // The callback can arrive after the fragment is no longer active. Returning early
                // keeps it from touching views or state of a fragment that has gone.
                if (!isFragmentActive()) {
                    return;
                }
                postHideProgress();
                showError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(DoorCardProducts result) {
                LogUtil.d("queryDoorCardProductList onSuccess called.");
                if (!isFragmentActive()) {
                    return;
                }

                postHideProgress();
                products = result;
                cardList.setList(products.getDoorCardProducts());
                errorLayout.setVisibility(View.GONE);
                openButton.setVisibility(View.VISIBLE);
                // preselect the last product in the list
                cardList.setCheckId(products.getDoorCardProducts().size() - 1);
            }
        });
    }

    private void openSelectedCard() {
        // Because of short-circuit evaluation, ensureFingerprintEnrolled is only called when the
        // selected card needs a fingerprint, and then the card opens only if that call returns
        // true.
        if (!products.getSelectCardInfo().needFinger() || ensureFingerprintEnrolled(null, getString(R.string.entrance_card_add_fingerprint_hint))) {

            Intent intent = new Intent();
            intent.setData(Uri.parse(products.getSelectCardInfo().getOpenCardUrl()));
            // Restricting the package means the URL intent resolves only to an activity inside
            // this app's package.
            intent.setPackage("com.miui.dalmedor");

            // Request code 1 is the only one handleActivityResult reacts to.
            startActivityForResult(intent, 1);

            // The click event is tracked only when a launch actually happened.
            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_clickId", "issueNow").putParam("tsm_screenName", "mifareLockChoose");
            OneTrackHelper.track("tsm_pageClick", params);
        }
    }

    private void showError(int errorCode, String errorMessage) {
        openButton.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        TextView errorText = errorLayout.findViewById(R.id.error_description);
        Button retryButton = errorLayout.findViewById(R.id.button_retry);

        // ErrorMessages turns the code and the raw message into the text shown to the user.
        errorText.setText(ErrorMessages.getErrorMessage(mAppContext, errorCode, errorMessage));
        retryButton.setVisibility(View.VISIBLE);
        // A new listener is set on each failure. Each tap restarts loadProducts, which shows the
        // loading dialog again and hides the error layout only on success.
        retryButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                loadProducts();
            }
        });
    }

    private void selectCard(int index) {
        products.setSelectCardInfo(index);
        // Enabled only when the index resolved to a selection. An index that leaves
        // getSelectCardInfo null disables the button.
        openButton.setEnabled(products.getSelectCardInfo() != null);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes leave this screen open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult2(resultCode, data);
            finishActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorLayout = view.findViewById(R.id.error_layout);
        cardList = view.findViewById(R.id.door_card_list);
        cardList.setOnTagCheckListener(new LocalBorderLayout.OnCheckedListener() {
            @Override
            public void onChecked(ViewGroup parent, int checkedId) {
                selectCard(checkedId);
            }
        });

        openButton = view.findViewById(R.id.btn_open_now);
        openButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                openSelectedCard();
            }
        });

        // Started last because the callbacks use cardList, openButton and errorLayout, which are
        // all bound above.
        loadProducts();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.door_card_product_list_fragment, root, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareLockChoose");
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public void onDestroy() {
        if (productLoader != null) {
            productLoader.release();
            // Set to null so that a later load would create a new model instead of using a
            // released one.
            productLoader = null;
        }
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setHorizontalMargin(openButton, R.dimen.button_common_horizontal_margin);
        // Item sizes are recomputed together with the button margin whenever the horizontal margin
        // is updated.
        cardList.updateItemSizes();
    }
}
