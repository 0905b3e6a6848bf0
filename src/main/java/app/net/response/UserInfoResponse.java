/*
 * Gson model that maps the "data" object to UserInfo, holding nickname, avatar and account-id-hash
 * strings. Each getter returns the raw field, which is null when its JSON key is absent. getData
 * itself returns null when "data" is absent.
 */
package app.net.response;

import com.google.gson.annotations.SerializedName;

public class UserInfoResponse extends response.BaseResponse {

    public static class UserInfo {
        @SerializedName("nickName")
        private String nickName;

        @SerializedName("avatar")
        private String avatar;

        @SerializedName("accountIdHash")
        private String accountIdHash;

        public String getAccountIdHash() {
            return accountIdHash;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getNickName() {
            return nickName;
        }
    }


    @SerializedName("data")
    private UserInfo data;

    public UserInfo getData() {
        return data;
    }
}
