/*
 * Base for mailbox calls that send JSON. Values given to putField are serialized into the body,
 * header values go through addFormParam, and getRequestUrl returns the URL exactly as it was
 * passed in.
 */
package evreza.request;

import com.google.gson.GsonBuilder;

import request.BaseRequest;
import request.GsonRequest;
import response.BaseResponse;

import java.util.HashMap;
import java.util.Map;

public class JsonBodyRequest<T extends BaseResponse> extends GsonRequest<T> {
    private final Map<String, Object> fields = new HashMap<>();
    protected final String url;

    public JsonBodyRequest(String method, String url, Class<T> responseType) {
        super(method, url, responseType);
        this.url = url;
        securityLevel = BaseRequest.SecurityLevel.NORMAL;
        contentType = "application/json;charset=UTF-8";
    }


    /**
     * Sent as an HTTP header (the mailbox request id, the device claim).
     */
    protected void addFormParam(String name, String value) {
        addHeader(name, value);
    }

    /** The mailbox URL the caller gave. */
    public String getRequestUrl() {
        return url;
    }

    protected void putField(String name, Object obj) {
        // Null values never enter the map, so a field set to null is absent from the JSON rather
        // than written as null.
        if (obj != null) {
            fields.put(name, obj);
        }
    }

    @Override
    public String getBody() {
        // With HTML escaping off, characters such as < and = stay literal; with no fields the body
        // is {}, and key order follows the HashMap.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(fields);
    }
}
