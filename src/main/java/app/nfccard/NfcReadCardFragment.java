/*
 * Base screen for NFC card-read results. It shows server banners and a row of entries for adding
 * another card: mifare, bank, transit, car key and the add button. onCreate prepares the
 * arguments, an empty SmartCardInfo and the GartazaHelper; onViewCreated finds the views, wires
 * every entry to one listener and observes banner data from a fragment-scoped BannerViewModel. A
 * click records the view id and opens the matching screen at once, or first asks for an account
 * and resumes from onAccountAdded with the stored id. Subclasses override getCardType to decide
 * what the add button does, and call loadCardInfo to fetch banners.
 */
package app.nfccard;

import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BannerEntity;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.AccountAddCallbackImpl;
import com.miui.dalmedor.ui.CardListActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.evreza.CarKeyOEMListActivity;
import com.miui.dalmedor.ui.door.DoorCardSelectActivity;
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity;
import com.miui.dalmedor.ui.widget.BannerPagerAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.viewmodel.BannerViewModel;
import com.dalmedor.smartcard.model.SmartCardInfo;
import gartaza.GartazaHelper;
import tracking.OneTrackHelper;
import tsm.request.BannerRequest;

import java.util.List;

public class NfcReadCardFragment extends ProgressFragment implements BannerPagerAdapter.OnBannerClickListener,
        AccountAddCallbackImpl.AccountAddListener {

    /**
     * Never null after onCreate: an empty Bundle stands in when the fragment has no arguments.
     */
    protected Bundle args;
    protected GartazaHelper nfcManager;
    protected SmartCardInfo cardInfo;
    protected IndicatorBannerView bannerView;
    protected View addCardLayout;
    protected Button addButton;
    protected BannerViewModel viewModel;

    private List<BannerRequest.BannerItem> bannerList;
    private View bottomLayout;
    /**
     * Holds the id of the last tapped entry, so the choice survives the account-add flow and is
     * replayed in onAccountAdded.
     */
    private int clickedId;

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            clickedId = v.getId();
            // Without an account, nothing opens yet; the callback reports back through
            // onAccountAdded or onAccountAddFailed.
            if (hasAccount()) {
                openCard(clickedId);
            } else {
                requireAccount(new AccountAddCallbackImpl(mActivity, NfcReadCardFragment.this));
            }
        }
    };

    @Override
    public void onAccountAdded(Account account) {
        openCard(clickedId);
    }

    @Override
    protected boolean shouldCheckAccount() {
        // No account is needed to open this screen; the check happens only when a card entry is
        // tapped.
        return false;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Activity results are also forwarded to the NFC helper, which may have started an
        // activity of its own, for example during checkBeforeRecharge.
        nfcManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // The position is checked against the stored list, because a click can refer to an index
        // the current list lacks.
        if (bannerList != null && position < bannerList.size()) {
            BannerRequest.BannerItem bannerItem = bannerList.get(position);
            if (bannerItem != null) {
                bannerItem.openLink(this, getString(R.string.trans_card_title));
            }

            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_clickId", "banner").
                    putParam("tsm_bannerId", bannerItem != null ? bannerItem.getBannerId() : 0);
            OneTrackHelper.track("tsm_pageClick", eventParams);
        }
    }

    private void showBanners(BannerEntity bannerEntity) {
        if (bannerEntity == null) {
            return;
        }
        List<BannerRequest.BannerItem> bannerlist = bannerEntity.getBannerConfigurationPlatformV2List();
        // A null or empty list leaves the banner view and the stored list unchanged.
        if (bannerlist == null || CollectionUtils.isListEmpty(bannerlist)) {
            return;
        }
        // The list is kept so onItemClick can map a clicked position back to its item.
        bannerList = bannerlist;
        bannerView.setVisibility(View.VISIBLE);
        bannerView.setDataWithClickListener(this, bannerList);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bannerView = view.findViewById(R.id.read_card_banner);
        bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);

        bottomLayout = view.findViewById(R.id.bottom_layout);
        addCardLayout = view.findViewById(R.id.add_card_layout);
        addButton = view.findViewById(R.id.add_button);
        addButton.setOnClickListener(clickListener);
        view.findViewById(R.id.mifare_card).setOnClickListener(clickListener);
        view.findViewById(R.id.bank_card).setOnClickListener(clickListener);
        view.findViewById(R.id.transit_card).setOnClickListener(clickListener);
        view.findViewById(R.id.car_key).setOnClickListener(clickListener);

        // The view model is scoped to this fragment, so banner data outlives a view rebuild. The
        // observer is tied to the view's lifecycle, so it stops with the view.
        viewModel = new ViewModelProvider(this).get(BannerViewModel.class);
        viewModel.getBannerLiveData().observe(getViewLifecycleOwner(), bannerEntity -> {
            showBanners(bannerEntity);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        cardInfo = new SmartCardInfo();
        nfcManager = new GartazaHelper(this);
    }

    @Override
    public void onDestroy() {
        nfcManager.release();
        super.onDestroy();
    }

    protected String getCardType() {
        return null;
    }

    protected void resetAddButtonMargin() {
        // Returns early until onViewCreated has found bottomLayout.
        if (bottomLayout == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
        int marginTop =
                getResources().getDimensionPixelOffset(R.dimen.nfc_read_card_add_other_card_layout_margin_top);
        // The margin is set only when the parent layout supplies margin parameters; other layout
        // params are left as they are.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = marginTop;
        }
    }

    /**
     * Builds an intent tagged with the NFCReader source channel and a click event, then picks a
     * target by view id. Bank card paths track the event themselves and return early, because
     * their activity starts only after an asynchronous check.
     */
    private void openCard(@IdRes int id) {
        Intent intent = new Intent();
        intent.putExtra("extra_source_channel", "NFCReader");
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_clickId", "bindOtherCard").
                putParam("tsm_screenName", "cardInfo");
        if (id == R.id.mifare_card) {
            intent.setClass(getActivity(), DoorCardSelectActivity.class);
            eventParams.putParam("tsm_cardType", "mifare");
        } else if (id == R.id.transit_card) {
            intent.setClass(getActivity(), CardListActivity.class);
            eventParams.putParam("tsm_cardType", "transcard");
        } else if (id == R.id.bank_card) {
            eventParams.putParam("tsm_cardType", "bankcard");
            OneTrackHelper.track("tsm_pageClick", eventParams);
            launchBankCardIntro(intent);
            return;
        } else if (id == R.id.car_key) {
            intent.setClass(getActivity(), CarKeyOEMListActivity.class);
            eventParams.putParam("tsm_cardType", "carkey");
        } else if (id == R.id.add_button) {
            // This overwrites the "bindOtherCard" click id set above.
            eventParams.putParam("tsm_clickId", "addCard");
            if ("MIFARE_CARD_TYPE".equals(getCardType())) {
                // For mifare screens, the add button issues a card through a deep link limited to
                // the app's package, not an explicit class.
                intent.setData(Uri.parse("dalmedor://card?type=0&action=issue_mifare"));
                intent.setPackage("com.miui.dalmedor");
                intent.putExtra("key_mifare_card_type", 0);
            } else if ("BANK_CARD_TYPE".equals(getCardType())) {
                OneTrackHelper.track("tsm_pageClick", eventParams);
                intent.putExtra("bank_card_no", args.getString("account_num"));
                launchBankCardIntro(intent);
                return;
            } else {
                Logger.d(mTag, "nfc read card type is " + getCardType());
                return;
            }
        }

        OneTrackHelper.track("tsm_pageClick", eventParams);
        startActivity(intent);
    }

    private void launchBankCardIntro(Intent intent) {
        // The intro activity is started only in the helper's onSuccess; if the check does not
        // succeed, nothing opens.
        nfcManager.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(nfcManager) {
            @Override
            public void onSuccess() {
                intent.setClass(getActivity(), BankCardIntroActivity.class);
                startActivity(intent);
            }
        });
    }

    protected void loadCardInfo(CardInfo cardInfo, String referer) {
        // Needs viewModel, which is set in onViewCreated, so subclasses must call this after
        // super.onViewCreated.
        viewModel.loadBanner(cardInfo, referer);
    }

    @Override
    public void onAccountAddFailed(int errorCode, String errorDescription) {
        // A failed login only logs; clickedId stays set until the next click.
        Logger.d(mTag, "login failed:" + errorDescription + "code:" + errorCode);
    }

}
