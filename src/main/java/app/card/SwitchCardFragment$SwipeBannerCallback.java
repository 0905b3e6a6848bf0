package app.card;

import tracking.OneTrackHelper;

import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.dalmedor.util.KeyguardUtils;

/**
 * Runs after the keyguard outcome. On dismissal it opens the banner resource and tracks the click.
 * If dismissal fails, it opens the NFC settings instead.
 */
class SwitchCardFragment$SwipeBannerCallback implements KeyguardUtils.KeyguardDismissListener {
    final SwitchCardFragment outer;
    final SwipeCardPageResourcesInfo info;

    SwitchCardFragment$SwipeBannerCallback(SwitchCardFragment this$0, SwipeCardPageResourcesInfo info) {
        this.outer = this$0;
        this.info = info;
    }

    @Override
    public void onDismissed() {
        SwitchCardFragment.handleSwipeResource(this.outer, this.info, "", true);
        OneTrackHelper.EventParams event = new OneTrackHelper.EventParams();
        event.putParam("tsm_screenName", "nfcGuidance");
        event.putParam("tsm_clickId", "banner");
        event.putParam("tsm_bannerId", this.info.getTraceId());
        OneTrackHelper.track("tsm_switchClick", event);
    }

    @Override
    public void onDismissFailed() {
        SwitchCardFragment.startNfcSettings(this.outer, this.outer.getNfcSettingsIntent());
    }
}
