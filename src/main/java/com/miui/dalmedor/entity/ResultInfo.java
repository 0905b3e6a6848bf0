/*
 * Bundles the display data for a result view: the card, resource ids for icon, text, color and
 * button layout, a detail string, a title, two flags and an integer action code. Instances come
 * only from Builder, which copies its collected values in build(), or from CREATOR, which rebuilds
 * one from a Parcel written by writeToParcel. Most getters are plain reads. getCardBgImageUrl and
 * getTitle derive values from the card info when the stored ones are empty. isOpTextExist tests
 * against the -1 sentinel that the Builder starts with.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

public class ResultInfo implements Parcelable {

    private CardInfo mCardInfo;
    private int mResultIconRes;
    private int mContentStrRes;
    private int mContentColorRes;
    private String mContentDetail;
    /**
     * A value of -1 means there is no operation text; the Builder uses it as the default and
     * isOpTextExist checks against it.
     */
    private int mOpTextStrRes;
    private int mOpBtnTextStrRes;
    private int mOpRechargeBtnTextStrRes;
    private String mOpStateClazz;
    private String mTitle;
    private int mBtnResLayoutId;
    private boolean isShowAutoRecharge = false;;
    private boolean mNeedQueryBg = false;
    private int mIssueCompletedAction;

    public int describeContents() {
        return 0;
    }

    public int getBtnResLayoutId() {
        return mBtnResLayoutId;
    }

    /**
     * Prefers the card UI background. If that is missing or empty and the card reports itself as
     * Mifare, it returns the Mifare image URL instead. For example, background "" on a Mifare card
     * yields its image URL, while a non-empty background is returned as is. Card info must be set
     * before calling, since it is dereferenced directly.
     */
    public String getCardBgImageUrl() {
        CardUIInfo cardUIInfo = mCardInfo.mCardUIInfo;
        String bg = cardUIInfo != null ? cardUIInfo.getBackground() : "";
        // The cast relies on isMiFareCard being true only for MifareCardInfo instances.
        return (TextUtils.isEmpty(bg) && mCardInfo.isMiFareCard()) ? ((MifareCardInfo) mCardInfo).getImageUrl() : bg;
    }

    public CardInfo getCardInfo() {
        return mCardInfo;
    }

    public int getContentColorRes() {
        return mContentColorRes;
    }

    public String getContentDetail() {
        return mContentDetail;
    }

    public int getContentStrRes() {
        return mContentStrRes;
    }

    public int getIssueCompletedAction() {
        return mIssueCompletedAction;
    }

    public int getOpBtnTextStrRes() {
        return mOpBtnTextStrRes;
    }

    public int getOpRechargeBtnTextStrRes() {
        return mOpRechargeBtnTextStrRes;
    }

    public String getOpStateClazz() {
        return mOpStateClazz;
    }

    public int getOpTextStrRes() {
        return mOpTextStrRes;
    }

    public int getResultIconRes() {
        return mResultIconRes;
    }

    /**
     * An explicit non-empty title wins. Otherwise, with card info present, it joins card name and
     * sub-name with a middle dot: name "X" and sub-name "Y" give "X·Y", and an empty sub-name
     * gives just "X". With no title and no card info, the stored null or empty title is returned.
     */
    public String getTitle() {
        if (TextUtils.isEmpty(mTitle) && mCardInfo != null) {
            StringBuilder titleBuilder = new StringBuilder(mCardInfo.mCardName);
            if (!TextUtils.isEmpty(mCardInfo.mCardSubName)) {
                titleBuilder.append("\u00b7");
                titleBuilder.append(mCardInfo.mCardSubName);
            }
            return titleBuilder.toString();
        }
        return mTitle;
    }

    public boolean isNeedQueryBg() {
        return this.mNeedQueryBg;
    }

    /**
     * True only when setOpTextStrRes was given a value other than -1, since the Builder default is
     * -1.
     */
    public boolean isOpTextExist() {
        return mOpTextStrRes != -1;
    }

    public boolean isShowAutoRecharge() {
        return this.isShowAutoRecharge;
    }

    /**
     * Field order here must match the Parcel constructor exactly, so a new field has to go in at
     * the same position in both. Booleans are written as ints 1 or 0.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.mCardInfo, i);
        parcel.writeInt(this.mResultIconRes);
        parcel.writeInt(this.mContentStrRes);
        parcel.writeInt(this.mContentColorRes);
        parcel.writeString(this.mContentDetail);
        parcel.writeInt(this.mOpTextStrRes);
        parcel.writeInt(this.mOpBtnTextStrRes);
        parcel.writeInt(this.mOpRechargeBtnTextStrRes);
        parcel.writeString(this.mOpStateClazz);
        parcel.writeString(this.mTitle);
        parcel.writeInt(this.mBtnResLayoutId);
        parcel.writeInt(mNeedQueryBg ? 1 : 0);
        parcel.writeInt(this.isShowAutoRecharge ? 1 : 0);
        parcel.writeInt(mIssueCompletedAction);
    }

    /**
     * Private, so instances come only from Builder.build or the Parcel constructor.
     */
    private ResultInfo() {
        this.isShowAutoRecharge = false;
        this.mNeedQueryBg = false;
    }

    /**
     * Reads fields in the order writeToParcel wrote them; any mismatch would shift every later
     * value. Each flag counts as true only when its stored int is exactly 1.
     */
    private ResultInfo(Parcel parcel) {
        this.isShowAutoRecharge = false;
        this.mNeedQueryBg = false;
        this.mCardInfo = (CardInfo) parcel.readParcelable(CardInfo.class.getClassLoader());
        this.mResultIconRes = parcel.readInt();
        this.mContentStrRes = parcel.readInt();
        this.mContentColorRes = parcel.readInt();
        this.mContentDetail = parcel.readString();
        this.mOpTextStrRes = parcel.readInt();
        this.mOpBtnTextStrRes = parcel.readInt();
        this.mOpRechargeBtnTextStrRes = parcel.readInt();
        this.mOpStateClazz = parcel.readString();
        this.mTitle = parcel.readString();
        this.mBtnResLayoutId = parcel.readInt();
        this.mNeedQueryBg = parcel.readInt() == 1;
        this.isShowAutoRecharge = parcel.readInt() == 1;
        this.mIssueCompletedAction = parcel.readInt();
    }

    /**
     * Lets Android recreate instances from a Parcel, such as when a ResultInfo travels in a
     * Bundle.
     */
    public static final Creator<ResultInfo> CREATOR = new Creator<ResultInfo>() {
        @Override // android.os.Parcelable.Creator
        public ResultInfo createFromParcel(Parcel parcel) {
            return new ResultInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ResultInfo[] newArray(int size) {
            return new ResultInfo[size];
        }
    };

    /**
     * Collects values through chained setters. Only the operation state class name is required,
     * passed to the constructor. Unset ints stay 0 and strings stay null, except mOpTextStrRes,
     * which starts at -1 so that isOpTextExist reports false.
     */
    public static class Builder {
        CardInfo mCardInfo;
        int mResultIconRes;
        int mContentStrRes;
        int mContentColorRes;
        String mContentDetail;
        int mOpTextStrRes = -1;
        int mOpBtnTextStrRes;
        int mOpRechargeBtnTextStrRes;
        String mOpStateClazz;
        String mTitle;
        int mBtnResLayoutId;
        boolean mNeedQueryBg = false;
        boolean isShowAutoRecharge = false;
        private int mIssueCompletedAction;

        public Builder(String opStateClazz) {
            this.mOpStateClazz = opStateClazz;
        }

        public Builder setBtnResLayoutId(@LayoutRes int btnResLayoutId) {
            this.mBtnResLayoutId = btnResLayoutId;
            return this;
        }

        public Builder setCardInfo(@NonNull CardInfo cardInfo) {
            this.mCardInfo = cardInfo;
            return this;
        }

        public Builder setContentColorRes(@ColorRes int contentColorRes) {
            this.mContentColorRes = contentColorRes;
            return this;
        }

        public Builder setContentDetail(String contentDetail) {
            this.mContentDetail = contentDetail;
            return this;
        }

        public Builder setContentStrRes(@StringRes int contentStrRes) {
            this.mContentStrRes = contentStrRes;
            return this;
        }

        public Builder setIssueCompletedAction(int completedAction) {
            this.mIssueCompletedAction = completedAction;
            return this;
        }

        /**
         * One-way: no setter clears this flag once it is set.
         */
        public Builder setNeedQueryBg() {
            this.mNeedQueryBg = true;
            return this;
        }

        public Builder setOpBtnTextStrRes(@StringRes int opBtnTextStrRes) {
            this.mOpBtnTextStrRes = opBtnTextStrRes;
            return this;
        }

        public Builder setOpRechargeBtnTextStrRes(@StringRes int opRechargeBtnTextStrRes) {
            this.mOpRechargeBtnTextStrRes = opRechargeBtnTextStrRes;
            return this;
        }

        public Builder setOpTextStrRes(@StringRes int opTextStrRes) {
            this.mOpTextStrRes = opTextStrRes;
            return this;
        }

        public Builder setResultIconRes(@DrawableRes int resultIconRes) {
            this.mResultIconRes = resultIconRes;
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder showAutoRecharge(boolean showAutoRecharge) {
            this.isShowAutoRecharge = showAutoRecharge;
            return this;
        }

        /**
         * Each call makes a new ResultInfo from the current builder values, so the builder can be
         * reused. The CardInfo reference is shared rather than copied.
         */
        public ResultInfo build() {
            ResultInfo resultInfo = new ResultInfo();
            resultInfo.mCardInfo = this.mCardInfo;
            resultInfo.mResultIconRes = this.mResultIconRes;
            resultInfo.mContentStrRes = this.mContentStrRes;
            resultInfo.mContentColorRes = this.mContentColorRes;
            resultInfo.mContentDetail = this.mContentDetail;
            resultInfo.mOpTextStrRes = this.mOpTextStrRes;
            resultInfo.mOpBtnTextStrRes = this.mOpBtnTextStrRes;
            resultInfo.mOpRechargeBtnTextStrRes = this.mOpRechargeBtnTextStrRes;
            resultInfo.mOpStateClazz = this.mOpStateClazz;
            resultInfo.mTitle = this.mTitle;
            resultInfo.mBtnResLayoutId = this.mBtnResLayoutId;
            resultInfo.mNeedQueryBg = this.mNeedQueryBg;
            resultInfo.isShowAutoRecharge = this.isShowAutoRecharge;
            resultInfo.mIssueCompletedAction = this.mIssueCompletedAction;
            return resultInfo;
        }
    }
}
