// Stand-in for the phone's system privacy-consent page (the security center's CTA declare screen).
package stubs.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows what the app asks consent for (its name, purpose, permissions and their reasons, the two
 * documents) and answers as the system page does: 1 when the user agrees, 666 when refused.
 */
public class ConsentDeclareActivity extends Activity {
    public static final String ACTION = "miui.intent.action.CTA_DECLARE";
    public static final String ACTION_OLD = "miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW";
    public static final int RESULT_AGREED = 1;
    public static final int RESULT_REFUSED = 666;

    public static boolean handles(Intent intent) {
        return intent != null && (ACTION.equals(intent.getAction()) || ACTION_OLD.equals(intent.getAction()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);

        TextView title = text(intent.getStringExtra("app_name") + " 隐私政策与权限说明", 22, Color.BLACK);
        page.addView(title);
        page.addView(text(intent.getStringExtra("all_purpose"), 16, Color.DKGRAY));
        String[] perms = intent.getStringArrayExtra("runtime_perm_desc");
        if (perms == null) {
            perms = intent.getStringArrayExtra("optional_perm_desc");
        }
        if (perms != null) {
            for (String desc : perms) {
                page.addView(text("• " + desc, 15, Color.DKGRAY));
            }
        }
        page.addView(text("隐私政策：" + intent.getStringExtra("privacy_policy"), 13, Color.BLUE));
        page.addView(text("用户协议：" + intent.getStringExtra("user_agreement"), 13, Color.BLUE));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        Button refuse = new Button(this);
        refuse.setText("不同意");
        refuse.setOnClickListener(v -> answer(RESULT_REFUSED));
        Button agree = new Button(this);
        agree.setText("同意");
        agree.setOnClickListener(v -> answer(RESULT_AGREED));
        buttons.addView(refuse);
        buttons.addView(agree);
        page.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(page);
        setContentView(scroll);
    }

    private TextView text(CharSequence s, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, 8, 0, 8);
        return view;
    }

    private void answer(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
