/*
 * Fetches bulletins of a given type on an IO thread, keeps the non-null entries, and publishes the
 * content of the first one on the main thread. Each loadBulletin call unsubscribes the previous
 * subscription first, so an older, slower request cannot deliver after a newer one starts.
 * onCleared releases the repository and cuts the subscription.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.model.BulletinModel;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import callback.LoggingObserver;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BulletinViewModel extends AndroidViewModel {
    /**
     * Receives only a content string, never the bulletin objects. An empty result or an error sets
     * nothing, so observers keep whatever value was there before.
     */
    private MutableLiveData<String> bulletinLiveData = new MutableLiveData<>();
    private Subscription bulletinDisposable;
    private BulletinModel bulletinRepository;

    static BulletinModel getBulletinRepository(BulletinViewModel viewModel) {
        return viewModel.bulletinRepository;
    }

    static MutableLiveData getBulletinState(BulletinViewModel viewModel) {
        return viewModel.bulletinLiveData;
    }

    @Override
    protected void onCleared() {
        if (bulletinDisposable != null) {
            bulletinRepository.release();
            bulletinDisposable.unsubscribe();
        }
        super.onCleared();
    }

    public BulletinViewModel(@NonNull Application application) {
        super(application);
        bulletinRepository = new BulletinModel();
    }

    public MutableLiveData<String> getBulletinLiveData() {
        return bulletinLiveData;
    }

    public void loadBulletin(final String bulletinType) {
        Subscription subscription = bulletinDisposable;
        if (subscription != null) {
            subscription.unsubscribe();
        }
        bulletinDisposable = Observable.fromCallable(new Callable<List<BulletinResponseInfo.BulletinInfo>>() {
            @Override
            public List<BulletinResponseInfo.BulletinInfo> call() throws Exception {
                // Runs on Schedulers.io(). A null response becomes an empty list, and so does a
                // response whose bulletin list is null, so the callable never returns null.
                BulletinResponseInfo bulletinResponseInfo = getBulletinRepository(BulletinViewModel.this).fetchBulletinList(bulletinType, null, null);
                if (bulletinResponseInfo == null) {
                    return new ArrayList();
                }
                List<BulletinResponseInfo.BulletinInfo> arrayList = new ArrayList<>();
                if (bulletinResponseInfo.getBulletinList() == null) {
                    return arrayList;
                }
                // Null elements are skipped. For example, a list of [null, b] yields [b], and b's
                // content is what gets published.
                for (BulletinResponseInfo.BulletinInfo bulletinInfo : bulletinResponseInfo.getBulletinList()) {
                    if (!(bulletinInfo == null)) {
                        arrayList.add(bulletinInfo);
                    }
                }
                return arrayList;
            }
        }).subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(new LoggingObserver<List<BulletinResponseInfo.BulletinInfo>>() {
            @Override
            public void onNext(List<BulletinResponseInfo.BulletinInfo> bulletinInfoList) {
                Logger.info("query card list bulletin success");
                // Only the first bulletin is shown; an empty list leaves the LiveData untouched.
                if (!CollectionUtils.isListEmpty(bulletinInfoList)) {
                    getBulletinState(BulletinViewModel.this).setValue(bulletinInfoList.get(0).getContent());
                }
            }
            @Override
            public void onError(Throwable e) {
                // Logs the failure and then defers to LoggingObserver's own onError. No LiveData
                // value is set for errors.
                Logger.info("query card list bulletin fail");
                super.onError(e);
            }
        });
    }
}
