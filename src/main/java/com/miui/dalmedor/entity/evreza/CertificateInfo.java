package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

/**
 * One certificate of the car key chain (e.g. VEHICLE_OEM_CA_CERTIFICATE), hex encoded.
 */
public class CertificateInfo {
    @SerializedName("certificateType")
    private String mCertificateType;
    @SerializedName("certificate")
    private String mCertificate;

    public String getCertificateType() {
        return mCertificateType;
    }

    public String getCertificate() {
        return mCertificate;
    }
}
