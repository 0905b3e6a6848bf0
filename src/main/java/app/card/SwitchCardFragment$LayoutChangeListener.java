package app.card;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.miui.dalmedor.ui.widget.VibrationHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.RingtoneUtils;

class SwitchCardFragment$LayoutChangeListener implements View.OnLayoutChangeListener {
    final SwitchCardFragment outer;
    final ImageView iconView;
    final TextView titleView;
    final TextView hintView;
    final IxroFenInfo info;

    SwitchCardFragment$LayoutChangeListener(SwitchCardFragment this$0, IxroFenInfo info, ImageView iconView, TextView titleView, TextView hintView) {
        this.outer = this$0;
        this.info = info;
        this.iconView = iconView;
        this.titleView = titleView;
        this.hintView = hintView;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The suppressed flag consumes exactly one layout pass and is then cleared, so the next
        // change is handled.
        if (SwitchCardFragment.isLayoutSuppressed(this.outer)) {
            SwitchCardFragment.setLayoutSuppressed(this.outer, false);
            return;
        }
        // When the bounds are unchanged, there is no animation, sound or vibration. Only DCEP
        // still schedules message 1.
        boolean noChange = oldLeft == left && oldRight == right && oldTop == top && oldBottom == bottom;
        if (noChange) {
            if (this.info.eventType == IxroFenInfo.EventType.DCEP) {
                this.outer.handler.sendEmptyMessageDelayed(1, SwitchCardFragment.getDelayMillis(this.outer));
            }
            return;
        }
        Logger.log("onReceiveIxroFen onLayoutChange left:" + left + " top:" + top + " right:" + right + " bottom:" + bottom
                + " oldLeft:" + oldLeft + " lodTop:" + oldTop + " oldRight:" + oldRight + " oldBottom:" + oldBottom);
        if (this.info.eventType == IxroFenInfo.EventType.QRPay) {
            BankCardTradingRecord record = BankCardTradingRecord.fromJson(this.info.getData());
            boolean transactionSuccess = record != null && record.isTransactionSuccess();
            this.iconView.setImageResource(transactionSuccess ? R.drawable.icon_ok : R.drawable.icon_fail);
            this.titleView.setText(transactionSuccess ? R.string.qr_trade_successfully : R.string.qr_trade_failure);
            SwitchCardFragment.showQrRecord(this.outer, record);
        }
        // DCEP result not received yet: show the dealing state after a timeout
        if (this.info.eventType == IxroFenInfo.EventType.DCEP && this.info.mode == 1) {
            // Posted with the "DCEP_OVERTIME" token, so it can be removed by token before the 3 s
            // elapse.
            this.outer.handler.postDelayed(new SwitchCardFragment$LayoutChangeListener$DealingRunnable(this), "DCEP_OVERTIME", 3000L);
        }
        SwitchCardFragment.getSlideView(this.outer).fadeInFooterView(new SwitchCardFragment$LayoutChangeListener$AnimationEndListener(this));
        // QRPay keeps these views visible because they show the record set above.
        if (this.info.eventType != IxroFenInfo.EventType.QRPay) {
            SwitchCardFragment.getTransactionView(this.outer).setVisibility(View.GONE);
            SwitchCardFragment.getAmountView(this.outer).setVisibility(View.GONE);
            SwitchCardFragment.getDetailView(this.outer).setVisibility(View.GONE);
            // INVISIBLE keeps the footer's space, unlike GONE.
            SwitchCardFragment.getFooterView(this.outer).setVisibility(View.INVISIBLE);
        }
        // If no ringtone is returned, the event is silent.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneUtils.getRingtone(this.outer.context, uri);
        if (ringtone != null) {
            ringtone.play();
        }
        // The vibration helper is created on first use and reused afterwards.
        if (SwitchCardFragment.getVibrationHelper(this.outer) == null) {
            SwitchCardFragment.setVibrationHelper(this.outer, new VibrationHelper(this.outer.context));
        }
        SwitchCardFragment.getVibrationHelper(this.outer).vibrate(1);
    }
}
