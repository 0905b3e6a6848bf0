/*
 * View callbacks for the outcomes of the community temporary notify, the card data upload and the
 * apply record.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import com.miui.dalmedor.entity.doorcardv3.ApplyRecord;

public interface ApplyResultView {
    void onTempNotifyResult();

    void onUploadResult(boolean success);

    void showApplyRecord(ApplyRecord applyRecord);
}
