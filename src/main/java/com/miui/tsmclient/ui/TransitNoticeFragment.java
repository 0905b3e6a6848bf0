/*
 * Shows one page of the transit card pager: either the card's face image or a notice with a title
 * and HTML text fetched from the server. onViewCreated binds the three views first and only then
 * reads the type from the arguments, because parseArguments writes straight into those views. The
 * notice text comes from an asynchronous group-config request for "ISSUE_CARD_NOTICE", and any
 * earlier request is cancelled before a new one is made.
 */
package com.miui.tsmclient.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.ui.BaseTransCardFragment;
import tsm.request.GroupConfigRequest;
import com.miui.dalmedor.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TransitNoticeFragment<T extends PayableCardInfo> extends BaseTransCardFragment<T> {
    public static final String TYPE_TRANSIT_CARD_FACE = "transit_card_face";
    public static final String TYPE_TRANSIT_USER_NOTICE = "transit_user_notice";

    /**
     * Argument key holding one of the two TYPE_ values; any other value leaves the views
     * untouched.
     */
    public static final String KEY_TYPE = "key_type";

    private ImageView mLogoIv;
    private TextView mTitleTv;
    private TextView mContentTv;

    private GroupConfigRequest mConfigNoticeRequest;

    public static Fragment create(Bundle bundle) {
        TransitNoticeFragment fragment = new TransitNoticeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.nextpay_transit_notice_fragment, container, false);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before parseArguments, which dereferences the view fields.
        initView(view);
        parseArguments();
    }

    @Override
    protected void setActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.card_list_add_card_to_issue));
        }
    }

    private void parseArguments() {
        Bundle bundle = getArguments();
        // With no arguments there is no type to show, so the page closes itself.
        if (bundle == null) {
            finish();
            return;
        }
        String type = bundle.getString(KEY_TYPE);
        if (TextUtils.equals(type, TYPE_TRANSIT_CARD_FACE)) {
            // The high-resolution list background loads only when its URL is non-empty; title and
            // text are hidden so only the image shows.
            String bgHdUrl = mCardInfo.mCardUIInfo == null ? null : mCardInfo.mCardUIInfo.mCardIssuedListBgHdUrl;
            if (!TextUtils.isEmpty(bgHdUrl)) {
                ImageLoader.getInstance().displayImage(bgHdUrl, mLogoIv);
            }
            mTitleTv.setVisibility(View.GONE);
            mContentTv.setVisibility(View.GONE);
        } else if (TextUtils.equals(type, TYPE_TRANSIT_USER_NOTICE)) {
            mTitleTv.setVisibility(View.VISIBLE);
            // A missing card info fills the title's placeholder with an empty name.
            mTitleTv.setText(getString(R.string.card_issue_notice_title, mCardInfo == null ? "" : mCardInfo.mCardName));
            mContentTv.setVisibility(View.VISIBLE);
            queryConfig();
        }
    }

    private void initView(View view) {
        mLogoIv = (ImageView) view.findViewById(R.id.nextpay_transit_notice_iv);
        mTitleTv = (TextView) view.findViewById(R.id.nextpay_transit_notice_title);
        mContentTv = (TextView) view.findViewById(R.id.nextpay_transit_notice_content);
    }

    private void queryConfig() {
        // Cancels a request still in flight so two responses cannot both set the text.
        if (mConfigNoticeRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigNoticeRequest);
        }
        mConfigNoticeRequest = new GroupConfigRequest(mCardInfo, "ISSUE_CARD_NOTICE", new ResponseListener<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo noticeConfigInfo) {
                // The response can arrive after the fragment is no longer valid, so it is dropped
                // before touching mContentTv.
                if (!isFragmentValid()) {
                    return;
                }
                if (noticeConfigInfo == null) {
                    return;
                }
                List<String> notices = noticeConfigInfo.getContentList(mCardInfo.mCardType, "ISSUE_CARD_NOTICE");
                // Only the first notice entry is shown, parsed as HTML; an empty list or blank
                // first entry leaves the text as it was.
                if (!notices.isEmpty() && !TextUtils.isEmpty(notices.get(0))) {
                    mContentTv.setText(Html.fromHtml(notices.get(0)));
                }
            }

            @Override
            public void onFailed(int failType, String message, GroupConfigInfo data) {
                // Failures are only logged, so the content text keeps whatever it held.
                LogUtils.e(message);
            }
        });
        HttpClient.getInstance(mContext).enqueue(mConfigNoticeRequest);
    }
}
