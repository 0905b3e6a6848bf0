/*
 * Models one bank card transaction and builds it from several inputs: Gson JSON, a JSON map from a
 * push message, the UnionPay SDK's TransactionDetail bundle, and two RPC status-response types.
 * Each factory copies the same core fields (identifier, type, token, currency, merchant, amount,
 * order number and date) and fills the message list, either from the SDK message bundles or with a
 * single coupon string. Display getters then turn raw codes into text: the type code into a string
 * resource, the currency code into a symbol, the ISO-style date into a space-separated one, and
 * the status into success or failure. Records compare equal by transaction identifier alone. A
 * shared preference stores a last updated tag, with a fixed default used when nothing is stored or
 * an empty tag is given.
 */
package com.miui.tsmclient.entity;

import android.content.Context;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.R;
import com.miui.tsmclient.seitsm.TsmRpcModels.QrTransExtendDetail;
import com.miui.tsmclient.seitsm.TsmRpcModels.UpTransStatusResponse;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.unionpay.tsmservice.mi.data.MessageDetail;
import com.unionpay.tsmservice.mi.data.TransactionDetail;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsm.request.UPTransStatusResponse;

public class BankCardTradingRecord {

    /**
     * Values of mSource. parse(Map) sets the push value; the other factories keep the UnionPay
     * default unless the JSON being read carries mSource.
     */
    public static final String TRANSACTION_SOURCE_PUSH = "PUSH";
    public static final String TRANSACTION_SOURCE_UPPAY = "UPPAY";

    /**
     * Type codes that getTransactionTypeSymbol marks with a minus sign: consumption and
     * pre-authorization completion.
     */
    private static final String TRANSACTION_TYPE_CONSUME = "01";
    private static final String TRANSACTION_TYPE_PRE_AUTHORIZATION_COMPLETE = "05";

    /**
     * Matches a currency code made only of digits, which getCurrencySymbol treats as an ISO 4217
     * numeric code.
     */
    private static final String REGEX = "^[0-9]+$";
    /**
     * Input date format is ISO-style with a literal T and an X zone suffix such as Z or +08.
     * PATTERN_TO is the display format, with a space instead of the T and no zone.
     */
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssX";
    private static final String PATTERN_TO = "yyyy-MM-dd' 'HH:mm:ss";

    /**
     * Status code counted as success; isTransactionSuccess also counts a null or empty status as
     * success.
     */
    private static final String TRANSACTION_STATUS_SUCCESS_VALUE = "0000";

    /**
     * These Gson keys are what toJson writes and what fromJson and fromJsonArray read back.
     */
    @SerializedName("tokenId")
    private String mTokenId;
    @SerializedName("merchantName")
    private String mMerchantName;
    @SerializedName("amount")
    private String mAmount;
    @SerializedName("currencyCode")
    private String mCurrencyCode;
    @SerializedName("transactionDate")
    private String mTransactionDate;
    @SerializedName("transactionType")
    private String mTransactionType;
    @SerializedName("transactionIdentifier")
    private String mTransactionIdentifier;
    @SerializedName("orderNo")
    private String mOrderNo;
    @SerializedName("messageList")
    private List<String> mMessageList;
    @SerializedName("transStatus")
    private String mTransactionStatus;
    @SerializedName("discountAmount")
    private String mDiscountAmount;

    /**
     * Keys in the push message map read by parse(Map): one holds the record's JSON and the other
     * holds the coupon text.
     */
    private static final String EXTRA_TRANS_DETAIL = "transDetail";
    private static final String EXTRA_COUPON_INFO = "couponInfo";

    /**
     * Bundle key of the text inside each SDK MessageDetail.
     */
    private static final String ASSIST_MESSAGE_KEY = "content";

    /**
     * Bundle keys read from the SDK TransactionDetail in fromUPDetail. They differ from the JSON
     * keys for type, identifier and date.
     */
    private static final String KEY_TRANSACTION_TYPE = "transType";
    private static final String KEY_TOKEN_ID = "tokenId";
    private static final String KEY_CURRENCY_CODE = "currencyCode";
    private static final String KEY_MERCHANT_NAME = "merchantName";
    private static final String KEY_AMOUNT = "amount";
    private static final String KEY_TRANSACTION_IDENTIFIER = "transId";
    private static final String KEY_ORDER_NUMBER = "orderNo";
    private static final String KEY_TRANSACTION_DATE = "transDate";

    /**
     * Preference key and default for the last updated tag. The default is returned when nothing is
     * stored and is written back when an empty tag is given.
     */
    private static String PREF_KEY_TRADING_RECORDS_LAST_UPDATED_TAG =
            "key_trading_records_last_updated_tag";
    private static String PREF_VALUE_TRADING_RECORDS_DEFAULT_UPDATED_TAG =
            "0000000000000000000000";

