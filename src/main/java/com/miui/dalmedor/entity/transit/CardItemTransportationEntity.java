/*
 * Adapts one CardInfo for a card-list row. Each getter null-checks mCardInfo and derives text,
 * colours, icon ids or visibility values from the card's group, issue state, secure-element read
 * and service state. getGroupId and getGroupName follow the same precedence: location
 * recommendation first, then the two sub-groups of the MORE group, then the default. Most getters
 * branch off early for cloud transit cards. Methods taking a Context mostly return empty or zero
 * when it is null.
 */
package com.miui.dalmedor.entity.transit;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.TrafficCardGroupType;
import com.miui.dalmedor.ui.CardItemListAdapter;
import com.miui.dalmedor.util.Logger;

public class CardItemTransportationEntity extends CardItemEntity {
    /**
     * Sub-group values compared with CardInfo.getSubGroupType(). They only affect grouping inside
     * the MORE group.
     */
    private static final int LOCAL_TRANSPORTATION_CARD = 1;
    public static final int TRANSPORTATION_UNION_CARD = 2;
    private CardInfo mCardInfo;

    public CardItemTransportationEntity(CardInfo cardInfo) {
        this.mCardInfo = cardInfo;
    }

    /**
     * Only cloud transit cards have a balance title; any other card, or no card, gives an empty
     * string.
     */
    private String getCardBalanceTitle() {
        CardInfo cardInfo = this.mCardInfo;
        return (cardInfo == null || !(cardInfo instanceof CloudTransitCardInfo)) ? "" : ((CloudTransitCardInfo) cardInfo).getCardBalanceTitle();
    }

    private String getCardName() {
        CardInfo cardInfo = this.mCardInfo;
        return cardInfo != null ? cardInfo.mCardName : "";
    }

    /**
     * A missing card yields -1 here and from getSubGroupType, and callers compare that value like
     * any other.
     */
    private int getGroupType() {
        CardInfo cardInfo = this.mCardInfo;
        if (cardInfo != null) {
            return cardInfo.mGroupType;
        }
        return -1;
    }

    private int getSubGroupType() {
        CardInfo cardInfo = this.mCardInfo;
        if (cardInfo != null) {
            return cardInfo.getSubGroupType();
        }
        return -1;
    }

    private boolean isLocalTransportationCard() {
        return getSubGroupType() == LOCAL_TRANSPORTATION_CARD;
    }

    private boolean isMoreCard() {
        return getGroupType() == TrafficCardGroupType.MORE.getId();
    }

    private boolean isServiceAvailable() {
        CardInfo cardInfo = this.mCardInfo;
        return cardInfo != null && cardInfo.isServiceAvailable();
    }

    private boolean isTransportationUnionCard() {
        return getSubGroupType() == TRANSPORTATION_UNION_CARD;
    }

    public CardInfo getCardInfo() {
        return this.mCardInfo;
    }

    public String getCardPicUrl() {
        CardInfo cardInfo = this.mCardInfo;
        return (cardInfo == null || cardInfo.mCardUIInfo == null || TextUtils.isEmpty(this.mCardInfo.mCardUIInfo.mCardIssuedListBgHdUrl)) ? "" : this.mCardInfo.mCardUIInfo.mCardIssuedListBgHdUrl;
    }

