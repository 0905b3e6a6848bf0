package app.card;

import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.KeyguardUtils;

class SwitchCardFragment$ScannerCheckCallback implements KeyguardUtils.KeyguardDismissListener {
    final SwitchCardFragment outer;

    SwitchCardFragment$ScannerCheckCallback(SwitchCardFragment this$0) {
        this.outer = this$0;
    }

    @Override
    public void onDismissed() {
        // Launches the scanner when it is installed. Otherwise it shows a check dialog, which is
        // created once and shown only while the fragment state is valid.
        if (AppUtils.isPackageInstalled(this.outer.context, "com.xiaomi.scanner")) {
            SwitchCardFragment.launchScanner(this.outer);
        } else {
            if (SwitchCardFragment.getCheckDialog(this.outer) == null) {
                SwitchCardFragment.createCheckDialog(this.outer);
            }
            if (this.outer.isStateValid()) {
                SwitchCardFragment.getCheckDialog(this.outer).show();
            }
        }
    }

    @Override
    public void onDismissFailed() {
        SwitchCardFragment.startNfcSettings(this.outer, this.outer.getNfcSettingsIntent());
    }
}