    /**
     * Maps each two-digit transaction type code to the string resource shown for it. Codes 07, 11,
     * 12 and 13 share the same cancellation text.
     */
    private enum TransactionType {
        CONSUMPTION("01", R.string.bank_card_trading_record_consumption),
        PURCHASE_CANCELLATION("02", R.string.bank_card_trading_record_purchase_cancellation),
        SALES_RETURN("03", R.string.bank_card_trading_record_refund),
        PRE_AUTHORIZATION("04", R.string.bank_card_trading_record_pre_authorization),
        PRE_AUTHORIZATION_COMPLETED("05", R.string.bank_card_trading_record_pre_authorization_completed),
        PRE_AUTHORIZATION_CANCELLATION("06", R.string.bank_card_trading_record_pre_authorization_cancellation),
        PRE_AUTHORIZATION_COMPLETED_CANCELLATION("07", R.string.bank_card_trading_record_transaction_cancellation),
        ATM_WITHDRAWAL("08", R.string.bank_card_trading_record_atm_withdrawal),
        ATM_DEPOSIT("09", R.string.bank_card_trading_record_atm_deposit),
        ATM_TRANSFER_ACCOUNTS("10", R.string.bank_card_trading_record_atm_transfer_accounts),
        CONSUMPTION_REVERSAL("11", R.string.bank_card_trading_record_transaction_cancellation),
        PRE_AUTHORIZATION_REVERSAL("12", R.string.bank_card_trading_record_transaction_cancellation),
        PRE_AUTHORIZATION_COMPLETED_REVERSAL("13", R.string.bank_card_trading_record_transaction_cancellation);

        private String mType;
        private int mNameRes;

        TransactionType(String type, int nameRes) {
            mType = type;
            mNameRes = nameRes;
        }

        static int getNameResForType(String type) {
            return getTransactionTypeNameRes(type);
        }

        /**
         * Linear scan over values(). A null code, an unknown code, or a differently padded one
         * such as "1" matches nothing and falls back to the consumption name.
         */
        private static int getTransactionTypeNameRes(String type) {
            for (TransactionType transactionType : TransactionType.values()) {
                if (TextUtils.equals(type, transactionType.mType)) {
                    return transactionType.mNameRes;
                }
            }
            return CONSUMPTION.mNameRes;
        }
    }

    /**
     * Gson serializes this under its field name because it has no SerializedName, so a push record
     * written by toJson keeps its source when it is read back.
     */
    private String mSource  = TRANSACTION_SOURCE_UPPAY;

    /**
     * Returns null for null or empty input rather than an empty record; malformed JSON makes Gson
     * throw.
     */
    public static BankCardTradingRecord fromJson(String value) {
        return TextUtils.isEmpty(value) ? null : new Gson().fromJson(value, BankCardTradingRecord.class);
    }

    /**
     * Empty input gives an empty list, never null.
     */
    public static List<BankCardTradingRecord> fromJsonArray(String value) {
        return TextUtils.isEmpty(value) ? new ArrayList<>() : new Gson().fromJson(value, new TypeToken<ArrayList<BankCardTradingRecord>>() {
        }.getType());
    }

    /**
     * Reads a JSON object into a raw Map and hands it to parse(Map), so the object needs a
     * transDetail value that holds a record's JSON as a string.
     */
    public static BankCardTradingRecord fromJsonMap(String value) {
        return TextUtils.isEmpty(value) ? null : parse(new Gson().fromJson(value, Map.class));
    }

    /**
     * Returns null when the detail or its bundle is null. Otherwise it copies each field from the
     * bundle by key, so a missing key leaves that field null.
     */
    public static BankCardTradingRecord fromUPDetail(TransactionDetail transactionDetail) {
        BankCardTradingRecord tradingRecord = null;

        if (transactionDetail == null) {
            return null;
        }

        BaseBundle detail = transactionDetail.getDetail();
        if (detail != null) {
            tradingRecord = new BankCardTradingRecord();

            tradingRecord.mTransactionIdentifier = detail.getString(KEY_TRANSACTION_IDENTIFIER);
            tradingRecord.mTransactionType = detail.getString(KEY_TRANSACTION_TYPE);
            tradingRecord.mTokenId = detail.getString(KEY_TOKEN_ID);
            tradingRecord.mCurrencyCode = detail.getString(KEY_CURRENCY_CODE);
            tradingRecord.mMerchantName = detail.getString(KEY_MERCHANT_NAME);
            tradingRecord.mAmount = detail.getString(KEY_AMOUNT);
            tradingRecord.mOrderNo = detail.getString(KEY_ORDER_NUMBER);
            tradingRecord.mTransactionDate = detail.getString(KEY_TRANSACTION_DATE);

            MessageDetail[] messageDetailArray = transactionDetail.getMessageDetails();
            // The list is always created here, so an SDK record with no messages has an empty
            // list, not null. One entry is added per MessageDetail, in array order.
            tradingRecord.mMessageList = new ArrayList<>();
            if (messageDetailArray != null) {
                for (MessageDetail messageDetail : messageDetailArray) {
                    tradingRecord.mMessageList.add(messageDetail.getDetail().getString(ASSIST_MESSAGE_KEY));
                }
            }
        }

        return tradingRecord;
    }

