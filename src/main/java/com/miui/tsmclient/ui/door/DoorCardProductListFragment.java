/*
 * Shows a two-column grid of door card products fetched through DoorCardModel, lets the user pick
 * one, and opens the chosen product's open-card URL. onViewCreated wires the grid and button and
 * then starts the query. A successful response fills the adapter and preselects the last item; a
 * failure swaps in an error layout whose retry button repeats the query. Item taps travel from
 * DoorCardProductViewHolder through mProductItemClickListener into updateSelectedCard, which
 * stores the selection in mDoorCardProducts and redraws. An OK result from the launched screen is
 * passed back, and the fragment then finishes.
 */
package com.miui.tsmclient.ui.door;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.tsmclient.model.DoorCardModel;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.dalmedor.util.LogUtils;

import java.util.List;

public class DoorCardProductListFragment extends BaseFragment {
    private Button mBtnOpenCard;
    private View mLayoutContent;
    private View mLayoutError;
    private RecyclerView mRecyclerView;
    /**
     * Built in doCreate so it already exists when onViewCreated attaches it; the same instance is
     * reused across retries.
     */
    private IssueDoorCardViewAdapter mRecyclerAdapter;
    /**
     * Created lazily by the first query; onDestroy releases it and sets it back to null.
     */
    private DoorCardModel mDoorCardModel;
    /**
     * Null until the first successful query; it holds both the product list and the current
     * selection that toOpenCard and updateSelectedCard read.
     */
    private DoorCardProducts mDoorCardProducts;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mRecyclerAdapter = new IssueDoorCardViewAdapter();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.door_card_product_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        }

        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", "mifareLockChoose");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutContent = view.findViewById(R.id.door_card_fl);
        mLayoutError = view.findViewById(R.id.error_layout);
        mRecyclerView = view.findViewById(R.id.door_card_list);
        // Two tiles per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mBtnOpenCard = view.findViewById(R.id.btn_open_now);
        mBtnOpenCard.setOnClickListener(new OnValidClickListener() {
            @Override
            public void onValidClick(View v) {
                toOpenCard();
            }
        });
        // The product query runs each time the view is created.
        queryDoorCardProductList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one used in toOpenCard; only an OK result is forwarded and
        // closes the screen, and any other result leaves the list showing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the field means a later query would create a fresh model.
        if (mDoorCardModel != null) {
            mDoorCardModel.release();
            mDoorCardModel = null;
        }
        super.onDestroy();
    }

    private void toOpenCard() {
        boolean needFingerprint = mDoorCardProducts.getSelectCardInfo().needFinger();
        // Short-circuit: checkFingerStatus is only called for products that need a fingerprint,
        // and the open-card screen starts only when that call returns true.
        if (!needFingerprint || checkFingerStatus(null, getString(R.string.entrance_card_add_fingerprint_hint))) {
            Intent intent = new Intent();
            // The intent carries only the product URL as its data, with no class or action, so
            // Android resolves the target from the URI.
            intent.setData(Uri.parse(mDoorCardProducts.getSelectCardInfo().getOpenCardUrl()));
            startActivityForResult(intent, 1);

            // The click event is recorded only after the intent has been started.
            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
            builder.put("tsm_clickId", "issueNow").put("tsm_screenName", "mifareLockChoose");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        }
    }

    private void updateSelectedCard(int position) {
        // The selection lives in mDoorCardProducts; notifyDataSetChanged rebinds every tile so
        // each one reads its isSelected flag again.
        mDoorCardProducts.setSelectCardInfo(position);
        mRecyclerAdapter.notifyDataSetChanged();
        // The button is enabled only while a selected product exists after the update.
        mBtnOpenCard.setEnabled(mDoorCardProducts.getSelectCardInfo() != null);
    }

    private void updateErrorLayout(int errorCode, String errorMsg) {
        mLayoutContent.setVisibility(View.GONE);
        mBtnOpenCard.setVisibility(View.GONE);
        mLayoutError.setVisibility(View.VISIBLE);
        ImageView errorIcon = mLayoutError.findViewById(R.id.error_icon);
        TextView errorDescription = mLayoutError.findViewById(R.id.error_description);
        Button retryButton = mLayoutError.findViewById(R.id.button_retry);
        errorIcon.setImageResource(R.drawable.list_ic_empty);
        // The message comes from ErrorCode using both the numeric code and the server message.
        errorDescription.setText(ErrorCode.getErrorText(mContext, errorCode, errorMsg));
        retryButton.setVisibility(View.VISIBLE);
        // Retry reruns the whole query, which shows the loading dialog again and, on success,
        // hides this layout.
        retryButton.setOnClickListener(new OnValidClickListener() {
            @Override
            public void onValidClick(View v) {
                queryDoorCardProductList();
            }
        });
    }

    private void queryDoorCardProductList() {
        if (mDoorCardModel == null) {
            mDoorCardModel = DoorCardModel.create(mContext);
        }
        showDialog(R.string.loading);
        // The back key cannot dismiss the loading dialog, so the user waits for one of the
        // callbacks.
        mProgressDialog.setCancelable(false);
        mDoorCardModel.queryDoorCardProductList(2, new ResponseListener<DoorCardProducts>() {
            @Override
            public void onSuccess(DoorCardProducts doorCardProducts) {
                LogUtils.d("queryDoorCardProductList onSuccess called.");
                // The callback can arrive after the fragment is no longer valid; it then returns
                // without touching any views.
                if (!isFragmentValid()) {
                    return;
                }
                dismissDialog();
                mDoorCardProducts = doorCardProducts;
                // setDoorCardProductList ignores a null list, which leaves the previous list in
                // place.
                mRecyclerAdapter.setDoorCardProductList(mDoorCardProducts.getDoorCardProducts());
                mLayoutError.setVisibility(View.GONE);
                mLayoutContent.setVisibility(View.VISIBLE);
                mBtnOpenCard.setVisibility(View.VISIBLE);
                // This refresh binds the new list, and updateSelectedCard refreshes again once the
                // selection is set; for example, with three products it selects position 2.
                mRecyclerAdapter.notifyDataSetChanged();
                // select the last product by default
                updateSelectedCard(mDoorCardProducts.getDoorCardProducts().size() - 1);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, DoorCardProducts result) {
                LogUtils.e("queryDoorCardProductList onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                if (!isFragmentValid()) {
                    return;
                }
                dismissDialog();
                // The dialog is dismissed first, and then the content and button are hidden in
                // favor of the error layout.
                updateErrorLayout(errorCode, errorMsg);
            }
        });
    }

    /**
     * Bridges tile clicks from the view holders to updateSelectedCard, using the position reported
     * by each holder.
     */
    DoorCardProductViewHolder.IProductItemClickListener mProductItemClickListener = new DoorCardProductViewHolder.IProductItemClickListener() {

        @Override
        public void setOnClickListener(View view, int position) {
            updateSelectedCard(position);
        }
    };

    private class IssueDoorCardViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<DoorCardProduct> mList;

        public void setDoorCardProductList(List<DoorCardProduct> list) {
            // A null list is ignored, so the adapter keeps whatever it showed before.
            if (list == null) return;
            mList = list;
        }

        @Override
        public int getItemCount() {
            // The count is zero before the first successful query, so the grid starts empty.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.door_card_product_list_item_view, parent, false);
            // viewType is handed to the holder as its layoutId; getItemViewType is not overridden,
            // so it is always 0.
            return new DoorCardProductViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (mList != null && !mList.isEmpty()) {
                final DoorCardProduct product = mList.get(position);
                final DoorCardProductViewHolder itemHolder = (DoorCardProductViewHolder) holder;
                itemHolder.updateData(product.getLogo(), product.getProductName(), product.isSelected());
                // The listener is reattached on every bind with the current position, so a
                // recycled holder reports the position it now shows.
                itemHolder.setItemViewOnClickListener(mProductItemClickListener, position);
            }
        }
    }
}
