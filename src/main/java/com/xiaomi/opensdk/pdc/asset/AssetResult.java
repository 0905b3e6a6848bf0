/*
 * Sync operation result extended with the server's result code and parsed JSON body, both
 * package-private so asset code here reads them directly.
 */
package com.xiaomi.opensdk.pdc.asset;

import com.xiaomi.opensdk.pdc.Constants;
import com.xiaomi.opensdk.pdc.SyncOperation;

import org.json.JSONObject;

public class AssetResult extends SyncOperation.Result {

	int code;
	JSONObject data;

	public AssetResult(boolean success, String description,
			Constants.ErrorType errorType, long retrytime, String data, int code,
			JSONObject jsonObject) {
		super(success, description, errorType, retrytime, data);
		this.code = code;
		this.data = jsonObject;
	}

}
