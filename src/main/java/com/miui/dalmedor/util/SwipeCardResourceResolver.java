/*
 * Picks the localized title, subtitle, button and subscript texts, and the light or dark icon URL,
 * from a SwipeCardPageResourcesInfo. It uses a language code and a dark-mode flag read from the
 * Configuration captured at construction. updateLanguage and updateDarkMode must run before the
 * getters reflect the device: until then, language 0 makes every text getter return "" and the
 * light icon is chosen.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.content.res.Configuration;

import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;

import java.util.Locale;

/**
 * 刷卡页面资源解析器
 */
public class SwipeCardResourceResolver {
    private SwipeCardPageResourcesInfo resourcesInfo;
    private final Configuration configuration;

    /**
     * 0 until updateLanguage runs; then 1 for simplified Chinese, 2 for traditional Chinese and 3
     * for everything else.
     */
    private int language;
    private boolean darkMode;

    public SwipeCardResourceResolver(Context context) {
        configuration = context.getResources().getConfiguration();
    }

    /**
     * 获取按钮文本
     */
    public String getButtonText() {
        // Returns "" both when no info is set and when updateLanguage has not yet run.
        if (resourcesInfo == null) return "";
        switch (language) {
            case 1:
                return resourcesInfo.getButtonChs();
            case 2:
                return resourcesInfo.getButtonCht();
            case 3:
                return resourcesInfo.getButtonEn();
            default:
                return "";
        }
    }

    /**
     * 获取副标题文本
     */
    public String getSubtitleText() {
        if (resourcesInfo == null) return "";
        switch (language) {
            case 1:
                return resourcesInfo.getSubtitleChs();
            case 2:
                return resourcesInfo.getSubtitleCht();
            case 3:
                return resourcesInfo.getSubtitleEn();
            default:
                return "";
        }
    }

    /**
     * 获取图片资源ID
     */
    public int getImageResId() {
        // Returns 0 when no info is set, which callers can treat as no image.
        return resourcesInfo == null ? 0 : resourcesInfo.getDrawableImg();
    }

    /**
     * 获取图标URL
     */
    public String getIconUrl() {
        if (resourcesInfo == null) return "";
        return darkMode ? resourcesInfo.getDarkIconUrl() : resourcesInfo.getLightIconUrl();
    }

    /**
     * 获取角标文本
     */
    public String getSubscriptText() {
        if (resourcesInfo == null) return "";
        switch (language) {
            case 1:
                return resourcesInfo.getSubscriptChs();
            case 2:
                return resourcesInfo.getSubscriptCht();
            case 3:
                return resourcesInfo.getSubscriptEn();
            default:
                return "";
        }
    }

    /**
     * 获取主标题文本
     */
    public String getTitleText() {
        if (resourcesInfo == null) return "";
        switch (language) {
            case 1:
                return resourcesInfo.getTitleChs();
            case 2:
                return resourcesInfo.getTitleCht();
            case 3:
                return resourcesInfo.getTitleEn();
            default:
                return "";
        }
    }

    /**
     * 更新暗黑模式状态
     */
    public void updateDarkMode() {
        // Only UI_MODE_NIGHT_YES counts as dark. Both "night no" and "undefined" select the light
        // icon.
        darkMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 更新语言状态
     */
    public void updateLanguage() {
        // Only the first locale in the user's list decides the language.
        Locale locale = configuration.getLocales().get(0);
        // Comparison is exact Locale equality with zh_CN and zh_TW, so zh_HK, or a locale carrying
        // a script tag, falls through to 3.
        if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
            language = 1;
        } else if (Locale.TRADITIONAL_CHINESE.equals(locale)) {
            language = 2;
        } else {
            language = 3;
        }
    }

    /**
     * 更新资源信息
     */
    public void setResourcesInfo(SwipeCardPageResourcesInfo info) {
        resourcesInfo = info;
    }
}
