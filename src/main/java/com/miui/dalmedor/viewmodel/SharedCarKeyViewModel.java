/*
 * Runs three key-sharing flows, each tracked by its own ResultState inside a LiveData: looking up
 * a user for a share, syncing a key list, and sharing a key to the signed-in account. Each flow
 * sets status 0 when it starts and returns early if the status is already 0, which keeps one call
 * per flow in flight. The callback then sets status 1 on success, or 2 with a mapped error
 * message. The same ResultState object is changed and set again rather than replaced, and the
 * reset methods mark it 3. shareAccountKey chains both repositories, resolving the account's id
 * hash before sharing the key.
 */
package com.miui.dalmedor.viewmodel;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.net.response.UserInfoResponse;
import app.transit.AccountInfoLoader;
import callback.LoggingObserver;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.model.KeyShareModel;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;

import account.AccountManagerHelper;

public class SharedCarKeyViewModel extends AndroidViewModel {
    private final AccountInfoLoader carKeyRepository;
    private final KeyShareModel cardRepository;
    /**
     * Each of the three fields backs one flow: shareResult for shareCarKey, keyListResult for
     * syncCardKey, and carKeyResult for shareAccountKey.
     */
    private final MutableLiveData<ResultState<UserInfoResponse.UserInfo>> shareResult = new MutableLiveData<>();
    private final MutableLiveData<ResultState<ServiceResult>> keyListResult = new ControlledLiveData<>();
    private final MutableLiveData<ResultState<ServiceResult>> carKeyResult = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
        // Both repositories are released after the base class has been cleared.
        carKeyRepository.release();
        cardRepository.release();
    }

    public SharedCarKeyViewModel(@NonNull Application application) {
        super(application);
        carKeyRepository = ModelBase.createInstance(application, AccountInfoLoader.class);
        cardRepository = ModelBase.createInstance(application, KeyShareModel.class);
    }

    public MutableLiveData<ResultState<ServiceResult>> getKeyListLiveData() {
        return keyListResult;
    }

    public MutableLiveData<ResultState<ServiceResult>> getCarKeyLiveData() {
        return carKeyResult;
    }

    public MutableLiveData<ResultState<UserInfoResponse.UserInfo>> getShareLiveData() {
        return shareResult;
    }

    public void shareCarKey(String carKeyId, String accountName) {
        ResultState v0 = this.shareResult.getValue();
        if(v0 == null) {
            v0 = new ResultState<>(0);
        } else if(v0.getStatus() == 0) {
            return;
        }
        else {
            v0.setStatus(0);
        }
        // Setting the same object again still notifies observers, because LiveData.setValue
        // dispatches without comparing against the old value.
        this.shareResult.setValue(v0);
        this.carKeyRepository.loadAccountInfo(carKeyId, accountName, new LoggingObserver<ServiceResult>() {
            @Override
            public void onNext(ServiceResult result) {
                // Reads the state set when the request started. It is non-null here because every
                // start path sets a value before loading.
                ResultState state = (ResultState)SharedCarKeyViewModel.getShareResult(SharedCarKeyViewModel.this).getValue();
                if(result.isSuccess()) {
                    state.setStatus(1);
                    // On success, the first element of result.data is taken as the UserInfo and
                    // stored as the payload.
                    state.setData(((UserInfoResponse.UserInfo)result.data[0]));
                    getShareResult(SharedCarKeyViewModel.this).setValue(state);
                    return;
                }
                state.setStatus(2);
                state.setMessage(ErrorMessages.getErrorMessage(getApplication(), result.code, result.message));
                getShareResult(SharedCarKeyViewModel.this).setValue(state);
            }
        });
    }

    public void syncCardKey(final Bundle bundle) {
        ResultState<ServiceResult> value = this.keyListResult.getValue();
        if (value == null) {
            value = new ResultState<>(0);
        } else if (value.getStatus() == 0) {
            // Same guard as shareCarKey: while status is 0 a sync is in flight and this call does
            // nothing.
            return;
        } else {
            value.setStatus(0);
        }
        this.keyListResult.setValue(value);
        this.cardRepository.shareKey(bundle, new LoggingObserver<ServiceResult>() {
            @Override
            public void onNext(ServiceResult serviceResult) {
                // A failed sync stores only the message; on success no payload is attached, only
                // status 1.
                ResultState value = keyListResult.getValue();
                if (serviceResult.isSuccess()) {
                    value.setStatus(1);
                } else {
                    value.setStatus(2);
                    value.setMessage(ErrorMessages.getErrorMessage(getApplication(), serviceResult.code, serviceResult.message));
                }
                keyListResult.setValue(value);
            }
        });
    }

    public void shareAccountKey(final Bundle bundle) {
        ResultState<ServiceResult> value = this.carKeyResult.getValue();
        if (value == null) {
            value = new ResultState<>(0);
        } else if (value.getStatus() == 0) {
            return;
        } else {
            value.setStatus(0);
        }
        this.carKeyResult.setValue(value);
        Context context = getApplication();
        AccountManagerHelper accountManagerHelper = new AccountManagerHelper();
        Account selectAccount = accountManagerHelper.getAccount(context);
        // With no signed-in account the flow fails at once with error code 14 and an empty
        // message, before any network call.
        if (selectAccount == null) {
            ResultState<ServiceResult> resultState = this.carKeyResult.getValue();
            resultState.setStatus(2);
            resultState.setMessage(ErrorMessages.getErrorMessage(context, 14, ""));
            this.carKeyResult.setValue(resultState);
            return;
        }
        // The carKeyId comes from the caller's bundle, and the selected account's name picks whose
        // info is loaded.
        this.carKeyRepository.loadAccountInfo(bundle.getString("carKeyId"), selectAccount.name, new LoggingObserver<ServiceResult>() {
            @Override
            public void onNext(ServiceResult serviceResult) {
                if (serviceResult.isSuccess()) {
                    // The caller's bundle is changed in place: the looked-up account id hash and
                    // sourceType 2 are added before it goes to shareKey.
                    bundle.putString("sharedAccountIdHash", ((UserInfoResponse.UserInfo) serviceResult.data[0]).getAccountIdHash());
                    bundle.putInt("sourceType", 2);
                    SharedCarKeyViewModel.getCardRepository(SharedCarKeyViewModel.this).shareKey(bundle, new LoggingObserver<ServiceResult>() {
                        @Override
                        public void onNext(ServiceResult result) {
                            ResultState value = (ResultState) getCarKeyResult(SharedCarKeyViewModel.this).getValue();
                            if (result.isSuccess()) {
                                // A successful share stores the whole ServiceResult as the
                                // payload, unlike syncCardKey, which stores none.
                                value.setData(result);
                                value.setStatus(1);
                            } else {
                                value.setStatus(2);
                                value.setMessage(ErrorMessages.getErrorMessage(context, result.code, result.message));
                            }
                            getCarKeyResult(SharedCarKeyViewModel.this).setValue(value);
                        }
                    });
                    return;
                }
                // If the account lookup fails, the share step is skipped and the lookup's error is
                // reported instead.
                ResultState value = (ResultState) getCarKeyResult(SharedCarKeyViewModel.this).getValue();
                value.setStatus(2);
                value.setMessage(ErrorMessages.getErrorMessage(context, serviceResult.code, serviceResult.message));
                getCarKeyResult(SharedCarKeyViewModel.this).setValue(value);
            }
        });
    }

    static MutableLiveData getShareResult(SharedCarKeyViewModel sharedCarKeyViewModel) {
        return sharedCarKeyViewModel.shareResult;
    }

    static MutableLiveData getCarKeyResult(SharedCarKeyViewModel sharedCarKeyViewModel) {
        return sharedCarKeyViewModel.carKeyResult;
    }

    static KeyShareModel getCardRepository(SharedCarKeyViewModel sharedCarKeyViewModel) {
        return sharedCarKeyViewModel.cardRepository;
    }

    /**
     * Marking status 3 lets the next share start, since only status 0 blocks a new one. With no
     * state yet, there is nothing to reset.
     */
    public void resetShareState() {
        ResultState<UserInfoResponse.UserInfo> state = shareResult.getValue();
        if(state == null) {
            return;
        }
        state.setStatus(3);
        shareResult.setValue(state);
    }

    public void resetKeyListState() {
        ResultState<ServiceResult> state = keyListResult.getValue();
        if(state == null) {
            return;
        }
        state.setStatus(3);
        keyListResult.setValue(state);
    }

    public void resetCarKeyState() {
        ResultState<ServiceResult> state = carKeyResult.getValue();
        if(state == null) {
            return;
        }
        state.setStatus(3);
        carKeyResult.setValue(state);
    }

    /**
     * Holds a flow's status, payload and message, and is changed in place. The status values used
     * here are 0 while a request runs, 1 for success, 2 for failure with a message, and 3 after a
     * reset method.
     */
    public static class ResultState<T> {
        private T data;
        private int status;
        private String message;

        /**
         * Starts with null data and an empty message.
         */
        public ResultState(int status) {
            this(status, null, "");
        }

        public ResultState(int status, T data, String message) {
            this.data = data;
            this.message = message;
            this.status = status;
        }

        public T getData() {
            return data;
        }

        public String getMessage() {
            return message;
        }

        public int getStatus() {
            return status;
        }

        public boolean isCanceled() {
            return status == 3;
        }

        public boolean isIdle() {
            return status == 0;
        }

        public boolean isSuccess() {
            return status == 1;
        }

        public void setData(T data) {
            this.data = data;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

}
