package evreza.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.evreza.CertificateInfo;

import java.util.List;

import response.BaseResponse;

/**
 * The certificates the server holds for one vehicle OEM.
 */
public class CertificatesResponse extends BaseResponse {
    @SerializedName("data")
    private List<CertificateInfo> mCertificates;

    public List<CertificateInfo> getCertificates() {
        return mCertificates;
    }
}
