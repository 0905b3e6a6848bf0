/*
 * Dispatches EvreZaClient callbacks for each key to the RKE entries and operation listeners stored
 * for that key. addListener registers one connection callback and one event callback per key, then
 * adds the listener. reportStatuses seeds the stored RKE list and pushes its function ids to
 * updateAccessLevels once. Events then update the stored RKE with the matching function id and
 * notify every listener for the key. removeListener tears down most per-key state once the last
 * listener is gone, while clearRkes alone drops the connection callback.
 */
package app.carkey;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.DkfCallback;
import com.miui.dalmedor.evreza.ccc.api.KeyEventCallback;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.RKE;
import com.miui.dalmedor.util.CardTypeUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;

import com.dalmedor.smartcard.Coder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes EvreZaClient callbacks for each key id to the listeners registered for that key.
 * Every map here is keyed by key id.
 */
public class EvreZaEventDispatcher extends RkeStore {
    private Map<String, DkfCallback> rkeCallbacks;

    private Map<String, KeyEventCallback> functionCallbacks;

    private EvreZaClient keyApi;

    /**
     * Every per-key map, including listeners, rkes and toggles from the superclass, starts here as
     * a ConcurrentHashMap.
     */
    public EvreZaEventDispatcher(Context context) {
        keyApi = EvreZaClient.getInstance(context);
        listeners = new ConcurrentHashMap<>();
        rkeCallbacks = new ConcurrentHashMap<>();
        functionCallbacks = new ConcurrentHashMap<>();
        rkes = new ConcurrentHashMap<>();
        toggles = new ConcurrentHashMap<>();
    }

    @Override
    public void addListener(String keyId, KeyStateManager.KeyStateListener lst, KeyStateManager.OperationListener operationListener) {
        // 注册 RKE 状态 register CCC callback
        DkfCallback rkeCallback = rkeCallbacks.get(keyId);
        // A key's connection callback is created only once. The KeyStateListener from the first
        // addListener stays bound until clearRkes removes the callback, and lst from later calls
        // is not used.
        if (rkeCallback == null) {
            rkeCallback = new DkfCallback() {
                @Override
                public void onKeyId(String id) {

                }

                @Override
                public void onData(byte[] data) {

                }

                @Override
                public void onStatus(String data) {

                }

                @Override
                public void onPassiveEntry(boolean enabled) {

                }

                @Override
                public void onMessage(String message) {
                    LogUtil.debug("registerEvreZaEventCallback for rke, status:" + message);

                    // Only these two messages reach the KeyStateListener. Every other message is
                    // just logged.
                    if ("ble_connected".equals(message)) {
                        lst.onKeyStateChanged(keyId, true);
                    } else if ("ble_disconnected".equals(message)) {
                        lst.onKeyStateChanged(keyId, false);
                    }
                }

                @Override
                public void onBytes(byte[] data) {

                }

                @Override
                public void onComplete() {

                }
            };
            rkeCallbacks.put(keyId, rkeCallback);
            keyApi.registerCallback(keyId, rkeCallback);
        }

        // 注册车钥匙各种操作相关的状态改变回调
        KeyEventCallback callback = functionCallbacks.get(keyId);
        if (callback == null) {
            callback = new KeyEventCallback() {
                @Override
                public void onEventState(String evreZaId, int functionId, int eventId, int errorCode) {
                    LogUtil.info("onExecutionStatus evreZaId: " + evreZaId + " functionId: " + functionId
                            + " actionId: " + eventId + " executionStatus: " + errorCode);
                    // 这类功能与动作的组合不更新执行状态
                    if (CardTypeUtils.checkFunction(functionId) && CardTypeUtils.checkAction(eventId)) {
                        return;
                    }
                    // The id is upper-cased with Locale.ROOT before lookup, so stored RKEs and
                    // listeners are found only if they were stored under an upper-case key id.
                    evreZaId = evreZaId.toUpperCase(Locale.ROOT);
                    List<RKE> rkes = EvreZaEventDispatcher.this.rkes.get(evreZaId);
                    if (CollectionUtils.isListEmpty(rkes)) {
                        return;
                    }

                    // Only the first stored RKE with the event's function id is updated, because
                    // of the break below.
                    for (RKE rke : rkes) {
                        if (rke.getFunctionIdForInt() != functionId) {
                            continue;
                        }

                        // 保存执行结果
                        rke.setExecutionStatus(errorCode);
                        // 通知监听的模块
                        List<KeyStateManager.OperationListener> operationListeners = listeners.get(evreZaId);
                        if (!CollectionUtils.isListEmpty(operationListeners)) {
                            LogUtil.info("onExecutionStatus functionId: " + functionId + " lastStatusId "
                                    + rke.getStatusId());
                            for (KeyStateManager.OperationListener listener : operationListeners) {
                                // Success means errorCode in 0..15, so 3 is reported as success
                                // while 16 and -1 are not.
                                listener.onCompleted(evreZaId, functionId, eventId,
                                        errorCode < 16 && errorCode >= 0, rke);
                            }
                        }

                        break;
                    }
                }

                @Override
                public void onStatusChanged(String evreZaId, int statusId) {
                    LogUtil.info("onSubscriptionStatus evreZaId " + evreZaId + " statusId: " + statusId);
                }

                @Override
                public void onKeyEvent(String evreZaId, int functionId, int eventId, byte[] data) {
                    LogUtil.info("onFunctionStatus evreZaId: " + evreZaId + " functionId "
                            + functionId + " statusId: " + eventId + " data " + (data == null ? "" : Coder.bytesToHexString(data)));
                    evreZaId = evreZaId.toUpperCase(Locale.ROOT);
                    List<RKE> rkes = EvreZaEventDispatcher.this.rkes.get(evreZaId);
                    if (CollectionUtils.isListEmpty(rkes)) {
                        return;
                    }

                    for (RKE rke : rkes) {
                        if (rke.getFunctionIdForInt() != functionId) {
                            continue;
                        }

                        // 保存执行结果
                        rke.setExecutionStatus(0);
                        rke.setStatusId(eventId);
                        // 通知监听的模块
                        List<KeyStateManager.OperationListener> operationListeners = listeners.get(evreZaId);
                        // The RKE is updated even when no listener is registered.
                        if (CollectionUtils.isListEmpty(operationListeners)) {
                            break;
                        }

                        for (KeyStateManager.OperationListener listener : operationListeners) {
                            listener.onProgress(evreZaId, functionId, eventId);
                        }

                        break;
                    }
                }

                @Override
                public void onKeyRke(String evreZaId, int functionId, int eventId, byte[] data) {
                    LogUtil.info("onEnduringConfirmation evreZaId: " + evreZaId + " functionId: " + functionId + " actionId: " + eventId + " data: " + (data == null ? "" : Coder.bytesToHexString(data)));
                }
            };
            keyApi.registerEventCallback(keyId, callback);
            functionCallbacks.put(keyId, callback);
        }

        // CopyOnWriteArrayList lets the callbacks iterate while listeners are added or removed.
        // Adding the same listener twice leaves a single entry.
        List<KeyStateManager.OperationListener> operationListeners = listeners.get(keyId);
        if (operationListeners == null) {
            operationListeners = new CopyOnWriteArrayList<>();
        }

        if (operationListeners.contains(operationListener)) {
            return;
        }

        operationListeners.add(operationListener);
        listeners.put(keyId, operationListeners);
    }

