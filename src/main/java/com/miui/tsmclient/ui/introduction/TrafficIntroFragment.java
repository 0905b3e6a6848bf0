/*
 * Transit card introduction screen. Once the activity is created, it sets up the apply button,
 * logs a page view and requests the banner list from group config. Tapping the button opens
 * CardListActivity with this fragment's arguments and logs click events. The card list's result is
 * passed to the host activity, which is then finished. The banner response carries a JSON array in
 * its first content entry, whose image URLs feed the inherited banner; missing or empty data shows
 * the service-unavailable panel, and a failed request shows the error panel.
 */
package com.miui.tsmclient.ui.introduction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import tsm.request.GroupConfigRequest;
import com.miui.dalmedor.ui.CardListActivity;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.ObjectUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TrafficIntroFragment extends IntroductionFragment {

    /**
     * Request code 16, used to recognise the card list's result.
     */
    private static final int REQUEST_CODE_INTRODUCTION = 1 << 4;

    private GroupConfigRequest mGuideRequest;

    protected boolean showErrorWhenNFCOff() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setButtonText(R.string.introduction_transcard_apply);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CardListActivity.class);
                Bundle args = getArguments();
                // Arguments are forwarded only when present.
                if (args != null) {
                    intent.putExtras(args);
                }
                startActivityForResult(intent, REQUEST_CODE_INTRODUCTION);
                // track issue transcard
                AnalyticManager.getInstance().recordEvent("transit", String.format("install_now_%s", "ALL"));
                SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder.put("tsm_screenName", "transitGuidance")
                        .put("tsm_clickId", "issueNow");
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
            }
        });
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", "transitGuidance");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
        queryGuideBannerList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d("TrafficIntroFragment onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        if (requestCode == REQUEST_CODE_INTRODUCTION) {
            // Any result from the card list, including a cancel, is handed to the host activity
            // before it closes.
            getActivity().setResult(resultCode, data);
            finishActivity();
        }
    }

    private void queryGuideBannerList() {
        // Cancels an earlier request still in flight so that only one banner query runs at a time.
        if (mGuideRequest != null) {
            HttpClient.getInstance(mAppContext).cancel(mGuideRequest);
        }
        mGuideRequest = new GroupConfigRequest("BUS_INTRODUCTION_BANNER_LIST",
                new ResponseListener<GroupConfigInfo>() {
                    @Override
                    public void onSuccess(GroupConfigInfo result) {
                        // Drops results that arrive after the fragment is no longer active.
                        if (!isFragmentActive()) {
                            return;
                        }
                        // A missing result or config map counts as no banners, not as an error.
                        if (result == null || result.getGroupConfigMap() == null) {
                            setGuideBannerEmpty();
                            return;
                        }
                        List<String> contentList = result.getContentList(null, "BUS_INTRODUCTION_BANNER_LIST");
                        if (!ObjectUtils.isCollectionEmpty(contentList)) {
                            Gson gson = new GsonBuilder().create();
                            Type type = new TypeToken<List<ConfigInfo.BannerInfo>>() {}.getType();
                            // Only the first content entry is parsed, as a JSON array of banner
                            // objects; e.g. a two-element array yields two image URLs in the same
                            // order.
                            List<ConfigInfo.BannerInfo> bannerInfos = gson.fromJson(contentList.get(0), type);
                            if (ObjectUtils.isCollectionEmpty(bannerInfos)) {
                                setGuideBannerEmpty();
                                return;
                            }
                            List<String> imgUrls = new ArrayList<>();
                            for (ConfigInfo.BannerInfo banner: bannerInfos) {
                                imgUrls.add(banner.mBannerImg);
                            }
                            setIntroBanner(imgUrls);
                        } else {
                            setGuideBannerEmpty();
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg, GroupConfigInfo orig) {
                        // Checks for a live view rather than an active fragment, so the error UI
                        // is only touched while its views exist.
                        if (getView() != null) {
                            LogUtils.d("querying traffic guide fails. error msg : " + msg);
                            setRequestGuideError(code, msg);
                        }
                    }
                }
        );
        HttpClient.getInstance(mAppContext).enqueue(mGuideRequest);
    }
}
