/*
 * Gson model for a balance reply: the JSON "data" object maps to BalanceData, and its "balance"
 * field is read as an int.
 */
package app.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * 余额响应
 */
public class BalanceResponse extends response.BaseResponse {

    public static class BalanceData {
        @SerializedName("balance")
        private int balance;

        public int getBalance() {
            return balance;
        }
    }

    @SerializedName("data")
    private BalanceData data;

    public BalanceData getData() {
        return data;
    }
}
