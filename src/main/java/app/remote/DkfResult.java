package app.remote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * The result a digital-key call hands back to its caller: a code (0 is success), a message and
 * optional data, passed as JSON text.
 */
public class DkfResult {
    private static final Gson GSON = new Gson();

    private int resultCode;
    private String resultMsg;
    private Object data;

    public DkfResult(int resultCode) {
        this(resultCode, "");
    }

    public DkfResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public DkfResult(int resultCode, String resultMsg, Object data) {
        this(resultCode, resultMsg);
        this.data = data;
    }

    /** Reads a result from its JSON text; text that is not a result gives code -1 with the text as message. */
    public static DkfResult fromJson(String json) {
        try {
            DkfResult result = GSON.fromJson(json, DkfResult.class);
            if (result != null) {
                return result;
            }
        } catch (JsonSyntaxException e) {
            // falls through to the plain-text result
        }
        return new DkfResult(-1, json);
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        // JSON data of org.json goes out as the JSON it holds, not as that class's fields.
        if (data instanceof org.json.JSONArray || data instanceof org.json.JSONObject) {
            JsonObject json = GSON.toJsonTree(this).getAsJsonObject();
            json.add("data", JsonParser.parseString(data.toString()));
            return json.toString();
        }
        return GSON.toJson(this);
    }
}
