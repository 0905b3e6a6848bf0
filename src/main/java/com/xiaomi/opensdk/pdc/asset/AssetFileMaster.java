/*
 * Moves asset files between a sync server adapter and the cloud file client, turning every failure
 * into the retriable, unretriable or authentication exception callers declare. Upload runs one
 * local client pass first. It then repeats request-and-upload rounds while the upload context
 * still asks for a request, and finally commits. Download and getAssetUrl each make one adapter
 * request and hand its JSON reply to the file client or a URL parser. A failed adapter result is
 * wrapped in an AssetException, and transferException maps that or a JSON error to the declared
 * exceptions. One shared instance keeps the Context used for every file client lookup.
 */
package com.xiaomi.opensdk.pdc.asset;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;
import com.xiaomi.opensdk.file.model.DownloadParameter;
import com.xiaomi.opensdk.file.model.MiCloudFileClient;
import com.xiaomi.opensdk.file.model.MiCloudFileListener;
import com.xiaomi.opensdk.file.model.MiCloudTransferStopper;
import com.xiaomi.opensdk.file.model.UploadContext;
import com.xiaomi.opensdk.pdc.SyncServerAdapter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssetFileMaster {

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile AssetFileMaster sInstance = null;

	private Context mContext;

	/**
	 * Caps the request-and-upload rounds of one upload; once five rounds have run, the loop ends
	 * and the code goes on to commit.
	 */
	private static int MAX_RETRY_TIME = 5;

	private AssetFileMaster(Context context) {
		mContext = context;
	}

	/**
	 * The context is checked and stored only on the first call; later calls return the existing
	 * instance and ignore the argument.
	 */
	public static AssetFileMaster getInstance(Context context) {
		if (sInstance == null) {
			synchronized (AssetFileMaster.class) {
				if (sInstance == null) {
					if (context == null) {
						throw new IllegalArgumentException(
								"context can't be null");
					}
					sInstance = new AssetFileMaster(context);
				}
			}
		}
		return sInstance;	
	}

	public AssetEntity upload(String userID, SyncServerAdapter adapter,
			File file, MiCloudFileListener listener)
			throws InterruptedException, RetriableException,
			UnretriableException, AuthenticationException {
		return upload(userID, adapter, file, listener, null);
	}

	public AssetEntity upload(String userID, SyncServerAdapter adapter,
			File file, MiCloudFileListener listener,
			MiCloudTransferStopper stopper) throws InterruptedException,
			RetriableException, UnretriableException, AuthenticationException {
		if (TextUtils.isEmpty(userID) || adapter == null || file == null) {
			throw new UnretriableException("参数错误，请参考API文档");
		}

		// The context carries file, listener and stopper through every client call. A client
		// upload pass runs before any server request, and isNeedRequestUpload is first checked
		// only after it.
		UploadContext context = new UploadContext(file, listener, stopper);
		MiCloudFileClient.getInstance(mContext).upload(context);
		try {
			int times = 0;
			while (context.isNeedRequestUpload() && times < MAX_RETRY_TIME) {
				AssetResult assetResult = adapter.requestUploadAsset(userID,
						MiCloudFileClient.getInstance(mContext)
								.getRequestUploadParameter(context));
				if (!assetResult.isSuccess()) {
					throw new AssetException(assetResult.getDescription(),
							assetResult.getErrorType(), assetResult.code,
							assetResult.isRetriable(),
							assetResult.getRetryTime());
				}
				JSONObject data = assetResult.data;
				// getBoolean throws JSONException when the key is absent, which ends as an
				// UnretriableException. A true value means the server already holds the asset, so
				// the entity is built from this reply and no commit is made.
				if (data.getBoolean("existed")) {
					return AssetUtils.getAssetEntityFromJson(userID, data);
				}
				// The server reply becomes the parameters for the next client pass, and the loop
				// condition is checked again after that pass.
				context.setUploadParam(MiCloudFileClient
						.getInstance(mContext).getUploadParameter(data));
				MiCloudFileClient.getInstance(mContext).upload(context);
				times++;
			}

			// Reached once the context needs no more requests or after MAX_RETRY_TIME rounds;
			// commit parameters come from the same context.
			AssetResult assetResult = adapter.commitAsset(userID,
					MiCloudFileClient.getInstance(mContext)
							.getCommitParameter(context));

			if (!assetResult.isSuccess()) {
				throw new AssetException(assetResult.getDescription(),
						assetResult.getErrorType(), assetResult.code,
						assetResult.isRetriable(), assetResult.getRetryTime());
			}
			return AssetUtils.getAssetEntityFromJson(userID, assetResult.data);
		} catch (AssetException e) {
			transferException(e);
		} catch (JSONException e) {
			transferException(e);
		}
		// transferException throws for both caught types, so this return is not reached through
		// those paths.
		return null;
	}

	public void download(String userID, AssetEntity assetEntity,
			SyncServerAdapter adapter, File file, MiCloudFileListener listener)
			throws InterruptedException, UnretriableException,
			RetriableException, AuthenticationException {
		download(userID, assetEntity, adapter, file, listener, null);
	}

	public void download(String userID, AssetEntity assetEntity,
			SyncServerAdapter adapter, File file,
			MiCloudFileListener listener, MiCloudTransferStopper stopper)
			throws InterruptedException, UnretriableException,
			RetriableException, AuthenticationException {
		if (TextUtils.isEmpty(userID) || assetEntity == null || adapter == null
				|| file == null) {
			throw new UnretriableException("参数错误，请参考API文档");
		}
		try {
			AssetResult assetResult = adapter.requestDownload(userID,
					assetEntity);
			if (!assetResult.isSuccess()) {
				throw new AssetException(assetResult.getDescription(),
						assetResult.getErrorType(), assetResult.code,
						assetResult.isRetriable(), assetResult.getRetryTime());
			}

			// A malformed requestDownload reply raises JSONException here and ends as an
			// UnretriableException; nothing is downloaded then.
			DownloadParameter downloadParameter = MiCloudFileClient
					.getInstance(mContext).getDownloadParameter(assetResult.data);

			MiCloudFileClient.getInstance(mContext).download(file,
					downloadParameter, listener, stopper);
		} catch (AssetException e) {
			transferException(e);
		} catch (JSONException e) {
			transferException(e);
		}
	}

	public UrlEntity getAssetUrl(String userID, AssetEntity assetEntity,
			SyncServerAdapter adapter, MiCloudFileListener listener)
			throws InterruptedException, UnretriableException,
			RetriableException, AuthenticationException {
		if (TextUtils.isEmpty(userID) || assetEntity == null || adapter == null) {
			throw new UnretriableException("参数错误，请参考API文档");
		}
		try {
			AssetResult assetResult = adapter.getAssetUrl(userID, assetEntity);
			if (!assetResult.isSuccess()) {
				throw new AssetException(assetResult.getDescription(),
						assetResult.getErrorType(), assetResult.code,
						assetResult.isRetriable(), assetResult.getRetryTime());
			}
			return AssetUtils.getUrlEntityFromJson(assetResult.data);
		} catch (AssetException e) {
			transferException(e);
		} catch (JSONException e) {
			transferException(e);
		}
		return null;
	}

	private void transferException(Exception e) throws RetriableException,
			UnretriableException, AuthenticationException {
		if (e instanceof AssetException) {
			AssetException assetException = (AssetException) e;
			// Switching on a null enum would throw NullPointerException, so a missing error type
			// becomes an UnretriableException carrying the whole exception text.
			if (assetException.errorType == null) {
				throw new UnretriableException(assetException.toString());
			}
			switch (assetException.errorType) {
			// Retriable errors keep the server's retry time and unretriable ones keep the result
			// code, so callers get both from the thrown exception.
			case RETRIABLE_ERROR:
				throw new RetriableException(assetException.description,
						assetException.retrytime);
			case UNRETRIABLE_ERROR:
				throw new UnretriableException(assetException.description,
						assetException.errorCode);
			case AUTH_FAILED:
				throw new AuthenticationException();
			default:
				throw new UnretriableException(assetException.description);
			}
		} else if (e instanceof JSONException){
			throw new UnretriableException(e);
		}
	}
}
