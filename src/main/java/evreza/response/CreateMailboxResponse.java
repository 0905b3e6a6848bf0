package evreza.response;

import com.google.gson.annotations.SerializedName;

/**
 * A relay mailbox the server created for a shared key: the link the friend opens and the
 * mailbox's name.
 */
public class CreateMailboxResponse extends RelayResponse {
    @SerializedName("data")
    private Data mData;

    public Data getData() {
        return mData;
    }

    public static class Data {
        @SerializedName("urlLink")
        private String mUrlLink;
        @SerializedName("mailboxName")
        private String mMailboxName;

        public String getUrlLink() {
            return mUrlLink;
        }

        public String getMailboxName() {
            return mMailboxName;
        }
    }
}