    /**
     * The first match wins. A cloud transit card with no service shows its raw status description,
     * even when that is empty. Otherwise the order is: issued gives the installed text, an SE not
     * read correctly gives the loading text, no service gives the status description, a pending
     * issue order gives its notice, a transferable card gives the transfer text, and anything else
     * gives an empty string.
     */
    public String getDescriptionContent(Context context) {
        if (context == null) {
            Logger.log("getTextViewDescriptionContent context is null");
            return "";
        }
        CardInfo cardInfo = this.mCardInfo;
        if (cardInfo == null) {
            Logger.log("getTextViewDescriptionContent mCardInfo is null");
            return "";
        } else if ((cardInfo instanceof CloudTransitCardInfo) && !isServiceAvailable()) {
            return this.mCardInfo.getServiceStatusDesc();
        } else {
            if (this.mCardInfo.mHasIssue) {
                return context.getResources().getString(R.string.card_list_installed);
            }
            if (!this.mCardInfo.mIsReadSECorrectly) {
                return context.getResources().getString(R.string.card_list_loading);
            }
            // Only non-cloud cards reach this branch, because cloud cards without service returned
            // earlier. They get the generic unavailable string when the status description is
            // empty.
            if (!isServiceAvailable()) {
                if (TextUtils.isEmpty(this.mCardInfo.getServiceStatusDesc())) {
                    return context.getString(R.string.service_unavailable);
                }
                return this.mCardInfo.getServiceStatusDesc();
            } else if (this.mCardInfo.hasIssueOrder()) {
                return context.getResources().getString(R.string.card_list_has_issue_order);
            } else {
                return this.mCardInfo.canTransferIn() ? context.getResources().getString(R.string.card_list_transfer) : "";
            }
        }
    }

    /**
     * Returns 0 when there is no Context. Issued cards are blue. A card read correctly with
     * service available uses the first-title colour. Any other card is azure when an issue order
     * is pending or it can transfer in, and gray otherwise; a null card is also gray.
     */
    public int getDescriptionTextColor(Context context) {
        if (context == null) {
            Logger.log("getTextViewDescriptionTextColor context is null");
            return 0;
        }
        int color = context.getColor(R.color.card_issue_list_text_color_gray);
        CardInfo cardInfo = this.mCardInfo;
        if (cardInfo == null) {
            Logger.log("getTextViewDescriptionTextColor mCardInfo is null");
            return color;
        } else if (cardInfo.mHasIssue) {
            return context.getColor(R.color.state_enable_blue);
        } else {
            return (!cardInfo.mIsReadSECorrectly || !isServiceAvailable()) ? (this.mCardInfo.hasIssueOrder() || this.mCardInfo.canTransferIn()) ? context.getColor(R.color.azure) : color : context.getColor(R.color.card_issue_list_first_title_text_color);
        }
    }

    /**
     * The first match wins. Cloud transit cards show their name and issued cards their card
     * number. Cards without UI info show nothing, cards with children show the first family
     * description, and all others show the supported-area summary.
     */
    public String getFirstSubTitleContent() {
        CardInfo cardInfo = this.mCardInfo;
        if (cardInfo == null) {
            Logger.log("getFirstSubTitleContent mCardInfo is null");
            return "";
        }
        if (cardInfo instanceof CloudTransitCardInfo) {
            return getCardName();
        }
        if (cardInfo.mHasIssue) {
            return this.mCardInfo.mCardNo;
        }
        if (cardInfo.mCardUIInfo == null) {
            return "";
        }
        if (cardInfo.isHasChildren()) {
            return this.mCardInfo.mCardUIInfo.mFamilyDesc1;
        }
        return this.mCardInfo.mCardUIInfo.mSimpleSupportAreasDesc;
    }

    /**
     * 0 is View.VISIBLE and 8 is View.GONE, so the subtitle is hidden whenever its text is empty.
     */
    public int getFirstSubTitleEnable() {
        return TextUtils.isEmpty(getFirstSubTitleContent()) ? 8 : 0;
    }

    /**
     * Example: a MORE card with sub-group 2 gives 5 and with sub-group 1 gives 4. A location
     * recommendation gives 6 whatever its sub-group, because it is checked first. A MORE card with
     * any other sub-group, and every other card, falls through to 7.
     */
    @Override // com.miui.dalmedor.entity.transit.CardItemEntity
    public int getGroupId() {
        if (isLocationRecommend()) {
            return 6;
        }
        if (isMoreCard()) {
            if (isTransportationUnionCard()) {
                return 5;
            }
            if (isLocalTransportationCard()) {
                return 4;
            }
        }
        return 7;
    }