    /**
     * Returns the stored tag, or the fixed default when none has been saved.
     */
    public static String getLastUpdatedTag(Context context) {
        return PreferenceUtils.getString(context, PREF_KEY_TRADING_RECORDS_LAST_UPDATED_TAG, PREF_VALUE_TRADING_RECORDS_DEFAULT_UPDATED_TAG);
    }

    /**
     * Copies all core fields plus status and discount. The message list always holds exactly one
     * entry, the coupon info, even when that value is null.
     */
    public static BankCardTradingRecord parse(UPTransStatusResponse.QrTransDetail transDetail) {
        if (transDetail == null) {
            return null;
        }

        BankCardTradingRecord tradingRecord = new BankCardTradingRecord();

        tradingRecord.mTransactionIdentifier = transDetail.getTransactionIdentifier();
        tradingRecord.mTransactionType = transDetail.getTransactionType();
        tradingRecord.mTokenId = transDetail.getTokenId();
        tradingRecord.mCurrencyCode = transDetail.getCurrencyCode();
        tradingRecord.mMerchantName = transDetail.getMerchantName();
        tradingRecord.mAmount = transDetail.getAmount();
        tradingRecord.mOrderNo = transDetail.getOrderNo();
        tradingRecord.mTransactionDate = transDetail.getTransactionDate();

        tradingRecord.mTransactionStatus = transDetail.getTransStatus();
        tradingRecord.mDiscountAmount = transDetail.getDiscountAmount();
        tradingRecord.mMessageList = new ArrayList<>();
        tradingRecord.mMessageList.add(transDetail.getCouponInfo());

        return tradingRecord;
    }

    public static String toJson(List<BankCardTradingRecord> bankCardTradingRecords) {
        return new Gson().toJson(bankCardTradingRecords);
    }

    /**
     * A null or empty tag stores the default instead, so the stored value is never empty.
     */
    public static void updateLastUpdatedTag(Context context, String currentMaxTag) {
        PreferenceUtils.putString(context, PREF_KEY_TRADING_RECORDS_LAST_UPDATED_TAG, TextUtils.isEmpty(currentMaxTag) ? PREF_VALUE_TRADING_RECORDS_DEFAULT_UPDATED_TAG : currentMaxTag);
    }

    /**
     * Equality uses only the transaction identifier, so the same transaction from the push path
     * and from a UnionPay query compares equal. Two records with null identifiers are also equal.
     * hashCode uses the same single field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BankCardTradingRecord record = (BankCardTradingRecord) o;
        return Objects.equals(mTransactionIdentifier, record.mTransactionIdentifier);
    }

    public String getAmount() {
        return mAmount;
    }

    /**
     * Returns the record's own list, not a copy, so changes made by the caller show in the record
     * and in later toJson output.
     */
    public List<String> getContent() {
        return mMessageList;
    }

    /**
     * Resolves a symbol from either a numeric or an alphabetic code. A digits-only code such as
     * "156" is compared with each available Currency's numeric code and finds CNY. An alphabetic
     * code such as "USD" skips the loop and goes to Currency.getInstance. Returns empty when the
     * code is empty or when anything throws, for example a numeric code with no match, or a digit
     * string too long for parseInt. The symbol itself follows the default locale.
     */
    public String getCurrencySymbol() {
        if (TextUtils.isEmpty(mCurrencyCode)) return "";
        try {
            Pattern pattern = Pattern.compile(REGEX);
            Matcher matcher = pattern.matcher(mCurrencyCode);
            if (matcher.matches()) {
                for (Currency currency : Currency.getAvailableCurrencies()) {
                    if (currency.getNumericCode() == Integer.parseInt(mCurrencyCode)) {
                        return currency.getSymbol();
                    }
                }
            }
            // Reached for alphabetic codes and for numeric codes that matched no currency; the
            // latter make getInstance throw and end in the catch.
            return Currency.getInstance(mCurrencyCode).getSymbol();
        } catch (Exception e) {
            Logger.e("getCurrencySymbol error ", e);
            return "";
        }
    }

