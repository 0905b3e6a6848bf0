package evreza.response;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * The payload that identifies a relay mailbox, as the key framework passes it in JSON:
 * {"payloadType": ..., "payloadData": ...}. It is sent back to the relay as it came.
 */
public class MailboxIdentifier {
    @SerializedName("payloadType")
    private String mPayloadType;
    @SerializedName("payloadData")
    private String mPayloadData;

    /** Never null: empty or malformed JSON gives an identifier without type and data. */
    public static MailboxIdentifier parse(String json) {
        MailboxIdentifier identifier = null;
        if (json != null) {
            try {
                identifier = new Gson().fromJson(json, MailboxIdentifier.class);
            } catch (JsonParseException e) {
                identifier = null;
            }
        }
        return identifier == null ? new MailboxIdentifier() : identifier;
    }

    public String getPayloadType() {
        return mPayloadType;
    }

    public String getPayloadData() {
        return mPayloadData;
    }
}