    @Override // com.miui.dalmedor.entity.transit.CardItemEntity
    public String getGroupName(Context context) {
        if (isLocationRecommend()) {
            return context.getResources().getString(R.string.card_list_recommend_card_group_title);
        }
        if (isMoreCard()) {
            if (isTransportationUnionCard()) {
                return context.getResources().getString(R.string.transportation_union_card);
            }
            if (isLocalTransportationCard()) {
                return context.getResources().getString(R.string.local_transportation_card);
            }
        }
        CardInfo cardInfo = this.mCardInfo;
        return cardInfo != null ? cardInfo.mGroupName : "";
    }

    public String getLabel() {
        CardInfo cardInfo = this.mCardInfo;
        return cardInfo != null ? cardInfo.getLabel() : "";
    }

    public int getLabelState() {
        return TextUtils.isEmpty(getLabel()) ? 8 : 0;
    }

    /**
     * Arrow icon when the service is available and FAQ icon otherwise; a null card counts as
     * unavailable.
     */
    public int getResId() {
        return isServiceAvailable() ? R.drawable.card_list_item_right_icon : R.drawable.icon_faq;
    }

    /**
     * Visible only while isEnabled returns true.
     */
    public int getRightIconState() {
        return isEnabled() ? 0 : 8;
    }

    /**
     * Cloud transit cards get the device string formatted with the last-used device model. Issued
     * cards and cards without UI info get nothing. Other cards get the second family description
     * or the ride-discount summary.
     */
    public String getSecondSubTitleContent(Context context) {
        if (context == null) {
            Logger.log("getSecondSubTitleContent context is null");
            return "";
        }
        CardInfo cardInfo = this.mCardInfo;
        if (cardInfo == null) {
            Logger.log("getSecondSubTitleContent mCardInfo is null");
            return "";
        } else if (cardInfo instanceof CloudTransitCardInfo) {
            return context.getResources().getString(R.string.nextpay_card_device, ((CloudTransitCardInfo) this.mCardInfo).getCardLastUsedDeviceModel());
        } else {
            if (cardInfo.mHasIssue) {
                return "";
            }
            if (cardInfo.mCardUIInfo == null) {
                return "";
            }
            if (cardInfo.isHasChildren()) {
                return this.mCardInfo.mCardUIInfo.mFamilyDesc2;
            }
            return this.mCardInfo.mCardUIInfo.mSimpleRideDiscountDesc;
        }
    }

    public int getSecondSubTitleEnable(Context context) {
        return TextUtils.isEmpty(getSecondSubTitleContent(context)) ? 8 : 0;
    }

    public String getTitle() {
        if (this.mCardInfo instanceof CloudTransitCardInfo) {
            return getCardBalanceTitle();
        }
        return getCardName();
    }

    @Override // com.miui.dalmedor.entity.transit.CardItemEntity
    public int getViewType() {
        return CardItemListAdapter.CardViewType.CARD_VALUE.ordinal();
    }

    public boolean isCollapsible() {
        return getGroupType() == TrafficCardGroupType.TRANSFER.getId();
    }

    /**
     * Cloud transit cards are always enabled. Other cards need a correct secure-element read plus
     * one of these: issued, service available, or a non-empty card toast in their extra data.
     * Example: a correctly read card with no service and no toast is disabled, so
     * getRightIconState hides its icon.
     */
    public boolean isEnabled() {
        CardInfo cardInfo = this.mCardInfo;
        if ((cardInfo != null && cardInfo.mIsReadSECorrectly && (cardInfo.mHasIssue || this.mCardInfo.isServiceAvailable() || !TextUtils.isEmpty(CardInfoExtra.get(this.mCardInfo.getExtra()).getCardToast()))) || (this.mCardInfo instanceof CloudTransitCardInfo)) {
            return true;
        }
        return false;
    }

    public boolean isLocationRecommend() {
        CardInfo cardInfo = this.mCardInfo;
        return cardInfo != null && cardInfo.mGroupType == TrafficCardGroupType.LOCATION_RECOMMEND.getId();
    }
}
