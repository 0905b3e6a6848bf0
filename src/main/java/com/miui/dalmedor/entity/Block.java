/*
 * Models one numbered data block that Gson can read or write under the keys "number" and "value",
 * and that serialize turns into an org.json object with the same two keys.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;

import org.json.JSONException;
import org.json.JSONObject;

public class Block {
    public static final ByteArray BLANK = ByteArray.wrap(Coder.hexStringToBytes("00000000000000000000000000000000"));
    @SerializedName("number")
    private int number;
    @SerializedName("value")
    private String value;

    public Block(int number, String data) {
        this.number = number;
        this.value = data;
    }

    /**
     * A JSONException is only logged, and the object built so far is still returned; a null value
     * leaves no "value" key, because JSONObject.put with null removes the mapping.
     */
    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put("number", number);
            json.put("value", value);
        } catch (JSONException e) {
            Logger.debug("Block parse failed");
        }
        return json;
    }
}
