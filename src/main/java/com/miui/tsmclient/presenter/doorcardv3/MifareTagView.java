/*
 * Callbacks for the Mifare tag screen: polling state (started, polling, blocked, reset), progress,
 * a detected or not-issued tag, pulled keys, the issued-check result, door card products, the
 * calculation task, data and result, the collection config, and copy-encrypted-card support.
 * Separate error callbacks cover general failures and errors, product list errors and card update
 * errors.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import com.miui.dalmedor.entity.CheckMifareIssuedResponse;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.doorcardv3.CalTaskData;
import com.miui.dalmedor.entity.doorcardv3.CollectionDataConfig;
import com.miui.tsmclient.model.ServiceResult;

import mvp.BaseView;

public interface MifareTagView extends BaseView {
    void showFailure(int errorCode, String errorMsg);

    void onCardDetected(MifareTag mifareTag);

    void onKeysPulled();

    void onPollStarted();

    void onTagNotIssued(MifareTag mifareTag);

    void showBlockPollState(boolean blocked);

    void showCalTaskData(CalTaskData calTaskData);

    void showCalculationResult(ServiceResult serviceResult);

    void showCalculationTask(String task);

    void showCollectionConfig(CollectionDataConfig collectionDataConfig);

    void showCopyEncryptCardSupport();

    void showDoorCardProducts(DoorCardProducts doorCardProducts);

    void showError(int errorCode, String errorMsg);

    void showIssuedResult(CheckMifareIssuedResponse checkMifareIssuedResponse);

    void showPolling();

    void showProgress();

    void showPollReset();

    void showProductListError(int errorType, int messageResId);

    void showUpdateCardError(String errorMsg);
}