    @Override
    public void removeListener(String keyId, KeyStateManager.OperationListener listener) {
        List<KeyStateManager.OperationListener> operationListeners = listeners.get(keyId);
        if (!CollectionUtils.isListEmpty(operationListeners)) {
            operationListeners.remove(listener);
        }

        // The teardown also runs when the key never had listeners. It drops the event callback,
        // the stored RKEs and the toggle, but the connection callback stays in rkeCallbacks until
        // clearRkes.
        if (CollectionUtils.isListEmpty(operationListeners)) {
            listeners.remove(keyId);
            functionCallbacks.remove(keyId);
            keyApi.sendRkeEvent(keyId);
            rkes.remove(keyId);
            toggles.remove(keyId);
        }
    }

    @Override
    public void clearRkes(String keyId) {
        // Dropping the connection callback lets the next addListener register a new one bound to
        // that call's listener.
        rkeCallbacks.remove(keyId);
        keyApi.sendKeyEvent(keyId);
    }

    @Override
    void reportStatuses(String keyId, List<RKE> rkes, KeyStateManager.OperationListener listener) {
        // Only the first call, or a call made when the stored list is empty, stores a copy of
        // rkes. Later lists are not merged into it.
        List<RKE> lastRkes = this.rkes.get(keyId);
        if (CollectionUtils.isListEmpty(lastRkes)) {
            lastRkes = new ArrayList<>(rkes);
            this.rkes.put(keyId, lastRkes);
        }

        Boolean toggle = toggles.getOrDefault(keyId, Boolean.FALSE);
        // Until updateAccessLevels succeeds the toggle stays false, so each call resends the
        // function ids, and these calls do not notify the listener.
        if (Boolean.FALSE.equals(toggle)) {
            int[] functionIds = rkes.stream().mapToInt(RKE::getFunctionIdForInt).toArray();
            keyApi.updateAccessLevels(keyId, functionIds, new ResultCallback<Void>() {
                @Override
                public void onResult(Void result) {
                    toggles.put(keyId, Boolean.TRUE);
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        } else {
            // 把已保存的状态回报给新的监听
            for (RKE rke1 : rkes) {
                for (RKE rke : lastRkes) {
                    if (!TextUtils.equals(rke1.getFunctionId(), rke.getFunctionId())) {
                        continue;
                    }

                    listener.onProgress(keyId, rke1.getFunctionIdForInt(), rke.getStatusId());
                    break;
                }
            }
        }
    }

    @Override
    public void executeAction(String evreZaId, int functionId, int actionId) {
        // Both outcomes of this call are ignored, so executeAction reports nothing to its caller.
        keyApi.setKeyAttribute(evreZaId, functionId, actionId,
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(Void result) {
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                });
    }
}
