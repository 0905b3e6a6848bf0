/*
 * Client-side entry point that turns each public call into a task run on a cached thread pool;
 * each task gets the application context from a weak reference and talks to the digital key
 * service through ITsmEvreZaFramework. Many methods check their arguments first and report an
 * error code to the callback's onError on the caller's thread, queuing no task. CallbackTask-based
 * calls parse the service's Bundle in parseResult, and Parcelable results are copied into local
 * types through DkfUtils.copyParcelable with the local CREATOR. Some calls first compare installed
 * package versions and fall back to another call or fail when a package is too old.
 */
package com.miui.dalmedor.evreza.ccc.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.evreza.base.ByteArrayTask;
import app.evreza.base.CallbackTask;
import app.evreza.base.DkfExceptions;
import app.evreza.base.DkfLog;
import app.evreza.base.DkfUtils;
import app.evreza.base.KeyEventTask;
import app.evreza.base.NamedKeyOperation;
import app.evreza.base.ParsedCallbackTask;
import app.evreza.base.RkeKeyOperation;

/**
 * {@code EvreZaClient} is the client entry point to the digital key service.
 */
public class EvreZaClient {

  /**
   * get() may return null once the context is collected; updateKeyByUri, setPassiveEntry,
   * getPassiveEntry and provisionKey check for that, while the other methods pass the value to
   * their task unchecked.
   */
  private final WeakReference<Context> contextRef;

  /**
   * A cached pool reuses idle threads and creates new ones when none is free, so requests
   * submitted together can run concurrently.
   */
  private final ExecutorService executor;

  private static final Map<Integer, Integer> miuiVersions = new HashMap<>();
  private static final Map<Integer, Integer> evreZaVersions = new HashMap<>();

  // Minimum package versions required per feature level.
  static {
    miuiVersions.put(42, 1425);
    miuiVersions.put(43, Integer.MAX_VALUE);
    evreZaVersions.put(42, 216);
    evreZaVersions.put(43, 216);
    evreZaVersions.put(44, 221);
    evreZaVersions.put(45, 221);
  }
  /**
   * Both packages must meet the level's minimum, and a level missing from a map falls back to 1087
   * for the first package and 0 for the second. Example: level 44 has no entry in miuiVersions, so
   * it needs at least 1087 and 221; level 42 needs 1425 and 216.
   */
  private boolean isServiceAvailable(Context context, int api) {
    return DkfUtils.isVersionAtLeast(context, "com.miui.dalmedor",
        miuiVersions.getOrDefault(api, 1087))
        && DkfUtils.isVersionAtLeast(context, "com.xiaomi.evreza",
        evreZaVersions.getOrDefault(api, 0));
  }

  /**
   * Volatile so the double-checked locking in getInstance publishes a fully constructed client to
   * other threads.
   */
  private static volatile EvreZaClient instance;

  private static String TAG = "EvreZa-Framework";

