/*
 * Gathers version data for the client app and its card components and publishes it through
 * LiveData for the check-version screen. loadVersions first records connectivity in connected and
 * stops early when offline. It then zips two background queries: card records from CardService
 * matched against installed packages, and the client's latest version from VersionChecker. The
 * combiner puts the client entry first and marks the result failed if either query failed, then
 * delivers it on the main thread. One subscription is held, cancelled on each reload and when the
 * model is cleared.
 */
package checkversion;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.MarketInfo;
import com.miui.dalmedor.entity.MarketVersionResponse;
import com.miui.dalmedor.entity.MarketVersions;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;

import rx.Subscription;
import callback.LoggingObserver;
import card.api.CardService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import androidx.lifecycle.AndroidViewModel;

public class CheckVersionViewModel extends AndroidViewModel {

    /**
     * Holds the latest combined response; a new observer receives it at once.
     */
    private final MutableLiveData<MarketVersionResponse> versions = new MutableLiveData<>();
    private final MutableLiveData<Boolean> connected = new MutableLiveData<>();
    /**
     * Holds the load in flight; cancelling it before a new load stops an older result from
     * overwriting a newer one.
     */
    private Subscription subscription;

    public CheckVersionViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<MarketVersionResponse> getVersions() {
        return versions;
    }

    public MutableLiveData<Boolean> getConnected() {
        return connected;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancelling here stops callbacks into a cleared model after the screen is gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    public void loadVersions() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // When offline, versions is left untouched, so the list already shown stays on screen.
        boolean isConnected = NetworkUtils.isConnected(getApplication());
        if (!isConnected) {
            connected.setValue(false);
            return;
        }
        // setValue requires the main thread, so loadVersions must be called from it, as the
        // fragment does.
        connected.setValue(true);
        subscription = Observable.zip(Observable.fromCallable(new Callable<MarketVersionResponse>() {
                    @Override
                    public MarketVersionResponse call() {
                        List<MarketVersions> versions = new ArrayList<>();
                        ServiceResult result = new CardService().queryCards(getApplication());
                        // Each entry is built from installed app info first; market info is
                        // attached only when a matching card record exists.
                        MarketVersions nextpiVersions =
                                new MarketVersions(AppUtils.getAppInfo(getApplication(), "com.miui.nextpay"));
                        MarketVersions unionpiVersions = new MarketVersions(AppUtils.getAppInfo(getApplication(), "com.unionpay.tsmservice.mi"));
                        MarketVersions evreZaVersions = new MarketVersions(AppUtils.getAppInfo(getApplication(), "com.xiaomi.evreza"));
                        // Only the first data element is parsed, as a JSON list of records.
                        if (result.isSuccess() && result.data != null && result.data.length > 0) {
                            List<MarketInfo> cardList = MarketInfo.fromJson(result.data[0].toString());
                            // Records are matched by package name in list order. The third package
                            // counts only when its app is installed; unmatched records are
                            // dropped. If a package repeats, the same entry object is added again.
                            for (MarketInfo marketInfo : cardList) {
                                if (TextUtils.equals(marketInfo.getPackageName(), "com.miui.nextpay")) {
                                    nextpiVersions.setMarketInfo(marketInfo);
                                    versions.add(nextpiVersions);
                                } else if (TextUtils.equals(marketInfo.getPackageName(), "com.unionpay.tsmservice.mi")) {
                                    unionpiVersions.setMarketInfo(marketInfo);
                                    versions.add(unionpiVersions);
                                } else if (evreZaVersions.isAppInfoExist() && TextUtils.equals(marketInfo.getPackageName(), "com.xiaomi.evreza")) {
                                    evreZaVersions.setMarketInfo(marketInfo);
                                    versions.add(evreZaVersions);
                                }
                            }
                        }
                        // Success follows the card query alone, even when no records matched.
                        return new MarketVersionResponse(result.isSuccess(), versions);
                    }
                })
                .subscribeOn(Schedulers.newThread()),
           Observable.fromCallable(new Callable<MarketVersionResponse>() {
                    @Override
                    public MarketVersionResponse call() {
                        ServiceResult result = VersionChecker.getInstance().queryVersion(getApplication());
                        ArrayList<MarketVersions> versions = new ArrayList<>();

                        MarketInfo clientMarketInfo = new MarketInfo();
                        // The client's MarketInfo keeps its default version when the query fails.
                        if (result.isSuccess() && result.data.length > 0) {
                            clientMarketInfo.setVersionCode((Integer) result.data[0]);
                        }
                        // This branch always yields exactly one entry, which the combiner reads
                        // with get(0).
                        versions.add(new MarketVersions(clientMarketInfo, AppUtils.getAppInfo(getApplication(), "com.miui.dalmedor")));
                        return new MarketVersionResponse(result.isSuccess(), versions);
                    }
                })
                .subscribeOn(Schedulers.newThread()), new Func2<MarketVersionResponse, MarketVersionResponse, MarketVersionResponse>() {
                    @Override
                    public MarketVersionResponse call(MarketVersionResponse cardVersionRes, MarketVersionResponse clientVersionRes) {
                        List<MarketVersions> cardVersions = cardVersionRes.getMarketVersionsList();
                        ArrayList<MarketVersions> versions = new ArrayList<>(cardVersions);
                        // Order is the client first, then card entries in record order; for
                        // example, card entries [nextpay, unionpay] become [client, nextpay,
                        // unionpay].
                        versions.add(0, clientVersionRes.getMarketVersionsList().get(0));
                        // The combined flag ends up true only when both queries succeeded.
                        if (!clientVersionRes.isSuccess()) {
                            cardVersionRes.setIsSuccess(clientVersionRes.isSuccess());
                        }
                        cardVersionRes.setMarketVersionsList(versions);
                        return cardVersionRes;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<MarketVersionResponse>() {
                    @Override
                    public void onNext(MarketVersionResponse response) {
                        versions.setValue(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("queryClientVersions with exception:", e);
                        // The fallback lists three entries built from app info only, with no
                        // market info, and is flagged false so the fragment still shows a toast.
                        MarketVersions[] list = new MarketVersions[]{
                                new MarketVersions(AppUtils.getAppInfo(CheckVersionViewModel.this.getApplication(), "com.miui.dalmedor")),
                                new MarketVersions(AppUtils.getAppInfo(CheckVersionViewModel.this.getApplication(), "com.miui.nextpay")),
                                new MarketVersions(AppUtils.getAppInfo(CheckVersionViewModel.this.getApplication(), "com.unionpay.tsmservice.mi")),
                        };
                        versions.setValue(new MarketVersionResponse(false, Arrays.asList(list)));
                    }
                });
    }
}
