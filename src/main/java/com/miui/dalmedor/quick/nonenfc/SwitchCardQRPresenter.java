/*
 * Shows and hides the QR payment view in response to card state events from the view model shared
 * through the fragment, and reports its own changes back through the same view model. A CAN_TRADE
 * event for a bank card stores the event and shows the QR view. Collapsing or expanding the view
 * republishes that stored event as a height change, and expanding also arms a 60 s timeout. When
 * the timeout fires, the view is hidden and the stored event is posted again as QR_TRADE_TIMEOUT.
 */
package com.miui.dalmedor.quick.nonenfc;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.miui.tsmclient.ui.quick.QRCodeViewProvider;
import com.miui.dalmedor.ui.widget.SwitchCardQRView;
import com.miui.dalmedor.util.PreferenceUtils;

public class SwitchCardQRPresenter extends QRCodeViewProvider
        implements Observer<SwitchCardViewModel.CardStateEvent> {
    private Handler timeoutHandler;
    private final SwitchCardViewModel viewModel;
    private SwitchCardViewModel.CardStateEvent currentState;
    /**
     * Reports height changes; an expand also restarts the one 60 s timeout, so only the latest
     * expand counts.
     */
    SwitchCardQRView.QRViewListener qrViewListener2;

    public SwitchCardQRPresenter(Fragment fragment, SwitchCardQRView qr) {
        super(fragment.getActivity(), qr);
        qrViewListener2 = new SwitchCardQRView.QRViewListener() {
            @Override
            public void onCollapsed(float viewHeight) {
                publishViewHeight(viewHeight);
            }

            @Override
            public void onExpanded(float viewHeight) {
                timeoutHandler.removeMessages(1);
                timeoutHandler.sendEmptyMessageDelayed(1, 60 * 1000);
                publishViewHeight(viewHeight);
            }
        };
        setQrViewListener(qrViewListener2);
        // The view model is scoped to the fragment, so observers created from the same fragment
        // share it and its event stream.
        viewModel = new ViewModelProvider(fragment).get(SwitchCardViewModel.class);
        timeoutHandler = new TimeoutHandler();
    }

    /**
     * Changes the stored CAN_TRADE event in place and posts it again, so it needs a CAN_TRADE
     * event to have been handled first.
     */
    private void publishViewHeight(float viewHeight) {
        currentState.state = SwitchCardViewModel.CardEventType.QR_CODE_VIEW_HEIGHT_CHANGED;
        currentState.qrHeight = viewHeight;
        viewModel.postCardState(currentState);
    }

    @Override
    public void release() {
        timeoutHandler.removeCallbacksAndMessages(null);
        super.release();
    }

    @Override
    public void onChanged(@Nullable SwitchCardViewModel.CardStateEvent cardEvent) {
        if (cardEvent == null) {
            return;
        }
        switch (cardEvent.state) {
            case CAN_TRADE:
                currentState = cardEvent;
                // Only bank cards get the QR view; the stored event is kept for any card.
                if (cardEvent.cardInfo.isBankCard()) {
                    PreferenceUtils.putBoolean(context, PreferenceUtils.KEY_BANK_CARD_TIP, true);
                    showQrView(cardEvent.cardInfo, cardEvent.positionY);
                }
                break;
            case RECEIVED_HCI_EVENT:
            case CARD_LIST_POPPED_UP:
            case DEFAULT_CARD_CHANGED:
                // These events drop the pending timeout before hiding, so a timeout can no longer
                // post QR_TRADE_TIMEOUT for a view that is already gone.
                timeoutHandler.removeMessages(1);
                hideQrView();
                break;
            default:
                //do nothing
        }
    }

    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                hideQrView();
                // Rewriting the stored event's type to QR_TRADE_TIMEOUT has the finger layer
                // reposition itself at the event's positionY and restart fingerprint listening.
                currentState.state = SwitchCardViewModel.CardEventType.QR_TRADE_TIMEOUT;
                viewModel.postCardState(currentState);
            }
        }
    }
}