  /**
   * Returns a {@code EvreZaClient} instance.
   *
   * @param context application context
   * @return digital key client
   */
  public static EvreZaClient getInstance(Context context) {
    // Only the first call's context is used, reduced to its application context; contexts passed
    // on later calls are ignored.
    if (instance == null) {
      synchronized (EvreZaClient.class) {
        if (instance == null) {
          instance = new EvreZaClient(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  private EvreZaClient(Context context) {
    this.contextRef = new WeakReference<>(context);
    this.executor = Executors.newCachedThreadPool();
  }

  /**
   * Sends keyId and aid to queryIds and reads the byte array from the extra_bytearry Bundle entry;
   * ParsedCallbackTask then consults acceptResult with that array.
   */
  public void fetchBytes(String keyId, int[] aid, ResultCallback<byte[]> resultCallback) {
    executor.execute(new ParsedCallbackTask<byte[]>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.queryIds(keyId, aid, getCallback());
      }

      @Override
      protected byte[] parseResult(Bundle resultData) {
        return resultData.getByteArray("extra_bytearry");
      }

      @Override
      protected boolean acceptResult(byte[] result) {
        // Holds the last four bytes of result; it stays all zero when result is null or four bytes
        // or shorter, which makes the check below return true.
        byte[] revertBytes = new byte[4];
        byte[] endCode = new byte[]{0x5F, 0x78};
        if (result != null && result.length > 4) {
          System.arraycopy(result, result.length - 4, revertBytes, 0, 4);
        }
        // Returns false only when the tail's first, second and fourth bytes are 0x5F, 0x78 and
        // 0x03; the third byte is ignored. Example: a result ending 5F 78 00 03 gives false, one
        // ending 5F 78 00 04 gives true.
        return revertBytes[0] != endCode[0] || revertBytes[1] != endCode[1] || revertBytes[3] != 0x03;
      }
    });
  }

  /**
   * Get the digital key data.
   *
   * @param keyId digital key id
   * @param resultCallback callback of the digital key data.
   */
  public void getKeyData(String keyId, String tsmParams, String apduResponse, ResultCallback<EvreZaData> resultCallback) {
    // Sends keyId, tsmParams and apduResponse to updateKeyInfo without checking them, and copies
    // the extra_dkdata Parcelable into a local EvreZaData.
    executor.execute(new ParsedCallbackTask<EvreZaData>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.updateKeyInfo(keyId, tsmParams, apduResponse, getCallback());
      }

      @Override
      protected EvreZaData parseResult(Bundle resultData) {
        Parcelable keyData = resultData.getParcelable("extra_dkdata");
        return DkfUtils.copyParcelable(keyData, EvreZaData.CREATOR);
      }

      @Override
      protected boolean acceptResult(EvreZaData result) {
        // True for exactly two status strings, dk_inactive_tracked and dk_ble_not_find; result is
        // dereferenced here, so parseResult has to produce a non-null object.
        return TextUtils.equals(result.getStatus(), "dk_inactive_tracked") || TextUtils.equals(result.getStatus(), "dk_ble_not_find");
      }
    });
  }

  /**
   * Get the digital key data by uri.
   *
   * @param uri digital key data uri.
   * @param resultCallback callback of the digital key data.
   */
  public void getKeyDataByUri(Uri uri, ResultCallback<EvreZaData> resultCallback) {
    // A null uri is reported with code 21128 and no task is queued.
    if (uri == null) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    // A plain CallbackTask with no acceptResult override, unlike getInactiveKeyByUri, which
    // filters on dk_inactive_tracked; the request goes to sendUri.
    executor.execute(new CallbackTask<EvreZaData>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.sendUri(uri, getCallback());
      }

      @Override
      protected EvreZaData parseResult(Bundle resultData) {
        Parcelable keyData = resultData.getParcelable("extra_dkdata");
        return DkfUtils.copyParcelable(keyData, EvreZaData.CREATOR);
      }
    });
  }

  /**
   * Get an inactive digital key by uri.
   *
   * @param uri uri of the inactive key
   * @param resultCallback callback with the inactive digital key info
   */
  public void getInactiveKeyByUri(Uri uri, ResultCallback<EvreZaData> resultCallback) {
    if (uri == null) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    // Uses queryUri and accepts only results whose status equals dk_inactive_tracked;
    // updateKeyByUri also ends up here when it does not write data.
    executor.execute(new ParsedCallbackTask<EvreZaData>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.queryUri(uri, getCallback());
      }

      @Override
      protected EvreZaData parseResult(Bundle resultData) {
        Parcelable keyData = resultData.getParcelable("extra_dkdata");
        return DkfUtils.copyParcelable(keyData, EvreZaData.CREATOR);
      }

      @Override
      protected boolean acceptResult(EvreZaData result) {
        return TextUtils.equals(result.getStatus(), "dk_inactive_tracked");
      }
    });
  }

  /**
   * Falls back to getInactiveKeyByUri, dropping stringData and suspend, when stringData is null or
   * empty or the evreza package is older than 216. Example: stringData "" or package version 215
   * both take the fallback.
   */
  public void updateKeyByUri(Uri uri, String stringData, boolean suspend, ResultCallback<EvreZaData> resultCallback) {
    Context context = contextRef.get();
    // Only the context is checked here; on the write path a null uri goes straight to the service,
    // while the fallback path reports 21128 for it.
    if (context == null) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    if (TextUtils.isEmpty(stringData) || !DkfUtils.isVersionAtLeast(context, "com.xiaomi.evreza", 216)) {
      getInactiveKeyByUri(uri, resultCallback);
    } else {
      executor.execute(new ParsedCallbackTask<EvreZaData>(contextRef.get(), resultCallback) {
        @Override
        public void execute(ITsmEvreZaFramework service) throws RemoteException {
          // suspend true selects writeUriData and false selects writeUriBytes; both receive
          // stringData encoded with the platform default charset.
          if (suspend) {
            service.writeUriData(uri, stringData.getBytes(), getCallback());
          } else {
            service.writeUriBytes(uri, stringData.getBytes(), getCallback());
          }
        }

        @Override
        protected EvreZaData parseResult(Bundle resultData) {
          Parcelable keyData = resultData.getParcelable("extra_dkdata");
          return DkfUtils.copyParcelable(keyData, EvreZaData.CREATOR);
        }

        @Override
        protected boolean acceptResult(EvreZaData result) {
          // Uses the same status filter as getInactiveKeyByUri, so both paths accept the same
          // results.
          return TextUtils.equals(result.getStatus(), "dk_inactive_tracked");
        }
      });
    }
  }

  /**
   * Update key data.
   *
   * @param keyId digital key id
   * @param resultCallback update result callback
   */
  public void updateKey(String keyId, String tsmParams, String apduResponse, int status, ResultCallback<Void> resultCallback) {
    // Only apduResponse is checked, so keyId and tsmParams may be null or empty; status goes
    // unchanged to sendCommand, and success yields a null Void.
    if (TextUtils.isEmpty(apduResponse)) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    executor.execute(new CallbackTask<Void>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.sendCommand(keyId, tsmParams, apduResponse, status, getCallback());
      }

      @Override
      protected Void parseResult(Bundle resultData) {
        return null;
      }
    });
  }

  /**
   * Clear the identify key.
   * @param keyId key id of identifier need to clear.
   * @param resultCallback callback after clear key.
   */
  public void clearKey(String keyId,  ResultCallback<Void> resultCallback) {
    // Rejects an empty keyId, then passes it to the service's getAppInfo call.
    if (TextUtils.isEmpty(keyId)) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    executor.execute(new CallbackTask<Void>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.getAppInfo(keyId, getCallback());
      }

      @Override
      protected Void parseResult(Bundle resultData) {
        return null;
      }
    });
  }

  public void setSharedKeys(String keyId, String[] aid, ResultCallback<Void> resultCallback) {
    // Needs a non-empty keyId and at least one aid entry; the individual aid strings are not
    // checked before setTags.
    if (TextUtils.isEmpty(keyId) || aid == null || aid.length == 0) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    executor.execute(new CallbackTask<Void>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.setTags(keyId, aid, getCallback());
      }

      @Override
      protected Void parseResult(Bundle resultData) {
        return null;
      }
    });
  }

  public void removeKey(String keyId, String aid, ResultCallback<Void> callback) {
    // No argument checks; keyId and aid go to bindKey as given.
    executor.execute(new CallbackTask<Void>(contextRef.get(), callback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.bindKey(keyId, aid, getCallback());
      }

      @Override
      protected Void parseResult(Bundle resultData) {
        return null;
      }
    });
  }

  public void updateKeyStatus(String keyId, String value, ResultCallback<Void> resultCallback) {
    // Both keyId and value must be non-empty before verifyPin is called.
    if (TextUtils.isEmpty(keyId) || TextUtils.isEmpty(value)) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    executor.execute(new CallbackTask<Void>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.verifyPin(keyId, value, getCallback());
      }

      @Override
      protected Void parseResult(Bundle resultData) {
        return null;
      }
    });
  }

  /**
   * Set an attribute of the digital key.
   *
   * @param keyId digital key id
   * @param resultCallback callback with the result.
   */
  public void setKeyAttribute(String keyId, int commandState, int apduResponse, ResultCallback<Void> resultCallback) {
    // Only keyId is checked; commandState and apduResponse are passed unchanged to startSession.
    if (TextUtils.isEmpty(keyId)) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    executor.execute(new CallbackTask<Void>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.startSession(keyId, commandState, apduResponse, getCallback());
      }

      @Override
      protected Void parseResult(Bundle resultData) {
        return null;
      }
    });
  }

  /**
   * Takes no result callback. The task names itself key_event_ followed by keyId, so keyId K1
   * gives key_event_K1, and it calls stopSession.
   */
  public void sendKeyEvent(String keyId) {
    executor.execute(new NamedKeyOperation(contextRef.get()) {
      @Override
      protected void executeCommand(ITsmEvreZaFramework service) throws RemoteException {
        service.stopSession(keyId, getCallback());
      }

      @Override
      protected String getKeyName() {
        return String.format("key_event_%s", keyId);
      }
    });
  }

  /**
   * Set passive entry for the digital key.
   *
   * @param keyId digital key id.
   * @param enable whether passive entry is enabled.
   * @param resultCallback callback with the result.
   */
  public void setPassiveEntry(String keyId, boolean enable, ResultCallback<Void> resultCallback) {
    DkfLog.info(TAG, "setPassiveEntry");
    Context context = contextRef.get();
    // A cleared context yields code -1 instead of the 21128 used by the argument checks.
    if (context == null) {
      resultCallback.onError(DkfExceptions.toException(-1));
      return;
    }
    // Level 44 needs the evreza package at 221 or later; below that, 20004 is reported and no task
    // is queued.
    if (isServiceAvailable(context, 44)) {
      // Passes the context already checked for null instead of calling contextRef.get() again.
      executor.execute(new CallbackTask<Void>(context, resultCallback) {
        @Override
        public void execute(ITsmEvreZaFramework service) throws RemoteException {
          service.setEnabled(keyId, enable, getCallback());
        }

        @Override
        protected Void parseResult(Bundle resultData) {
          return null;
        }
      });
    } else {
      resultCallback.onError(DkfExceptions.toException(20004));
    }
  }

  /**
   * Get the passive entry state of the digital key.
   *
   * @param keyId digital key id
   * @param resultCallback callback with the passive entry state.
   */
  public void getPassiveEntry(String keyId, ResultCallback<Boolean> resultCallback) {
    DkfLog.info(TAG, "getPassiveEntry");
    Context context = contextRef.get();
    if (context == null) {
      resultCallback.onError(DkfExceptions.toException(-1));
      return;
    }
    // Level 45 has the same minimums as level 44: 221 for the evreza package and the 1087 default
    // for the other.
    if (isServiceAvailable(context, 45)) {
      executor.execute(new CallbackTask<Boolean>(context, resultCallback) {
        @Override
        public void execute(ITsmEvreZaFramework service) throws RemoteException {
          service.lockKey(keyId, getCallback());
        }

        @Override
        protected Boolean parseResult(Bundle resultData) {
          // Bundle.getBoolean returns false when extra_boolean is absent, so a missing entry reads
          // as false.
          return resultData.getBoolean("extra_boolean");
        }
      });
    } else {
      resultCallback.onError(DkfExceptions.toException(20004));
    }
  }

  /**
   * Update the access levels of a digital key.
   *
   * @param keyId digital key id
   * @param accessLevels access levels of the digital key
   * @param resultCallback callback with the result.
   */
  public void updateAccessLevels(String keyId, int[] accessLevels, ResultCallback<Void> resultCallback) {
    // Only keyId is validated; accessLevels may be null or empty when it reaches setSlotIds.
    if (TextUtils.isEmpty(keyId)) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    executor.execute(new CallbackTask<Void>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.setSlotIds(keyId, accessLevels, getCallback());
      }

      @Override
      protected Void parseResult(Bundle resultData) {
        return null;
      }
    });
  }

  public void setKeyAccessLevels(String keyId, KeyConfigurationData config, ResultCallback<EvreZaSharingSession> resultCallback) {
    if (TextUtils.isEmpty(keyId) || config == null) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    executor.execute(new CallbackTask<EvreZaSharingSession>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        // config is copied into the other package's KeyConfigurationData type before configureKey;
        // the sharing session comes back under extra_dkshare.
        service.configureKey(keyId, DkfUtils.copyParcelable(config, com.xiaomi.evreza.ccc.api.KeyConfigurationData.CREATOR), getCallback());
      }

      @Override
      protected EvreZaSharingSession parseResult(Bundle resultData) {
        Parcelable sharingSession = resultData.getParcelable("extra_dkshare");
        return DkfUtils.copyParcelable(sharingSession, EvreZaSharingSession.CREATOR);
      }
    });
  }

  public void provisionKey(String keyId, KeyConfigurationData config, String content, ResultCallback<EvreZaSharingSession> resultCallback) {
    Context context = contextRef.get();
    if (context == null || TextUtils.isEmpty(keyId) || config == null) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    // With the evreza package at 216 or later, content goes to provisionKey; otherwise
    // setKeyAccessLevels runs instead and content is dropped.
    if (DkfUtils.isVersionAtLeast(context, "com.xiaomi.evreza", 216)) {
      executor.execute(new CallbackTask<EvreZaSharingSession>(contextRef.get(), resultCallback) {
        @Override
        public void execute(ITsmEvreZaFramework service) throws RemoteException {
          service.provisionKey(keyId, DkfUtils.copyParcelable(config, com.xiaomi.evreza.ccc.api.KeyConfigurationData.CREATOR), content, getCallback());
        }

        @Override
        protected EvreZaSharingSession parseResult(Bundle resultData) {
          Parcelable shareSession = resultData.getParcelable("extra_dkshare");
          return DkfUtils.copyParcelable(shareSession, EvreZaSharingSession.CREATOR);
        }
      });
    } else {
      setKeyAccessLevels(keyId, config, resultCallback);
    }
  }

  /**
   * Works like sendKeyEvent, but the task is named key_rke_ followed by sessionId and it calls
   * releaseKey.
   */
  public void sendRkeEvent(String sessionId) {
    executor.execute(new NamedKeyOperation(contextRef.get()) {
      @Override
      public void executeCommand(ITsmEvreZaFramework service) throws RemoteException {
        service.releaseKey(sessionId, getCallback());
      }

      @Override
      protected String getKeyName() {
        return String.format("key_rke_%s", sessionId);
      }
    });
  }

  public void registerEventCallback(String name, KeyEventCallback callback) {
    // Only queues an RkeKeyOperation holding name and callback; all service work happens inside
    // that task.
    executor.execute(new RkeKeyOperation(contextRef.get(), name, callback));
  }

  public void getIntegerList(ResultCallback<List<Integer>> resultCallback) {
    executor.execute(new CallbackTask<List<Integer>>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.registerListener(getCallback());
      }

      @Override
      protected List<Integer> parseResult(Bundle resultData) {
        // getIntegerArrayList returns null when extra_listint is absent, so parseResult can yield
        // null.
        return resultData.getIntegerArrayList("extra_listint");
      }
    });
  }

  public void getKeyProperty(String sessionId, ResultCallback<String> resultCallback) {
    // Rejects an empty sessionId; the string answer comes from extra_str after cancelRequest.
    if (TextUtils.isEmpty(sessionId)) {
      resultCallback.onError(DkfExceptions.toException(21128));
      return;
    }
    executor.execute(new CallbackTask<String>(contextRef.get(), resultCallback) {
      @Override
      public void execute(ITsmEvreZaFramework service) throws RemoteException {
        service.cancelRequest(sessionId, getCallback());
      }

      @Override
      protected String parseResult(Bundle resultData) {
        return resultData.getString("extra_str");
      }
    });
  }

  public void registerCallback(String uwbKey, DkfCallback callback) {
    // Only queues a KeyEventTask holding uwbKey and callback, without checking either.
    executor.execute(new KeyEventTask(contextRef.get(), uwbKey, callback));
  }

  public void processData(int commandId, byte[] uuid, ResultCallback<byte[]> resultCallback) {
    // commandId, uuid and resultCallback go to ByteArrayTask unchecked.
    executor.execute(new ByteArrayTask(contextRef.get(), commandId, uuid, resultCallback));
  }
}
