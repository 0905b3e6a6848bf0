/*
 * Shows a car key's remote functions as a grid of switches, with a Bluetooth status line above
 * them. bind first calls reset, then keeps the card as a CarKeyCardInfo when it is a digital or
 * ICCOA key, trims the function list and builds the grid, adapter and click listener. It also
 * creates operation and BLE listeners; a posted refreshStatus registers them with KeyStateManager
 * only while the key is usable and not expired. BLE callbacks turn all switches on or off and
 * request current statuses, and operation callbacks update one switch and show toasts. Subclasses
 * change the layout, adapter, span count, limits, toasts and tracking through the protected hooks.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.carkey.KeyStateManager;
import carkey.CarKeyInfo;
import carkey.CarKeyStatusHelper;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.RKE;
import com.miui.dalmedor.entity.carkey.CCCCarKeyStatus;
import com.miui.dalmedor.entity.carkey.ICCOACarKeyStatus;
import com.miui.dalmedor.ui.GridSpacingItemDecoration;
import com.miui.dalmedor.ui.ItemClickTouchListener;
import com.miui.dalmedor.ui.evreza.RkeFunctionAdapter;
import com.miui.tsmclient.ui.quick.RkeCardAdapter;
import com.miui.dalmedor.util.CardTypeUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;
import tracking.OneTrackHelper;

import java.util.ArrayList;
import java.util.List;

public class RKEViewGroup extends FrameLayout {
    private TextView statusText;
    private RecyclerView recyclerView;
    private Space space;
    private RkeFunctionAdapter adapter;
    private KeyStateManager keyStateManager;
    private KeyStateManager.BleStateListener bleStateListener;
    private KeyStateManager.OperationListener operationListener;
    /**
     * Both the click listener, which reads it by adapter position, and the operation listener,
     * which searches it by function id, use this list, so its order must match the grid; reset
     * clears it.
     */
    protected List<RKE> rkeList;
    private GridLayoutManager layoutManager;
    private Callback callback;
    private CarKeyCardInfo carKeyCardInfo;
    /**
     * Set only once a non-null callback has been notified, and cleared by reset, so each bind
     * fires onFirstOperation at most once.
     */
    private boolean switchClicked;
    /**
     * Kept so reset can remove it; without that, every bind would add another listener and each
     * tap would send a command once per bind.
     */
    private RecyclerView.OnItemTouchListener itemTouchListener;

    public interface Callback {
        void onFirstOperation();
    }

    public RKEViewGroup(@NonNull Context context) {
        this(context, null);
    }

    public RKEViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RKEViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflateLayout(context);
        keyStateManager = KeyStateManager.getInstance(context);
        rkeList = new ArrayList();
    }

    protected class ItemClickListener extends ItemClickTouchListener {
        private ItemClickListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh, int position) {
            View item = vh.itemView;
            if (item instanceof FunctionSwitch) {
                FunctionSwitch functionSwitch = (FunctionSwitch) item;
                // Taps on a switch that is still changing state are ignored, so a second command
                // cannot be sent before the first one settles.
                if (!functionSwitch.isSteadyState()) {
                    return;
                }
                // notify the callback only on the first operation after binding
                if (!switchClicked) {
                    if (callback != null) {
                        callback.onFirstOperation();
                        switchClicked = true;
                    }
                }
                RKE rke = rkeList.get(position);
                // A toggle sends action 1 when it is closed and action 0 when it is open; a plain
                // button always sends action 0.
                if (functionSwitch.isToggle()) {
                    if (functionSwitch.isClosed()) {
                        keyStateManager.notifyProgress(carKeyCardInfo.getCardType(), carKeyCardInfo.getCardId(),
                                rke.getFunctionIdForInt(), rke.getActionId(1));
                    } else if (functionSwitch.isOpen()) {
                        keyStateManager.notifyProgress(carKeyCardInfo.getCardType(), carKeyCardInfo.getCardId(),
                                rke.getFunctionIdForInt(), rke.getActionId(0));
                    }
                } else {
                    // When the function already shows its final status, a success tip is shown and
                    // no command is sent and the switch is not flipped; passing false shows that
                    // toast even when shouldShowToast would refuse.
                    if (rke.getFinalStatusId() == rke.getStatusId()) {
                        showToast(rke.getExecutionSuccessfulTip(0), false);
                        return;
                    }
                    keyStateManager.notifyProgress(carKeyCardInfo.getCardType(), carKeyCardInfo.getCardId(),
                            rke.getFunctionIdForInt(), rke.getActionId(0));
                }
                // The switch is flipped right away. onProgress later sets the state the car
                // reports, and a failed onCompleted puts back the last stored status.
                functionSwitch.switchState();
                reportSwitchClick(rke);
            }
        }
    }

    protected RkeFunctionAdapter getRKERVAdapter() {
        return new RkeCardAdapter(false);
    }

    /**
     * For example, on a small-screen device 4 functions give 2 columns (a 2x2 grid); in every
     * other case all functions share one row, so 3 functions give 3 columns.
     */
    protected int getSpanCount() {
        if (DeviceUtils.isSmallScreenDevice(getContext()) && rkeList.size() == 4) {
            return 2;
        }
        return rkeList.size();
    }

    // keeps at most four functions
    protected void addFunctions(List<RKE> rkeFunctions) {
        // For example, 6 functions keep the first 4. bind has already trimmed to maxFunCount, so
        // the limit in effect is the smaller of the two.
        if (rkeFunctions.size() > 4) {
            rkeList.addAll(rkeFunctions.subList(0, 4));
        } else {
            rkeList.addAll(rkeFunctions);
        }
    }

    protected void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.rke_group_layout, this);
    }

    protected boolean shouldShowToast() {
        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Screen size can change here, and with it isSmallScreenDevice, so the span is recomputed
        // and the spacing decorations are measured again; a hidden group keeps its old span until
        // the next bind.
        super.onConfigurationChanged(newConfig);
        if (getVisibility() == View.VISIBLE) {
            if (layoutManager != null) {
                layoutManager.setSpanCount(getSpanCount());
            }
            recyclerView.invalidateItemDecorations();
        }
    }

    @Override
    protected void onFinishInflate() {
        // Child views exist only after the layout inflated in init, so the view lookups and the
        // adapter creation happen here, before any bind.
        super.onFinishInflate();
        setBackground();
        statusText = findViewById(R.id.ble_status_tv);
        recyclerView = findViewById(R.id.rke_rv);
        space = findViewById(R.id.rke_space);
        adapter = getRKERVAdapter();
    }

    /**
     * ICCOA cards are never hidden. Other cards are hidden only when their status is 14 and the
     * vehicle brand's app id is not supported.
     */
    protected boolean isCardDisabled() {
        if (carKeyCardInfo.isICCOACarKeyCard()) {
            return false;
        }
        return carKeyCardInfo.getStatus() == 14
                && !CardTypeUtils.isSupportedAppId(carKeyCardInfo.getVehicleBrandId());
    }

    private static void setRkeType(CardInfo cardInfo, RKE rke) {
        rke.setType(cardInfo.getCardType());
    }

    /**
     * ICCOA keys count as usable unless suspended. Other cards count as usable with status 1, or
     * with status 14 and a supported brand app id, which is the same status that isCardDisabled
     * hides when the app id is unsupported.
     */
    private boolean isFunctionAvailable(CarKeyInfo keyInfo) {
        if (carKeyCardInfo.isICCOACarKeyCard()) {
            return keyInfo.getStatus() != keyInfo.getSuspendedStatus();
        }
        return carKeyCardInfo.getStatus() == 1
                || (carKeyCardInfo.getStatus() == 14
                        && CardTypeUtils.isSupportedAppId(carKeyCardInfo.getVehicleBrandId()));
    }

    private void refreshStatus(CardInfo cardInfo) {
        // This call is posted, so reset may have run first and cleared the card; in that case
        // nothing is registered.
        if (carKeyCardInfo == null) {
            return;
        }
        CarKeyInfo keyInfo;
        if (carKeyCardInfo.isDigitalCarKeyCard()) {
            keyInfo = new CCCCarKeyStatus(carKeyCardInfo);
        } else {
            keyInfo = new ICCOACarKeyStatus((ICCOACarKeyCardInfo) carKeyCardInfo);
        }
        CarKeyStatusHelper statusHelper = new CarKeyStatusHelper(keyInfo);
        // The listeners are registered only in this branch. Otherwise the status text is hidden
        // and the switches get no BLE or operation updates.
        if (isFunctionAvailable(keyInfo) && !statusHelper.isExpired()) {
            statusText.setVisibility(VISIBLE);
            keyStateManager.addListener(cardInfo.getCardType(), cardInfo.getCardId(), bleStateListener,
                    operationListener);
        } else {
            statusText.setVisibility(GONE);
        }
    }

    protected void reportStatus(String status) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_carKeyRKEStatus", status);
        OneTrackHelper.track("tsm_cardActive", eventParams);
    }

    protected void reportSwitchClick(RKE rke) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_carKeyRKE", rke.getDescription());
        OneTrackHelper.track("tsm_switchClick", eventParams);
    }

    /**
     * The listeners are removed before carKeyCardInfo is cleared, because removal uses that card's
     * type and id. The group ends up GONE until a bind succeeds.
     */
    public void reset() {
        if (carKeyCardInfo != null) {
            keyStateManager.removeListener(carKeyCardInfo.getCardType(),
                    carKeyCardInfo.getCardId(), bleStateListener, operationListener);
        }
        if (itemTouchListener != null) {
            recyclerView.removeOnItemTouchListener(itemTouchListener);
            itemTouchListener = null;
        }
        carKeyCardInfo = null;
        bleStateListener = null;
        operationListener = null;
        callback = null;
        switchClicked = false;
        rkeList.clear();
        adapter.clearSwitches();
        setVisibility(GONE);
    }

    protected void setBackground() {
        setBackgroundResource(R.drawable.rke_group_bg);
    }

    public void bind(CardInfo cardInfo, Callback callback) {
        bind(cardInfo, callback, Integer.MAX_VALUE);
    }

    /**
     * maxFunCount drops functions from the end of the card's list; the single-argument bind passes
     * Integer.MAX_VALUE, which never trims.
     */
    public void bind(CardInfo cardInfo, Callback callback, int maxFunCount) {
        reset();
        if (cardInfo == null) {
            setVisibility(GONE);
            return;
        }
        if (cardInfo.isDigitalCarKeyCard() || cardInfo.isICCOACarKeyCard()) {
            carKeyCardInfo = (CarKeyCardInfo) cardInfo;
        }
        if (isCardDisabled()) {
            setVisibility(GONE);
            return;
        }
        List<RKE> rkeFunctions = carKeyCardInfo.getRKEFunctions(getContext());
        if (CollectionUtils.isListEmpty(rkeFunctions)) {
            setVisibility(GONE);
            return;
        }
        // The list is copied before trimming so the list returned by the card is not changed. For
        // example, 5 functions with maxFunCount 3 loses its last two.
        if (maxFunCount < rkeFunctions.size()) {
            rkeFunctions = new ArrayList<>(rkeFunctions);
            while (rkeFunctions.size() > maxFunCount) {
                int index = rkeFunctions.size() - 1;
                rkeFunctions.remove(index);
            }
        }
        if (space != null) {
            ViewGroup.LayoutParams params = space.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.swipe_card_rke_container_gap);
            space.setLayoutParams(params);
        }
        // Each function is tagged with the card type before it reaches the grid.
        rkeFunctions.forEach(rke -> setRkeType(cardInfo, rke));
        this.callback = callback;
        addFunctions(rkeFunctions);
        // The span count is computed after addFunctions because it depends on the size of rkeList.
        layoutManager = new GridLayoutManager(getContext(), getSpanCount());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(0,
                getResources().getDimensionPixelSize(R.dimen.swipe_card_rke_container_gap)));
        adapter.setItems(rkeList);
        itemTouchListener = new ItemClickListener(recyclerView);
        recyclerView.addOnItemTouchListener(itemTouchListener);
        operationListener = new KeyStateManager.OperationListener() {
            @Override
            public void onProgress(String str, int funId, int statusId) {
                // Only the first function with a matching id is updated, and ids not in the grid
                // are ignored. The raw status is stored on the RKE, and the adapter gets its
                // mapped form.
                for (RKE rke : rkeList) {
                    if (funId == rke.getFunctionIdForInt()) {
                        rke.setStatusId(statusId);
                        adapter.updateFunctionState(funId, rke.getMappingStatusId(statusId));
                        break;
                    }
                }
            }

            @Override
            public void onCompleted(String str, int funId, int statusId, boolean success, RKE rke) {
                // The success tip is chosen by the completed statusId. On failure, the switch
                // returns to the status last stored by onProgress. Both toasts are subject to
                // shouldShowToast.
                if (success) {
                    showToast(rke.getExecutionSuccessfulTip(statusId), true);
                } else {
                    showToast(getContext().getString(R.string.alert_operation_failed_title), true);
                    adapter.updateFunctionState(funId, rke.getMappingStatusId(rke.getStatusId()));
                }
            }
        };
        // This is the list after the maxFunCount trim but before addFunctions, so in the base
        // class reportStatuses can receive more functions than the grid shows.
        List<RKE> functions = rkeFunctions;
        bleStateListener = new KeyStateManager.BleStateListener() {
            @Override
            public void onBleEnabledKeyAvailable() {
                setStatusText(getResources().getString(R.string.car_key_detail_bluetooth_state_ok),
                        true);
                // Enables every switch, then asks for the current statuses; they come back through
                // operationListener.onProgress.
                adapter.setAllOn();
                keyStateManager.reportStatuses(cardInfo.getCardType(), cardInfo.getCardId(), functions,
                        operationListener);
                reportStatus("normal");
            }

            @Override
            public void onBleEnabledKeyUnavailable() {
                setStatusText(getResources().getString(R.string.car_key_detail_bluetooth_state_far),
                        false);
                adapter.setAllOff();
                reportStatus("car");
            }

            @Override
            public void onBleDisabled() {
                setStatusText(getResources().getString(R.string.car_key_detail_bluetooth_state_off),
                        false);
                adapter.setAllOff();
                reportStatus("bluetooth");
            }
        };
        // Posted so the check runs after both listeners are assigned and after the current UI
        // work; registration therefore happens later than bind returns.
        recyclerView.post(() -> refreshStatus(cardInfo));
        setVisibility(VISIBLE);
        Resources resources = getResources();
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.card_view_trade_desc_text_size));
        Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.car_key_detail_bluetooth_icon, null);
        if (drawable != null) {
            // setCompoundDrawablesRelative uses the drawable's current bounds, so they are set to
            // its minimum size first, or the icon would not show.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            statusText.setCompoundDrawablesRelative(drawable, null, null, null);
        }
        // An exposure event is tracked on every bind that gets this far.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_carKeyRKEExpose", Boolean.TRUE);
        OneTrackHelper.track("tsm_cardActive", eventParams);
    }

    private void setStatusText(String str, boolean z) {
        statusText.setText(str);
        statusText.setEnabled(z);
    }

    // when check is set, the toast is shown only if shouldShowToast() allows it
    private void showToast(String tip, boolean check) {
        // A null or empty tip never shows a toast.
        if (!TextUtils.isEmpty(tip)) {
            if (check) {
                if (shouldShowToast()) {
                    Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
