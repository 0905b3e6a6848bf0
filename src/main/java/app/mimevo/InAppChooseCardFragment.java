/*
 * Shows the payer's bank cards so one can be picked during an in-app payment, with a footer row
 * for adding a new card. The arguments supply the card list, its selected position and the order's
 * required card attribute, which the adapter and the footer's support text both use. Picking a
 * card pops this screen off the back stack and hands the position to the MimeVoFragment found by
 * its class-name tag. Adding a card first passes the GartazaHelper check, then opens the card
 * intro, whose result returns through onActivityResult to that same fragment. Night-mode changes
 * reapply the footer's colors and icons.
 */
package app.mimevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.MipayCardList;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.inapp.InAppChooseCardAdapter;
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity;
import com.miui.dalmedor.util.ResourceUtils;
import gartaza.GartazaHelper;
import tracking.OneTrackHelper;

public class InAppChooseCardFragment extends ProgressFragment implements ConfigurationHelper.ConfigurationChangeListener {

    private ListView listView;
    private InAppChooseCardAdapter adapter;
    private InAppTransData transData;
    private GartazaHelper presenter;
    /**
     * Found by tag in onPostCreate and may be null if no fragment carries that tag; it receives
     * the chosen or newly added card.
     */
    private MimeVoFragment chooser;
    /**
     * onViewCreated reads this list, so the arguments must contain it under "args_key_cards".
     */
    private MipayCardList cardList;
    private String supPayCardOrder;
    /**
     * Inflated in createContentView and attached as the list footer in onViewCreated; it shares
     * clickListener with the back button.
     */
    private View footerView;

    private FragmentManager fragmentManager;

    private TextView addCardTitle;
    private ImageView addCardLogo;
    private TextView addCardDescription;
    private ImageView backButton;

    /**
     * Serves both the back button and the footer, telling them apart by identity; every click is
     * tracked with the screen name, and clicks on those two views also get a click id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            if (v == backButton) {
                fragmentManager.popBackStack();
                eventParams.putParam("tsm_clickId", "changePayCard");
            } else if (v == footerView) {
                eventParams.putParam("tsm_clickId", "addCard");

                // This is sent once when the footer is clicked and again after the gartaza check
                // succeeds, just before the intro is launched.
                InAppChooseCardFragment.this.chooser.sendDelayedMessage(18);

                // The intro opens only from onSuccess, so a failed check never launches it; the 1
                // passed to launch is the request code onActivityResult matches.
                presenter.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(presenter) {
                    @Override
                    public void onSuccess() {
                        InAppChooseCardFragment.this.chooser.sendDelayedMessage(18);
                        BankCardIntroActivity.launch(InAppChooseCardFragment.this.getActivity(), "INAPP", 1);
                    }
                });
            }
            eventParams.putParam("tsm_screenName", "mipayCounter");

            OneTrackHelper.track("tsm_pageClick", eventParams);

        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Popping first closes this screen; the position goes to updatePayCard unchanged,
            // which matches the card index because the list has no header view.
            fragmentManager.popBackStack();
            if (null != chooser) {
                chooser.updatePayCard(position);
            }
        }
    };

    /**
     * Maps the order's attribute to footer text: "01" shows the debit wording, "02" shows the
     * credit wording, and anything else, null included, hides the description.
     */
    private void showSupportText(String supportType) {
        if ("01".equals(supportType)) {
            addCardDescription.setVisibility(View.VISIBLE);
            addCardDescription.setText(getString(R.string.inapp_pay_card_support_format, getString(R.string.bank_card_type_debit)));
        } else if ("02".equals(supportType)) {
            addCardDescription.setVisibility(View.VISIBLE);
            addCardDescription.setText(getString(R.string.inapp_pay_card_support_format, getString(R.string.bank_card_type_credit)));
        } else {
            addCardDescription.setVisibility(View.GONE);
        }
    }

    /**
     * On request code 1 with RESULT_OK this screen is popped and the card from the "card_info"
     * extra is added through chooser; the card is null when no intent came back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            fragmentManager.popBackStack();
            if (null != chooser) {
                BankCardInfo bankCardInfo = null;
                if (intent != null) {
                    bankCardInfo = intent.getParcelableExtra("card_info");
                }
                chooser.addPayCard(bankCardInfo);
            }
        }
        // Forwarded for every result, matched or not, so the presenter can handle its own
        // requests.
        presenter.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        transData = InAppTransData.newInstance(getArguments());
        presenter = new GartazaHelper(this);
        fragmentManager = mActivity.getSupportFragmentManager();
        chooser = (MimeVoFragment) fragmentManager.findFragmentByTag(MimeVoFragment.class.getName());

        // onViewCreated reads cardList and supPayCardOrder set here, so it depends on this having
        // run; with no arguments both stay null.
        Bundle bundle = getArguments();
        if (null != bundle) {
            cardList = bundle.getParcelable("args_key_cards");
            supPayCardOrder = bundle.getString("ars_key_order_sup_card");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent so it can be added as a list footer later; its child views are
        // kept for showSupportText and onNightModeChanged.
        footerView = inflater.inflate(R.layout.inapp_add_card, null);

        addCardTitle = footerView.findViewById(R.id.add_card_title);
        addCardLogo = footerView.findViewById(R.id.add_card_logo);
        addCardDescription = footerView.findViewById(R.id.add_card_description);

        return inflater.inflate(R.layout.inapp_choose_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        backButton = view.findViewById(R.id.navigation_back);
        backButton.setOnClickListener(clickListener);

        listView = view.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Added before setAdapter, which older platform versions require for footer views.
        listView.addFooterView(footerView);
        adapter = new InAppChooseCardAdapter(getActivity());
        // The adapter gets the selection, required attribute and promotions before it is attached
        // and given its data, so the first bind already uses them.
        adapter.setSelectedPos(cardList.getPayCardPos());
        adapter.setSupPayCardAttr(supPayCardOrder);
        adapter.setPromotionListMap(cardList.getPromotionListMap());
        listView.setAdapter(adapter);
        adapter.updateData(cardList.getCardList());
        listView.setOnItemClickListener(itemClickListener);
        footerView.setOnClickListener(clickListener);
        showSupportText(supPayCardOrder);
    }

    @Override
    public void onDestroy() {
        // Releases the presenter created in onPostCreate.
        presenter.release();
        super.onDestroy();
    }

    @Override
    public void onNightModeChanged(int mode) {
        super.onNightModeChanged(mode);

        // Skipped while detached, when there is no context to read resources from; the adapter is
        // refreshed so its rows redraw with the new colors.
        Context context = getContext();
        if (context != null) {
            final Resources resources = getResources();
            backButton.setImageResource(ResourceUtils.getThemeAttrResourceId(context, android.R.attr.homeAsUpIndicator));
            addCardTitle.setTextColor(resources.getColor(R.color.nextpay_inapp_choose_card_title_color));
            addCardDescription.setTextColor(resources.getColor(R.color.nextpay_inapp_choose_card_desc_color));
            addCardLogo.setImageResource(R.drawable.action_button_new);
            adapter.notifyDataSetChanged();
        }
    }
}
