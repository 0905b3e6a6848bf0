/*
 * Shows the user's payment cards in a single-choice list with an add-card footer row, and returns
 * the choice to the MimeVoFragment found in the same fragment manager. doCreate reads the card
 * list and the supported-card attribute from the arguments, and onViewCreated builds the list from
 * them, so the card list argument must be present. Tapping a row, or getting a successful result
 * back from the add-card activity, pops this fragment off the back stack and then calls
 * onCardSelected on MimeVoFragment. The screen view and each back or add-card click are recorded
 * as analytics events.
 */
package com.miui.dalmedor.ui.inapp;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.miui.dalmedor.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.analytics.SensorsAnalyticManager.SensorsParamsBuilder;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.MipayCardList;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity;

public class InAppChooseCardFragment extends BaseFragment {
    /**
     * Argument key for the parcelable MipayCardList that fills the list and gives the preselected
     * position.
     */
    public static final String EXTRAS_KEY_CARDS = "args_key_cards";
    public static final String EXTRAS_KEY_ORDER_SUP_CARD_ATTR = "ars_key_order_sup_card";

    /**
     * Passed to startOpenCard and matched in onActivityResult, so only results from the add-card
     * activity are handled.
     */
    private static final int REQUEST_OPEN_BANKCARD = 1;

    private InAppChooseCardAdapter mAdapter;

    private MipayCardList mCardList;
    private String mSupCardAttr;

    private MimeVoFragment mMimeVoFragment;
    private FragmentManager mFragmentManager;

    private View mListFootView;
    private ListView mListView;
    private ImageView mBackView;


    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mFragmentManager = getFragmentManager();
        // The lookup uses the class name as the tag and can return null, so both callbacks check
        // for null before calling it.
        mMimeVoFragment = (MimeVoFragment) mFragmentManager.findFragmentByTag(MimeVoFragment.class.getName());
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCardList = bundle.getParcelable(EXTRAS_KEY_CARDS);
            mSupCardAttr = bundle.getString(EXTRAS_KEY_ORDER_SUP_CARD_ATTR);
        }
        SensorsParamsBuilder builder = new SensorsParamsBuilder();
        builder.put("tsm_screenName", "mipayCounter");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The footer is inflated without a parent because addFooterView attaches it to the
        // ListView later.
        mListFootView = inflater.inflate(R.layout.inapp_add_card, null);
        View view = inflater.inflate(R.layout.inapp_choose_card_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBackView = (ImageView) view.findViewById(R.id.navigation_back);
        mBackView.setOnClickListener(mBackListener);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The footer comes after the card rows and is added before setAdapter, which older
        // ListView versions require.
        mListView.addFooterView(mListFootView);
        mAdapter = new InAppChooseCardAdapter(getActivity());
        // The pay-card position from the list preselects the row the user currently pays with.
        mAdapter.setSelectedPos(mCardList.getPayCardPos());
        mAdapter.setSupPayCardAttr(mSupCardAttr);
        mListView.setAdapter(mAdapter);
        mAdapter.updateData(mCardList.getCardList());
        mListView.setOnItemClickListener(mItemClickListener);
        mListFootView.setOnClickListener(mBackListener);
    }


    /**
     * One listener serves both the back arrow and the add-card footer, told apart by view
     * identity. Any other view records only the screen name, with no click id.
     */
    private OnClickListener mBackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsParamsBuilder();
            if (v == mBackView) {
                mFragmentManager.popBackStack();
                builder.put("tsm_clickId", "changePayCard");
            } else if (v == mListFootView) {
                BankCardIntroActivity.startOpenCard(getActivity(), "INAPP", REQUEST_OPEN_BANKCARD);
                builder.put("tsm_clickId", "addCard");
            }
            builder.put("tsm_screenName", "mipayCounter");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        }
    };

    private OnItemClickListener mItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // No header view is added, so position is the index into the card list. For example,
            // tapping the first card passes 0.
            mFragmentManager.popBackStack();
            if (mMimeVoFragment != null) {
                mMimeVoFragment.onCardSelected(position);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OPEN_BANKCARD) {
            // A cancelled add-card flow leaves this screen open, so the user can still choose an
            // existing card.
            if (resultCode == Activity.RESULT_OK) {
                mFragmentManager.popBackStack();
                if (mMimeVoFragment != null) {
                    // If the result carries no Intent, null is passed to onCardSelected.
                    BankCardInfo info = data != null ?
                            (BankCardInfo) data.getParcelableExtra("card_info") : null;
                    mMimeVoFragment.onCardSelected(info);
                }
            }
        }
    }

}
