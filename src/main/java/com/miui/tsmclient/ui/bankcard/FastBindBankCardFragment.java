/*
 * Lists the cards held in mCardList in a vertical RecyclerView and adds a button for binding a
 * different card. Both a card tap and the add button start BindBankCardActivity for a result. A
 * successful result from either launch is handed to the host activity, which is then finished. One
 * page-view analytics event is sent once the view is built, and one click event is sent for each
 * of the two actions. The source channel read from the arguments is used only in that page-view
 * event.
 */
package com.miui.tsmclient.ui.bankcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.FastBindBankCardAdapter;
import com.miui.dalmedor.ui.bankcard.BindBankCardActivity;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.UiUtils;

public class FastBindBankCardFragment extends BaseCardFragment<BankCardInfo> implements FastBindBankCardAdapter.OnCardClickListener {
    private static final String PAGE_SCREEN_NAME = "mipayBindFast";
    /**
     * The two request codes tell the launches apart, but handleActivityResult treats both the same
     * way.
     */
    private static final int REQUEST_CODE_QUICK_BIND_BANK_CARD_DETAIL = 3;
    private static final int REQUEST_CODE_NEW_BANK_CARD = 4;
    public static final String EXTRA_IS_FAST_BIND_CARD = "extra_is_fast_bind_card";
    private RecyclerView mFastBindCardRV;
    private ImageView mAddImageView;
    private FastBindBankCardAdapter mFastBindBankCardAdapter;
    /**
     * Stays "mipay" unless the arguments carry a non-empty "extra_source_channel" string.
     */
    private String mSource = "mipay";

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fast_bind_bank_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("extra_source_channel"))) {
            mSource = bundle.getString("extra_source_channel");
        }
        mFastBindCardRV = view.findViewById(R.id.fast_bind_bank_card_rv);
        LinearLayoutManager cardLayoutManager = new LinearLayoutManager(getActivity());
        mFastBindCardRV.setLayoutManager(cardLayoutManager);
        mFastBindBankCardAdapter = new FastBindBankCardAdapter(getActivity());
        mFastBindCardRV.setAdapter(mFastBindBankCardAdapter);
        // The adapter and startBankcardNumActivity both read mCardList, so a clicked position
        // indexes the same list the adapter shows.
        mFastBindBankCardAdapter.setCards(mCardList);
        mFastBindBankCardAdapter.setOnItemClickListener(this);
        mAddImageView = view.findViewById(R.id.fast_bind_card_list_add);
        mAddImageView.setOnClickListener(new OnValidClickListener() {
            @Override
            public void onValidClick(View view) {
                // When offline, only a toast is shown: no activity starts and no click event is
                // recorded.
                if (!NetworkUtil.isConnected(mAppContext)) {
                    UiUtils.showToast(getActivity(), getString(R.string.error_network));
                    return;
                }
                Intent intent = new Intent(getActivity(), BindBankCardActivity.class);
                // This is the fragment's own arguments bundle, so the false flag written here
                // stays in it until a later card tap overwrites it with true.
                Bundle b = getArguments();
                if (b == null) {
                    b = new Bundle();
                }
                b.putBoolean("is_need_bank_card_check_info_fragment", false);
                intent.putExtras(b);
                FastBindBankCardFragment.this.startActivityForResult(intent, REQUEST_CODE_NEW_BANK_CARD);
                uploadClickSensorRecord("bindOtherCard");
            }
        });
        // The card count is read from mCardList at view-creation time, so cards added later are
        // not counted in this event.
        uploadPageSensorRecord();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes, with RESULT_OK or 11, close the page, and the same code
        // and data are forwarded to the host activity. Any other result leaves the page open.
        if ((resultCode == Activity.RESULT_OK || resultCode == 11) && (requestCode == REQUEST_CODE_QUICK_BIND_BANK_CARD_DETAIL || requestCode == REQUEST_CODE_NEW_BANK_CARD)) {
            getActivity().setResult(resultCode, data);
            finishActivity();
        }
    }

    @Override
    public void onCardClick(View view, int position) {
        startBankcardNumActivity(position);
        uploadClickSensorRecord("transferInMiPay");
    }

    /**
     * Writes the card at the given position into the fragment's arguments, together with the
     * manual card-number source and the flags for a fast bind with the check-info step. A position
     * outside mCardList throws from get. If there are no arguments, the activity starts with no
     * extras.
     */
    private void startBankcardNumActivity(int position) {
        Intent intent = new Intent(mAppContext, BindBankCardActivity.class);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putString("card_num_source", TsmRpcModels.CardNumSource.MANUAL.name());
            bundle.putParcelable("card_info", mCardList.get(position));
            bundle.putBoolean(EXTRA_IS_FAST_BIND_CARD, true);
            bundle.putBoolean("is_need_bank_card_check_info_fragment", true);
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, REQUEST_CODE_QUICK_BIND_BANK_CARD_DETAIL);
    }

    /**
     * Click events carry only the click id and the screen name, for example "bindOtherCard" from
     * the add button or "transferInMiPay" from a card tap.
     */
    private void uploadClickSensorRecord(String clickId) {
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_clickId", clickId).put("tsm_screenName", PAGE_SCREEN_NAME);
        SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
    }

    private void uploadPageSensorRecord() {
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", PAGE_SCREEN_NAME);
        builder.put("tsm_sourceChannel", mSource);
        builder.put("tsm_mipayNumber", mCardList.size());
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }
}
