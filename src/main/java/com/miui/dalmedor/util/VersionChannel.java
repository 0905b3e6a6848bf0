/*
 * Classifies the OS incremental version as PRE, DEV, STABLE or OTHER. Each category is tried
 * against both matchers in turn, in the order PRE, DEV, STABLE, so a version that fits several
 * takes the earliest. The first non-OTHER result is cached in a static field and returned until
 * the process ends. getBuildChannel is separate and reads device build flags rather than the
 * version string.
 */
package com.miui.dalmedor.util;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Version channel checker
 * 
 * 1. Pre-release classification rules:
 *    1.1 xx.yy.zz(zz can be a one or two digit number)
 *    1.2 xx.yy.zz.ww(ww can be a one or two digit number)
 *    1.3 a version containing "PRE"
 * 
 * 2. Development build classification rules:
 *    2.1 OSx.x.x.x.x.DEV(every "x" is a number)
 *    2.2 a version containing "BETA"
 * 
 * 3. Stable build rules:
 *    3.1 OS followed by four or five numbers and one or more parts of upper-case letters or digits, not ending in ".DEV".
 *        Example:
 *            OS3.0.9.13.00.00000000
 *    3.2 a version starting with "OS"
 * 
 */
public class VersionChannel {
    /**
     * Holds only a PRE, DEV or STABLE result. An empty version returns OTHER before the cache is
     * read.
     */
    private static String cachedChannel = null;
    private static final List<ChannelMatcher> channelMatchers = new ArrayList<>();

    static {
        // The regex matcher runs first; anyMatch stops at the first matcher that returns true.
        channelMatchers.add(new RegexChannelMatcher());
        channelMatchers.add(new PatternChannelMatcher());
    }

    public static String getChannel() {
        String version = getSystemVersion();

        if (TextUtils.isEmpty(version)) {
            return "OTHER";
        }

        if (!TextUtils.isEmpty(cachedChannel)) {
            return cachedChannel;
        }

        // For example, "OS3.0.9.13.00.00000000" fails both PRE checks and both DEV checks. It then
        // matches the stable regex: "OS3", four numeric parts and ".00000000".
        if (channelMatchers.stream().anyMatch(matcher -> checkPre(version, matcher))) {
            return cachedChannel = "PRE";
        }
        if (channelMatchers.stream().anyMatch(matcher -> checkDev(version, matcher))) {
            return cachedChannel = "DEV";
        }
        if (channelMatchers.stream().anyMatch(matcher -> checkStable(version, matcher))) {
            return cachedChannel = "STABLE";
        }
        // OTHER is not cached, so the next call classifies again.
        return "OTHER";
    }

    public static String getSystemVersion() {
        return DeviceUtils.getOsIncrementalVersion();
    }

    public static String getBuildChannel() {
        // Checked in order, so an alpha device reports ALPHA even if the other flags are also set.
        if (DeviceUtils.isAlphaDevice()) {
            return "ALPHA";
        }
        if (DeviceUtils.isInternalBuild()) {
            return "DEV";
        }
        if (DeviceUtils.isUserStableBuild()) {
            return "STABLE";
        }
        return "OTHER";
    }

    public static String getIncrementalVersion() {
        return android.os.Build.VERSION.INCREMENTAL;
    }

    public static boolean isAlphaBuild() {
        return "ALPHA".equals(getBuildChannel());
    }

    private static class RegexChannelMatcher implements ChannelMatcher {
        @Override
        public boolean matchesPre(String version) {
            return version.matches("(\\d+\\.){2,}\\d{1,2}$");
        }

        @Override
        public boolean matchesDev(String version) {
            // Exactly five numeric parts then DEV, as in "OS1.0.2.3.4.DEV".
            return version.matches("^OS(\\d+\\.){5}DEV$");
        }

        @Override
        public boolean matchesStable(String version) {
            // The lookbehind rejects strings that end in ".DEV" even when the letter-digit parts
            // would fit.
            return version.matches("^OS\\d+(\\.\\d+){3,4}(\\.[A-Z0-9]+)+(?<!\\.DEV)$");
        }
    }

    private static class PatternChannelMatcher implements ChannelMatcher {
        private boolean matchesPattern(String version, String pattern) {
            // Uses find, so a pattern may match anywhere; "PRE.*$" accepts any version that
            // contains "PRE".
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(pattern).matcher(version);
            return matcher.find();
        }

        @Override
        public boolean matchesPre(String version) {
            return matchesPattern(version, "PRE.*$");
        }

        @Override
        public boolean matchesDev(String version) {
            return matchesPattern(version, "BETA.*$");
        }

        @Override
        public boolean matchesStable(String version) {
            return matchesPattern(version, "^OS.*(?<!BETA).*$");
        }
    }

    private static boolean checkPre(String version, ChannelMatcher matcher) {
        return matcher.matchesPre(version);
    }

    private static boolean checkDev(String version, ChannelMatcher matcher) {
        return matcher.matchesDev(version);
    }

    private static boolean checkStable(String version, ChannelMatcher matcher) {
        return matcher.matchesStable(version);
    }

    interface ChannelMatcher {
        boolean matchesPre(String version);

        boolean matchesDev(String version);

        boolean matchesStable(String version);
    }
}
