/*
 * Gson-mapped response whose "data" array becomes a SectorKey list. The list is returned as
 * stored, so it is null when the field is absent.
 */
package app.evreza.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.SectorKey;

import java.util.List;

public class SectorKeyListResponse extends response.BaseResponse {
    @SerializedName("data")
    private List<SectorKey> sectorKeys;

    public List<SectorKey> getSectorKeys() {
        return sectorKeys;
    }
}
