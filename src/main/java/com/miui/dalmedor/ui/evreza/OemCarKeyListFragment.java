/*
 * Lists car key products in a RecyclerView and routes taps by product type. onPostCreate gets an
 * OemCarKeyListViewModel from the activity and observes the product list, load errors and bind
 * results. onViewCreated builds the list and either shows a single network error item or calls
 * loadOemList, whose progress message is cleared by showProducts or showErrorMessage.
 * productClickListener opens an OEM jump page or an alert for products, starts traditional keys
 * for request 3, reloads on error items, and for shared keys cancels sharing through bindCard,
 * opens add-sharing for request 4, or resets the selection. onActivityResult finishes on request 3
 * success and removes pendingProduct when request 4 returns 20103.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.carkey.IUICarKeyProduct;
import com.miui.dalmedor.entity.carkey.UICarKeyProduct;
import com.miui.dalmedor.entity.carkey.UIErrorProduct;
import com.miui.dalmedor.entity.carkey.UIShareCarKeyProduct;
import com.miui.dalmedor.entity.carkey.UITraditionalCarKeyProduct;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.BleManager;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.OemCarKeyListViewModel;
import com.miui.tsmclient.ui.evreza.CarKeyAddSharingKeyActivity;

import decoration.DividerDecoration;
import gartaza.GartazaHelper;
import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;
import tsm.request.BannerRequest;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class OemCarKeyListFragment extends ProgressFragment {
    private OemCarKeyListViewModel viewModel;
    private RecyclerView oemListView;
    private CarKeyProductAdapter adapter;
    /**
     * Created in onPostCreate and released in onDestroy.
     */
    private GartazaHelper presenter;
    private AlertDialog shareCancelDialog;
    /**
     * Remembered when add-sharing opens, so onActivityResult can remove that product by id.
     */
    private IUICarKeyProduct pendingProduct;
    /**
     * Cached from the first unsupported product tapped and shown again for later taps, whichever
     * product is tapped.
     */
    private AlertDialog alertDialog2;

    CarKeyProductAdapter.OnProductClickListener productClickListener = new CarKeyProductAdapter.OnProductClickListener() {

        @Override
        public void onProductClick(IUICarKeyProduct product) {
            if (product instanceof UICarKeyProduct) {
                UICarKeyProduct carKeyProduct = (UICarKeyProduct) product;
                if (carKeyProduct.isSupport(mAppContext)) {
                    startOemAppActivity(product);
                } else {
                    // getAlertDialog may yield null, in which case nothing is shown and the next
                    // tap tries again.
                    if (alertDialog2 == null) {
                        alertDialog2 = carKeyProduct.getAlertDialog(mActivity);
                    }
                    if (alertDialog2 != null) {
                        alertDialog2.show();
                    }
                }
            } else if (product instanceof UITraditionalCarKeyProduct) {
                // Returns without starting anything when ViewUtil.isActivityAlive reports false.
                if (!ViewUtil.isActivityAlive(OemCarKeyListFragment.this)) {
                    return;
                }
                ((UITraditionalCarKeyProduct) product).startActivity(OemCarKeyListFragment.this, 3);
                trackCarBrandClick();
            } else if (product instanceof UIErrorProduct) {
                // Tapping the error item, including the offline item set in onViewCreated, retries
                // the load.
                loadOemList();
            }
        }

        @Override
        public void onProductAction(IUICarKeyProduct product, int action) {
            if (product instanceof UIShareCarKeyProduct) {
                // Action 1 cancels a share using the "vehicleOEMId" and "shareID" extras, 2 opens
                // add-sharing, and 3 resets the selection. Other actions, and actions on other
                // product types, are ignored.
                if (action == 1) {
                    BaseBundle extra = product.getExtra();
                    showCancelShareDialog(extra.getString("vehicleOEMId"), extra.getString("shareID"));
                } else if (action == 2) {
                    openAddSharingKey(product);
                } else if (action == 3) {
                    viewModel.resetSelection();
                }
            }
        }

        @Override
        public void onBannerClick(BannerRequest.BannerItem item) {
            item.openLink(OemCarKeyListFragment.this, getString(R.string.car_key_action_bar_name));

            EventParams eventParams = new EventParams();
            eventParams.putParam("tsm_screenName", "tsm_carKeyGuidance")
                    .putParam("tsm_clickId", "banner")
                    .putParam("tsm_bannerId", item.getBannerId());
            OneTrackHelper.track("tsm_pageClick", eventParams);
        }
    };

    private void showProducts(List<IUICarKeyProduct> products) {
        // Progress is hidden whether the list or an error arrives, so loadOemList never leaves it
        // showing after a reply.
        hideProgress();
        adapter.setProducts(products);
    }

    private void showErrorMessage(ServiceResult error) {
        hideProgress();
        ViewUtil.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, error.code, error.message));
    }

    private void handleKeyStatusResult(ServiceResult result) {
        if (result.isSuccess()) {
            // On success the first data element is cast to String and used as the id of the
            // product to remove from the list.
            viewModel.removeProductById((String) result.data[0]);
        } else {
            ViewUtil.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message));
        }
    }

    /**
     * Only the ids reach the view model; the dialog and button arguments are not used.
     */
    private void onCancelShareConfirmed(String vehicleOemId, String shareId, DialogInterface dialog, int which) {
        viewModel.bindCard(vehicleOemId, shareId);
    }

    private void startOemAppActivity(IUICarKeyProduct product) {
        Intent intent = new Intent(mAppContext, CarKeyJumpOEMAppActivity.class);
        // The product's extras are handed on unchanged to the jump activity.
        intent.putExtras(product.getExtra());
        startActivity(intent);
        trackCarBrandClick();
    }

    private void trackCarBrandClick() {
        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyGuidance")
                .putParam("tsm_clickId", "carBrand");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    private void showCancelShareDialog(String vehicleOemId, String shareId) {
        // Built again with the current ids unless it is showing. The showing check stops a second
        // tap from showing it again on top.
        if (shareCancelDialog == null || !shareCancelDialog.isShowing()) {
            shareCancelDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.car_key_oem_list_share_data_cancel_dialog_title)
                    .setMessage(R.string.car_key_oem_list_share_data_cancel_dialog_msg)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> onCancelShareConfirmed(vehicleOemId, shareId, dialog, which))
                    .create();
        }

        if (shareCancelDialog.isShowing()) {
            return;
        }

        shareCancelDialog.show();
    }

    private void openAddSharingKey(IUICarKeyProduct product) {
        pendingProduct = product;
        Intent intent = new Intent(mAppContext, CarKeyAddSharingKeyActivity.class);
        intent.putExtras(product.getExtra());
        // Request code 4 pairs with the 20103 check in onActivityResult.
        startForResult(intent, 4);
    }

    private void loadOemList() {
        // The message stays until showProducts or showErrorMessage calls hideProgress.
        showProgressMessage(getString(R.string.car_key_oem_list_getting_data));
        viewModel.loadProducts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // The result data from the traditional key screen is passed on with result 11 before
            // this screen finishes.
            setResult2(11, data);
            finishActivity();
        } else if (requestCode == 4 && resultCode == 20103) {
            viewModel.removeProductById(pendingProduct.getId());
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        oemListView = view.findViewById(R.id.car_key_oem_list);
        oemListView.setLayoutManager(new LinearLayoutManager(mAppContext));
        oemListView.addItemDecoration(new OemListItemDecoration(mActivity));
        adapter = new CarKeyProductAdapter(mActivity);
        oemListView.setAdapter(adapter);
        adapter.setViewHolderClickListener(productClickListener);
        // When offline, no load is started and the list holds only the error item until it is
        // tapped.
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            UIErrorProduct product = new UIErrorProduct(getString(R.string.error_network), true);
            List<IUICarKeyProduct> data = new ArrayList<>();
            data.add(product);
            adapter.setProducts(data);
        } else {
            loadOemList();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Juvenile accounts get a not-supported dialog
        presenter = new GartazaHelper(this);
        if (presenter.isJuvenile()) {
            presenter.showNotSupportDialog();
        }
        // Products and load state are observed with the activity's lifecycle; bind results use
        // this fragment's.
        viewModel = new ViewModelProvider(mActivity).get(OemCarKeyListViewModel.class);
        viewModel.getProducts().observe(mActivity, this::showProducts);
        viewModel.getLoadState().observe(mActivity, this::showErrorMessage);
        viewModel.getBindState().observe(this, this::handleKeyStatusResult);

        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyGuidance")
                .putParam("tsm_channel", sourceChannel);
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_oem_list, container, false);
    }

    @Override
    protected ViewGroup getInsetsTarget(View root) {
        // Window insets are applied to the list itself.
        return oemListView;
    }

    @Override
    public void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Both dialogs are dismissed before the view goes away.
        if (alertDialog2 != null && alertDialog2.isShowing()) {
            alertDialog2.dismiss();
        }
        if (shareCancelDialog != null && shareCancelDialog.isShowing()) {
            shareCancelDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // BleManager is asked to retry initialisation on every start.
        BleManager.getInstance(mActivity.getApplicationContext()).retryInit();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Rebinding the items lets them pick up the new horizontal margins.
        adapter.refresh();
    }

    /**
     * Gives each row spacing based on its product view type.
     */
    private static class OemListItemDecoration extends DividerDecoration {
        public OemListItemDecoration(Context context) {
            super(context);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Offsets depend on the view type stored in the item's tag
            Object tag = view.getTag();
            if (!(tag instanceof String)) {
                return;
            }
            // valueOf throws IllegalArgumentException when the tag string is not a ProductViewType
            // name.
            CarKeyProductAdapter.ProductViewType productViewType = CarKeyProductAdapter.ProductViewType.valueOf((String) tag);
            switch (productViewType) {
                case OEM:
                case BANNER:
                    // OEM and BANNER rows get only a bottom gap.
                    outRect.set(0, 0, 0, view.getResources().getDimensionPixelSize(R.dimen.common_margin_top));
                    break;
                case GROUP_TITLE:
                    // GROUP_TITLE rows are inset on both sides with no vertical gap.
                    outRect.set(
                            view.getResources().getDimensionPixelSize(R.dimen.common_content_margin_horizontal),
                            0,
                            view.getResources().getDimensionPixelSize(R.dimen.common_content_margin_horizontal), 0
                    );
                    break;
                case SHAREE_DETAIL:
                    // SHAREE_DETAIL leaves the offsets at zero and sets a horizontal margin on the
                    // bg_sfl child view instead. Any other type gets no offset.
                    View foregroundView = view.findViewById(R.id.bg_sfl);
                    ViewUtil.setMarginHorizontal(foregroundView, R.dimen.car_key_oem_list_detail_item_margin_horizontal);
                    break;
            }
        }
    }
}
