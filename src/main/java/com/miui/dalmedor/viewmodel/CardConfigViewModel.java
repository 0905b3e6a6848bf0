/*
 * Holds the state for a card configuration screen: it loads the list of uncompleted cards on a
 * background thread, checks and applies a city RF configuration through a lazily created
 * CityConfigManager, and loads the province list. Each result goes out on its own LiveData, and
 * the static accessors let the anonymous callbacks reach those private fields. chooseCity stores
 * the city in selectedCity, which upgradeRfConfig later passes to setCityConfigByCity, so a
 * successful chooseCity has to come first. loadCardsAsync and refreshCards share one subscription,
 * so starting either cancels a load still pending from the other. onCleared cancels that
 * subscription and releases the repository and the manager.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.model.CardListModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.BundleCallback;
import com.miui.dalmedor.util.CityConfigManager;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.PreferenceUtils;

import network.ResultCallback;

import rx.Subscription;

import callback.LoggingObserver;

import java.util.List;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CardConfigViewModel extends AndroidViewModel {
    /**
     * Shared by loadCardsAsync and refreshCards; it holds whichever background load was started
     * last.
     */
    private Subscription subscription;
    /**
     * Null until chooseCity's success callback sets it; upgradeRfConfig reads it.
     */
    private ProvinceEntity.CityEntity selectedCity;

    /**
     * Result of a city check: the error code and message from ServiceResult, plus a mode value and
     * a city name.
     */
    public static class ConfigState extends ServiceResult {
        private final String city;
        private final int mode;

        /**
         * Failure form: mode is fixed at 4 and city is empty, so mode 4 on its own does not
         * separate a failure from a success with mode 4; the error code does.
         */
        ConfigState(int errorCode, String errorMsg) {
            super(errorCode, errorMsg);
            this.mode = 4;
            this.city = "";
        }

        /**
         * Success form with an empty message; chooseCity's onSuccess picks a mode from 1 to 4.
         */
        ConfigState(int errorCode, int mode, String city) {
            super(errorCode, "");
            this.mode = mode;
            this.city = city;
        }

        public String getCity() {
            return city;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * Province query result; on failure it carries whatever list onFailed received.
     */
    public static class ProvinceListResult extends ServiceResult {
        private final List<ProvinceEntity> provinces;

        ProvinceListResult(int errorCode, String errorMsg, List<ProvinceEntity> provinces) {
            super(errorCode, errorMsg);
            this.provinces = provinces;
        }

        public List<ProvinceEntity> getProvinces() {
            return provinces;
        }
    }


    /**
     * The static accessors return raw MutableLiveData, so the setValue calls made through them are
     * unchecked.
     */
    static MutableLiveData getConfigStateLive(CardConfigViewModel cardConfigViewModel) {
        return cardConfigViewModel.configStateLive;
    }

    static MutableLiveData getCardsLive(CardConfigViewModel cardConfigViewModel) {
        return cardConfigViewModel.cards;
    }

    static MutableLiveData getProvinceListLive(CardConfigViewModel cardConfigViewModel) {
        return cardConfigViewModel.provinceListLive;
    }

    static MutableLiveData getRefreshedCardsLive(CardConfigViewModel cardConfigViewModel) {
        return cardConfigViewModel.refreshedCards;
    }

    static MutableLiveData getOperationResultLive(CardConfigViewModel cardConfigViewModel) {
        return cardConfigViewModel.operationResultLive;
    }

    static void setSelectedCity(CardConfigViewModel cardConfigViewModel, ProvinceEntity.CityEntity cityEntity) {
        cardConfigViewModel.selectedCity = cityEntity;
    }
    /**
     * Created lazily by chooseCity or loadProvinces; upgradeRfConfig uses it but never creates it.
     */
    private CityConfigManager cityConfigManager;
    private final MutableLiveData<List<CardInfo>> cards = new ControlledLiveData<List<CardInfo>>();
    private final MutableLiveData<List<CardInfo>> refreshedCards = new ControlledLiveData<List<CardInfo>>();
    private final MutableLiveData<ServiceResult> operationResultLive = new ControlledLiveData<ServiceResult>();
    private final MutableLiveData<ConfigState> configStateLive = new ControlledLiveData<ConfigState>();
    private final MutableLiveData<ProvinceListResult> provinceListLive = new ControlledLiveData<ProvinceListResult>();
    /**
     * Runs on the worker thread started by loadCardsAsync, so the callback is invoked there and
     * not on the main thread. The count it gets is 0 for a null or empty list and the list size
     * otherwise.
     */
    private List<CardInfo> loadCards(BundleCallback miPayListCallback) throws Exception {
        List<CardInfo> list = this.repository.getUncompletedCards(true);
        if (miPayListCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("card_detail_adapter_card_count", CollectionUtils.isListEmpty(list) ? 0 : list.size());
            miPayListCallback.accept(bundle);
        }
        return list;
    }

    /**
     * Same query as loadCards but with no callback; refreshCards publishes its result on
     * refreshedCards instead of cards.
     */
    private List<CardInfo> queryCards() throws Exception {
        return this.repository.getUncompletedCards(true);
    }

    public CardConfigViewModel(@NonNull Application application) {
        super(application);
        // The repository is created here and released in onCleared.
        this.repository = CardListModel.create(application);
    }

    /**
     * At most one check runs per view model: once configStateLive holds any value, later calls
     * return at once. A check starts only when the source is "from_mipay_main_page" or the stored
     * flag "key_add_rf_config_again" is set. The flag is removed before the check, so it triggers
     * a single check.
     */
    public void chooseCity(String s) {
        ConfigState configState = this.configStateLive.getValue();
        if (configState != null) {
            return;
        }
        if (TextUtils.equals(s, "from_mipay_main_page") || PreferenceUtils.getBoolean(getApplication(), "key_add_rf_config_again", false)) {
            PreferenceUtils.remove(getApplication(), "key_add_rf_config_again");
            if (this.cityConfigManager == null) {
                this.cityConfigManager = new CityConfigManager(getApplication());
            }

            this.cityConfigManager.checkCityRfConfig(new CityConfigManager.CityCheckCallback() {
                @Override
                public void onFail(int n, String string2) {
                    getConfigStateLive(CardConfigViewModel.this).setValue(new CardConfigViewModel.ConfigState(n, string2));
                }

                @Override
                public void onSuccess(String string2, ProvinceEntity.CityEntity cityEntity, boolean bl) {
                    // Stored before the mode is chosen, so upgradeRfConfig can use this city
                    // whatever mode follows.
                    setSelectedCity(CardConfigViewModel.this, cityEntity);
                    // The mode comes from the flag and the returned string. A false flag gives 4.
                    // A true flag gives 1 for an empty string, 3 when the string equals the city's
                    // name, and 2 otherwise. For example, string "A", city "B" and a true flag
                    // give mode 2.
                    if (bl) {
                        if (TextUtils.isEmpty(string2)) {
                            getConfigStateLive(CardConfigViewModel.this).setValue(new CardConfigViewModel.ConfigState(0, 1, cityEntity.getCity()));
                        } else if (string2.equals(cityEntity.getCity())) {
                            getConfigStateLive(CardConfigViewModel.this).setValue(new CardConfigViewModel.ConfigState(0, 3, cityEntity.getCity()));
                        } else {
                            getConfigStateLive(CardConfigViewModel.this).setValue(new CardConfigViewModel.ConfigState(0, 2, cityEntity.getCity()));
                        }
                    } else {
                        getConfigStateLive(CardConfigViewModel.this).setValue(new CardConfigViewModel.ConfigState(0, 4, cityEntity.getCity()));
                    }
                }
            });
        }
    }

    public MutableLiveData<ConfigState> getConfigState() {
        return this.configStateLive;
    }

    public MutableLiveData<ProvinceListResult> getProvinceList() {
        return this.provinceListLive;
    }

    public MutableLiveData<List<CardInfo>> getCards() {
        return this.cards;
    }

    public MutableLiveData<List<CardInfo>> getRefreshedCards() {
        return this.refreshedCards;
    }

    public MutableLiveData<ServiceResult> getOperationResult() {
        return this.operationResultLive;
    }

    /**
     * Any earlier load, from here or from refreshCards, is unsubscribed first so its list cannot
     * arrive after this one. Work runs on a new thread, and observeOn moves onNext to the main
     * thread, where setValue may be called.
     */
    public void loadCardsAsync(final BundleCallback miPayListCallback) {
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
        this.subscription = Observable.fromCallable(() -> loadCards(miPayListCallback)).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<List<CardInfo>>() {
            @Override
            public void onNext(List<CardInfo> cardInfoList) {
                getCardsLive(CardConfigViewModel.this).setValue(cardInfoList);
            }
        });
    }

    @Override
    protected void onCleared() {
        // Cancels the pending load before releasing the repository it reads from.
        super.onCleared();
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
        this.repository.release();
        if (this.cityConfigManager != null) {
            this.cityConfigManager.release();
        }
    }

    /**
     * Every call sends a new query. A failure keeps the code, message and list given to onFailed,
     * and a success uses code 0 with an empty message.
     */
    public void loadProvinces() {
        if (this.cityConfigManager == null) {
            this.cityConfigManager = new CityConfigManager(getApplication());
        }
        this.cityConfigManager.queryAllProvinces(new ResultCallback<List<ProvinceEntity>>() {
            public void onFailed(int n, String string2, List<ProvinceEntity> list) {
                CardConfigViewModel.getProvinceListLive(CardConfigViewModel.this).setValue(new CardConfigViewModel.ProvinceListResult(n, string2, list));
            }

            public void onSuccess(List<ProvinceEntity> list) {
                CardConfigViewModel.getProvinceListLive(CardConfigViewModel.this).setValue(new CardConfigViewModel.ProvinceListResult(0, "", list));
            }
        });
    }

    /**
     * Cancels any pending load the same way loadCardsAsync does and posts the list on
     * refreshedCards.
     */
    public void refreshCards() {
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
        this.subscription = Observable.fromCallable(() -> queryCards()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<List<CardInfo>>() {
            @Override
            public void onNext(List<CardInfo> cardInfoList) {
                getRefreshedCardsLive(CardConfigViewModel.this).setValue(cardInfoList);
            }
        });
    }

    /**
     * n is a mode as chosen in chooseCity. This needs cityConfigManager already created and
     * selectedCity set. On failure the error code is kept, modes 2 and 3 replace errorMsg with a
     * fixed string, and other modes keep errorMsg. On success the code is 0, modes 1 to 3 each
     * pick a string, and any other mode gives an empty message.
     */
    public void upgradeRfConfig(final int n) {
        this.cityConfigManager.setCityConfigByCity(this.selectedCity, new CityConfigManager.NfcCallback() {
            @Override
            public void onFail(int code, String errorMsg) {
                String text = errorMsg;
                if (n == 2) {
                    text = getApplication().getString(R.string.card_detail_switch_card_rf_config_tip_city_upgrade_fail);
                } else if (n == 3) {
                    text = getApplication().getString(R.string.card_detail_switch_card_rf_config_tip_upgrade_fail);
                }
                CardConfigViewModel.getOperationResultLive(CardConfigViewModel.this).setValue(new ServiceResult(code, text));
            }

            @Override
            public void onSuccess() {
                String text = "";
                if (n == 1) {
                    text = getApplication().getString(R.string.nextpay_choose_city_auto_choose);
                } else if (n == 2) {
                    text = getApplication().getString(R.string.card_detail_switch_card_rf_config_tip_city_upgrade_success);
                } else if (n == 3) {
                    text = getApplication().getString(R.string.card_detail_switch_card_rf_config_tip_upgrade_success);
                }
                CardConfigViewModel.getOperationResultLive(CardConfigViewModel.this).setValue(new ServiceResult(0, text));
            }
        });
    }

    /**
     * Assigned in the constructor, so onCleared can release it without a null check.
     */
    protected CardListModel repository;
}
