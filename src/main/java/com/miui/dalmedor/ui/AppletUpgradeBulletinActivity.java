/*
 * Shows an upgrade bulletin described by a JSON config and a business type, both passed as intent
 * extras. onCreate checks the extras, parses the JSON and passes the config to showBulletin, which
 * fills the views in one of two modes: a full background image, or an icon with title, content and
 * tips. The action button passes the raw JSON and the type on to AppletUpgradeProgressActivity and
 * closes this screen.
 */
package com.miui.dalmedor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.AppletUpgradeConfig;
import com.miui.dalmedor.ui.widget.DrawableTarget;
import com.miui.dalmedor.util.ImageUrlUtil;
import com.miui.dalmedor.util.LogUtil;

public class AppletUpgradeBulletinActivity extends BaseActivity {
    /**
     * The raw JSON is kept so it can be forwarded unchanged to the progress screen.
     */
    private String upgradeConfigStr;
    /**
     * Holds -1 when the extra is missing; onCreate finishes on any negative value.
     */
    private int businessType;

    private void showBulletin(final AppletUpgradeConfig upgradeConfig) {
        // A null config closes the screen before any view is touched.
        if (upgradeConfig == null) {
            finish();
            return;
        }

        // The close button finishes the screen in both layout modes.
        final ImageView cancelImage = (ImageView) findViewById(R.id.btn_close);
        cancelImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        final Button bulletinBtn = (Button) findViewById(R.id.btn_next);
        // Without button text the button is hidden here. Both layout branches below set it visible
        // only when it has text.
        if (!TextUtils.isEmpty(upgradeConfig.getBulletinBtnText())) {
            bulletinBtn.setText(upgradeConfig.getBulletinBtnText());
            // Colors of 0 are not applied, so the layout's color stays.
            if (upgradeConfig.getBulletinBtnBgColor() != 0) {
                bulletinBtn.setBackgroundColor(upgradeConfig.getBulletinBtnBgColor());
            }
            if (upgradeConfig.getBulletinBtnTextColor() != 0) {
                bulletinBtn.setTextColor(upgradeConfig.getBulletinBtnTextColor());
            }
            bulletinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current type and raw JSON go into the progress screen's extras under the
                    // same keys this screen read, and this screen finishes so back does not return
                    // to it.
                    Intent intent = new Intent(AppletUpgradeBulletinActivity.this, AppletUpgradeProgressActivity.class);
                    intent.putExtra("extra_upgrade_config", upgradeConfigStr);
                    intent.putExtra("extra_business_type", businessType);
                    AppletUpgradeBulletinActivity.this.startActivity(intent);
                    AppletUpgradeBulletinActivity.this.finish();
                }
            });
        } else {
            bulletinBtn.setVisibility(View.GONE);
        }

        // In background mode Glide loads the image into the content container through
        // DrawableTarget, and the close button gets the dark discard drawable. The icon, title,
        // content and tips views keep their layout state.
        if (!TextUtils.isEmpty(upgradeConfig.getBulletinBgUrl())) {
            final View contentContainer = findViewById(R.id.content_container);
            Glide.with(this).load(ImageUrlUtil.create(upgradeConfig.getBulletinBgUrl()))
                    .into(new DrawableTarget(contentContainer));
            cancelImage.setBackgroundResource(miuix.appcompat.R.drawable.miuix_appcompat_action_button_discard_dark);
            if (!TextUtils.isEmpty(upgradeConfig.getBulletinBtnText())) {
                bulletinBtn.setVisibility(View.VISIBLE);
            }
        } else {
            // The icon view is shown only when an icon URL exists, with the default upgrade
            // drawable as placeholder and on error.
            if (!TextUtils.isEmpty(upgradeConfig.getBulletinIconUrl())) {
                final ImageView iconView = (ImageView) findViewById(R.id.icon);
                iconView.setVisibility(View.VISIBLE);
                Glide.with(this).load(ImageUrlUtil.create(upgradeConfig.getBulletinIconUrl()))
                        .placeholder(R.drawable.ic_upgrade_default).error(R.drawable.ic_upgrade_default).into(iconView);
            }
            final TextView titleView = (TextView) findViewById(R.id.text_title);
            if (TextUtils.isEmpty(upgradeConfig.getBulletinTitle())) {
                // Title and content are removed with GONE when empty, but empty tips use
                // INVISIBLE, so the tips keep their space in the layout.
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(upgradeConfig.getBulletinTitle());
            }
            final TextView contentView = (TextView) findViewById(R.id.text_content);
            if (TextUtils.isEmpty(upgradeConfig.getBulletinContent())) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setText(upgradeConfig.getBulletinContent());
            }
            final TextView tipsView = (TextView) findViewById(R.id.text_tips);
            if (TextUtils.isEmpty(upgradeConfig.getBulletinTips())) {
                tipsView.setVisibility(View.INVISIBLE);
            } else {
                tipsView.setText(upgradeConfig.getBulletinTips());
            }
            if (!TextUtils.isEmpty(upgradeConfig.getBulletinBtnText())) {
                bulletinBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the layout is set, the content root is set to full width and wrapped height.
        View view = findViewById(android.R.id.content);
        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setContentView(R.layout.upgrade_bulletin_activity);
        upgradeConfigStr = getIntent().getStringExtra("extra_upgrade_config");
        LogUtil.debug("upgradeConfigStr = " + upgradeConfigStr);
        businessType = getIntent().getIntExtra("extra_business_type", -1);
        // A missing config string or business type finishes the screen before any parsing.
        if (TextUtils.isEmpty(upgradeConfigStr) || businessType < 0) {
            finish();
            return;
        }

        final AppletUpgradeConfig upgradeConfig = AppletUpgradeConfig.createFromJson(upgradeConfigStr);
        showBulletin(upgradeConfig);
    }
}
