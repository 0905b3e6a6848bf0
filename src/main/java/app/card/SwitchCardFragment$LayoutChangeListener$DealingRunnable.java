package app.card;

import com.miui.dalmedor.R;

/**
 * Moves the result view to the dealing state once the DCEP timeout has passed, then schedules
 * message 1 like the other paths.
 */
class SwitchCardFragment$LayoutChangeListener$DealingRunnable implements Runnable {
    final SwitchCardFragment$LayoutChangeListener this$1;

    SwitchCardFragment$LayoutChangeListener$DealingRunnable(SwitchCardFragment$LayoutChangeListener this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        this.this$1.iconView.setImageResource(R.drawable.icon_ok);
        this.this$1.titleView.setText(R.string.dcep_hci_trade_status_dealing);
        this.this$1.hintView.setText(R.string.dcep_hci_tip_no_receipt);
        this.this$1.outer.handler.sendEmptyMessageDelayed(1, SwitchCardFragment.getDelayMillis(this.this$1.outer));
    }
}
