/*
 * Gson model for a reply that carries a single URL at data.url. getData returns null when the
 * "data" object is absent.
 */
package app.net.response;

import com.google.gson.annotations.SerializedName;

public class PageUrlResponse extends response.BaseResponse {

    public static class PageUrlData {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

    @SerializedName("data")
    private PageUrlData data;

    public PageUrlData getData() {
        return data;
    }
}
