package request;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import network.ResultCallback;

/**
 * A request whose reply is JSON read with Gson into the response type it names (a String type
 * gets the body as it came).
 */
public class GsonRequest<T> extends BaseRequest<T> {
    private static final Gson GSON = new Gson();

    private final Type responseType;

    public GsonRequest(String method, String path, Class<T> responseType) {
        this(method, path, (Type) responseType, null);
    }

    public GsonRequest(String method, String path, Class<T> responseType, ResultCallback<T> callback) {
        this(method, path, (Type) responseType, callback);
    }

    public GsonRequest(String method, String path, TypeToken<T> responseType) {
        this(method, path, responseType.getType(), null);
    }

    public GsonRequest(String method, String path, TypeToken<T> responseType, ResultCallback<T> callback) {
        this(method, path, responseType.getType(), callback);
    }

    private GsonRequest(String method, String path, Type responseType, ResultCallback<T> callback) {
        super(method, path, callback);
        this.responseType = responseType;
    }

    public Type getResponseType() {
        return responseType;
    }

    @Override
    public GsonRequest<T> addParam(String name, String value) {
        super.addParam(name, value);
        return this;
    }

    /**
     * An empty body or one Gson cannot read fails with an IOException, which RequestManager
     * reports as an invalid response.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T parseStringResponse(boolean httpOk, String body) throws IOException {
        if (responseType == String.class) {
            return (T) body;
        }
        if (isEmpty(body)) {
            throw new IOException("empty response");
        }
        try {
            T parsed = GSON.fromJson(body, responseType);
            if (parsed == null) {
                throw new IOException("empty response");
            }
            return parsed;
        } catch (JsonParseException e) {
            throw new IOException("unreadable response: " + e.getMessage(), e);
        }
    }
}
