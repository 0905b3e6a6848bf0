/*
 * Carries the outcome of a configuration request: a status code and a list of ParameterTlv
 * entries, filled through setters and printed by toString.
 */
package nxp.uwb;

import android.util.Log;

import java.util.List;

public class ConfigParamReturnStatus {
    /**
     * Stays 1 until setStatus is called, so an untouched instance reports status 1.
     */
    private int status = 1;
    private List<ParameterTlv> paramList;

    public int getStatus() {
        return status;
    }

    public void setParamList(List<ParameterTlv> paramList) {
        // A null list is logged and ignored, keeping any list set before.
        if (paramList == null) {
            Log.e(" NxpUwbConfigParameterReturnStatus", "paramList is null");
            return;
        }
        this.paramList = paramList;
    }
    public void setStatus(int status) {
        this.status = status;
    }

    /*This API is useful for printing pair of key: value*/
    @Override
    public String toString()
    {
        return "NxpUwbConfigParameterReturnStatus {" +
                " status=" +status+
                ", paramList="+ paramList +"}";
    }
}