    public String getDiscountAmount() {
        return mDiscountAmount;
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    public String getOrderNo() {
        return mOrderNo;
    }

    public String getTokenId() {
        return mTokenId;
    }

    /**
     * Reformats the parsed date into the space-separated display pattern in the default time zone,
     * which SimpleDateFormat uses. If the date is empty or failed to parse, the raw string is
     * returned unchanged.
     */
    public String getTransactionDate() {
        Date parse = this.getTransactionNormalDate();
        if (parse != null) {
            return new SimpleDateFormat(PATTERN_TO, Locale.CHINA).format(parse);
        }
        return mTransactionDate;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    /**
     * Returns null for a null or empty date and for one that does not fit the ISO pattern. A parse
     * failure is logged, not thrown.
     */
    public Date getTransactionNormalDate() {
        Date parse = null;
        if (!TextUtils.isEmpty(mTransactionDate)) {
            DateFormat simpleDateFormat = new SimpleDateFormat(PATTERN, Locale.CHINA);
            try {
                parse = simpleDateFormat.parse(mTransactionDate);
            } catch (ParseException pe) {
               Logger.e("parse TransactionNormalDate failed.", pe);
            }
        }
        return parse;
    }

    /**
     * Picks the success or failure string from isTransactionSuccess, so records with no status
     * show success.
     */
    public String getTransactionStatus(Context context) {
        return isTransactionSuccess() ? context.getResources().getString(R.string.transaction_status_success) : context.getResources().getString(R.string.transaction_status_failure);
    }

    public String getTransactionType(Context context) {
        return context.getResources().getString(TransactionType.getNameResForType(mTransactionType));
    }

    /**
     * Returns a minus sign only for types 01 and 05. Every other type, including refunds and a
     * null type, gets an empty prefix.
     */
    public String getTransactionTypeSymbol() {
        return TRANSACTION_TYPE_CONSUME.equals(mTransactionType) || TRANSACTION_TYPE_PRE_AUTHORIZATION_COMPLETE.equals(mTransactionType) ? "-" : "";
    }

    @Override
    public int hashCode() {
        return Objects.hash(mTransactionIdentifier);
    }

    public boolean isPushSource() {
        return TextUtils.equals(mSource, TRANSACTION_SOURCE_PUSH);
    }

    /**
     * True for status 0000 and for a null or empty status. fromUPDetail never sets a status, so
     * its records always count as success.
     */
    public boolean isTransactionSuccess() {
        return TextUtils.equals(TRANSACTION_STATUS_SUCCESS_VALUE, mTransactionStatus) || TextUtils.isEmpty(mTransactionStatus);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static String toJson(BankCardTradingRecord bankCardTradingRecord) {
        return new Gson().toJson(bankCardTradingRecord);
    }

    /**
     * Returns null when the response or its detail is null. Otherwise it fills the same fields as
     * parse(QrTransDetail), with one coupon entry in the message list.
     */
    public static BankCardTradingRecord parse(UpTransStatusResponse response) {
        if (response == null) return null;
        BankCardTradingRecord tradingRecord = null;
        QrTransExtendDetail detail = response.getDetail();
        if (detail != null) {
            tradingRecord = new BankCardTradingRecord();
            tradingRecord.mTransactionIdentifier = detail.getTransactionIdentifier();
            tradingRecord.mTransactionType = detail.getTransactionType();
            tradingRecord.mTokenId = detail.getTokenId();
            tradingRecord.mCurrencyCode = detail.getCurrencyCode();
            tradingRecord.mMerchantName = detail.getMerchantName();
            tradingRecord.mAmount = detail.getAmount();
            tradingRecord.mOrderNo = detail.getOrderNo();
            tradingRecord.mTransactionDate = detail.getTransactionDate();

            tradingRecord.mTransactionStatus = detail.getTransStatus();
            tradingRecord.mDiscountAmount = detail.getDiscountAmount();
            tradingRecord.mMessageList = new ArrayList<>();
            tradingRecord.mMessageList.add(detail.getCouponInfo());
        }

        return tradingRecord;
    }

    /**
     * Builds a pushed record. The transDetail JSON goes through fromJson, so a missing or empty
     * value returns null. The source is marked as push, and any message list from the JSON is
     * replaced by a single coupon entry, which may be null.
     */
    public static BankCardTradingRecord parse(Map<String, String> map) {
        String transactionDetail = map.get(EXTRA_TRANS_DETAIL);
        String couponInfo = map.get(EXTRA_COUPON_INFO);

        BankCardTradingRecord record = fromJson(transactionDetail);

        if (record != null) {
            record.mSource = TRANSACTION_SOURCE_PUSH;
            record.mMessageList = new ArrayList<>();
            record.mMessageList.add(couponInfo);
        }

        return record;
    }
}
