package com.miui.dalmedor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.miui.dalmedor.entity.TradingRecordEvent;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Server-driven tasks reach the phone as push messages: the receiver hands a message that names a
 * service on to that service (the push task executor), with the message's extras.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MiPushMessage message(String... extras) {
        MiPushMessage message = new MiPushMessage();
        for (int i = 0; i + 1 < extras.length; i += 2) {
            message.getExtra().put(extras[i], extras[i + 1]);
        }
        return message;
    }

    @Test
    public void aPushedServiceTaskStartsThatServiceWithTheMessage() {
        new NPPushMessageReceiver().onReceivePassThroughMessage(app, message(
                "intent_uri", "intent:#Intent;action=com.miui.tsmclient.action.PUSH_TASK;package=com.miui.dalmedor;S.taskId=T-7;end",
                "intent_type", "service",
                "taskId", "T-7"));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.miui.tsmclient.action.PUSH_TASK", started.getAction());
        assertEquals("com.miui.dalmedor", started.getPackage());
        assertEquals("T-7", started.getStringExtra("taskId"));
        assertTrue(started.getStringExtra("pushMessage").contains("\"taskId\":\"T-7\""));
    }

    @Test
    public void aMessageWithoutAnIntentStartsNothing() {
        new NPPushMessageReceiver().onReceivePassThroughMessage(app, message("taskId", "T-8"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aPushedTransactionIsHandedToThePushTaskServiceAsATradingRecord() {
        new NPPushMessageReceiver().onNotificationMessageArrived(app, message(
                "pushType", "transaction", "amount", "300", "cardName", "SZT"));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.miui.dalmedor.action.PUSH_TRANSACTION", started.getAction());
        TradingRecordEvent record = TradingRecordEvent.fromJson(started.getStringExtra("pushTradingRecord"));
        assertEquals("300", record.getExtra().get("amount"));
        assertEquals("SZT", record.getExtra().get("cardName"));
    }
}
