/*
 * Shows the result of reading a MIFARE card: the card number from the "uid" argument and,
 * depending on whether the read succeeded, either the card info area or a failure state. onCreate
 * reads the "success" flag from args and logs a page event. onViewCreated runs after it and uses
 * that flag to toggle the layouts and to pick the banner key that it passes to loadCardInfo when
 * hasAccount() is true.
 */
package app.nfccard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.widget.SingleLineItemView;

import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;

public class MifareCardDetailFragment extends NfcReadCardFragment {

    private View emptyLayout;
    private View cardInfoLayout;
    private SingleLineItemView cardNumLayout;
    /**
     * Defaults to true, so a missing args bundle or a missing "success" key counts as a successful
     * read.
     */
    private boolean cardReadSuccess = true;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyLayout = view.findViewById(R.id.empty_layout);
        cardInfoLayout = view.findViewById(R.id.card_info_layout);
        if (cardReadSuccess) {
            emptyLayout.setVisibility(View.GONE);
            cardInfoLayout.setVisibility(View.VISIBLE);
        } else {
            // On failure only the add-card area is hidden; emptyLayout and cardInfoLayout keep
            // whatever visibility the layout file gives them.
            addCardLayout.setVisibility(View.GONE);
        }
        cardNumLayout = (SingleLineItemView) view.findViewById(R.id.card_num_layout);
        if (args != null) {
            cardNumLayout.setValue(args.getString("uid"));
        }

        if (hasAccount()) {
            CardInfo info = new CardInfo("DUMMY");
            loadCardInfo(info, cardReadSuccess ? "MIPAY_READ_CARD_BANNER_KEY" : "READ_CARD_FAILURE_BANNER_KEY");
        } else {
            resetAddButtonMargin();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nfc_read_card_mifare_card_details, container, false);
        return view;
    }

    @Override
    protected String getCardType() {
        return "MIFARE_CARD_TYPE";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nfc_read_card_mifare_card_title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (args != null) {
            cardReadSuccess = args.getBoolean("success", true);
        }
        EventParams params = new EventParams();
        // The reported card type is "mifare" for a successful read and "other" otherwise, so a
        // failed read is not logged as a MIFARE page.
        params.putParam("tsm_cardType", cardReadSuccess? "mifare" : "other")
                .putParam("tsm_screenName", "cardInfo");

        OneTrackHelper.track("tsm_pageClick", params);
    }

}
