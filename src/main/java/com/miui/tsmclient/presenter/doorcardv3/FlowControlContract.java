/*
 * Defines a presenter and view pair for an application flow. The presenter sends community data,
 * payloads, day values and tag data outward. The view receives an ApplyRecord, an upload outcome,
 * a payload to install, and commands to move to the next screen.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.doorcardv3.ApplyRecord;

public interface FlowControlContract {

    interface Presenter {
        void requestFlowControl(CommunityInfo communityInfo, String payload);

        void tempNotify(CommunityInfo communityInfo, String day);

        void uploadCardData(CommunityInfo communityInfo, MifareTag mifareTag, String cardId);
    }

    interface View {
        void flowControl(ApplyRecord applyRecord);

        void dummyCardCreatedFinish();

        void uploadCardFinish(boolean uploadSuccess);

        void installCard(String payload);

        void stepToVerifyIdentityActivity();

        void stepToVerifyMifareSmsActivity();

        void stepToCommunityVerifyActivity(String key);

        void stepToReadCardActivity();
    }
}
