package app.card;

import android.animation.Animator;

import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.ViewUtils;

class SwitchCardFragment$LayoutChangeListener$AnimationEndListener implements Animator.AnimatorListener {
    final SwitchCardFragment$LayoutChangeListener this$1;

    SwitchCardFragment$LayoutChangeListener$AnimationEndListener(SwitchCardFragment$LayoutChangeListener this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The fragment may be gone when the slide animation ends. In that case nothing is
        // scheduled.
        boolean valid = ViewUtil.isActivityAlive(this.this$1.outer);
        Logger.log("onReceiveIxroFen SlideView animation end, isFragmentValid:" + valid);
        if (!valid) {
            return;
        }
        if (this.this$1.info.eventType == IxroFenInfo.EventType.NonTransaction) {
            this.this$1.outer.handler.sendEmptyMessageDelayed(1, SwitchCardFragment.getDelayMillis(this.this$1.outer));
        } else {
            // QRPay never schedules message 1 here.
            if (this.this$1.info.eventType == IxroFenInfo.EventType.QRPay) {
                return;
            }
            if (this.this$1.info.isTradeSuccess()) {
                // The balance line is shown only for a non-negative TransCard balance.
                if (this.this$1.info.eventType == IxroFenInfo.EventType.TransCard && this.this$1.info.balance >= 0) {
                    SwitchCardFragment.getTransAmountView(this.this$1.outer).setText(ViewUtils.getCardBalanceReminder(this.this$1.outer.context, this.this$1.info.balance));
                }
                // A pending DCEP result is handled by the delayed dealing runnable
                if (this.this$1.info.eventType == IxroFenInfo.EventType.DCEP && this.this$1.info.mode == 1) {
                    return;
                }
                this.this$1.outer.handler.sendEmptyMessageDelayed(1, SwitchCardFragment.getDelayMillis(this.this$1.outer));
            } else if (this.this$1.info.eventType == IxroFenInfo.EventType.DCEP) {
                // Among failed events, only DCEP schedules message 1. The rest leave the result
                // shown.
                this.this$1.outer.handler.sendEmptyMessageDelayed(1, SwitchCardFragment.getDelayMillis(this.this$1.outer));
            }
        }
    }
}
