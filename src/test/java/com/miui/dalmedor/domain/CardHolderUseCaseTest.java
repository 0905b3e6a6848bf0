package com.miui.dalmedor.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.miui.dalmedor.entity.CardHolderCloudCardInfo;
import com.miui.dalmedor.entity.CardHolderDataVO;
import com.miui.dalmedor.util.AppEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import stubs.backend.BackendServer;
import tsm.error.ErrorCodeException;

/** The card holder's use cases load their cards from the backend stand-in through the repositories. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardHolderUseCaseTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        AppEnvironment.init(RuntimeEnvironment.getApplication());
        server = new BackendServer().startAndPointApp();
        server.getState().addIssued("OTHERPHONE", "TRANSIT", "CARD-IN-CLOUD", "ISSUE", "").status = "CLOUD";
        server.getState().addIssued("OTHERPHONE", "DOOR", "DOOR-IN-CLOUD", "ISSUE", "").status = "CLOUD";
        server.getState().addIssued("OTHERPHONE", "TRANSIT", "CARD-ON-OTHER-PHONE", "ISSUE", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theCloudCardHolderGetsEveryCardKeptInTheCloud() throws Exception {
        CardHolderDataVO data = firstValue(new CloudCardHolderUseCase(Dispatchers.getIO()));

        List<String> ids = new ArrayList<>();
        for (CardHolderCloudCardInfo card : data.getCloudCardInfo().getCards()) {
            ids.add(card.getCardId());
        }
        assertEquals(List.of("CARD-IN-CLOUD", "DOOR-IN-CLOUD"), ids);
        assertEquals("DOOR_CARD", data.getCloudCardInfo().getCards().get(1).getCardType());
        assertNull(data.getDeviceCardInfo());
        assertEquals("true", server.getReceived().get(0).param("queryAll"));
    }

    @Test
    public void aRefusedListEndsTheFlowWithTheServersCodeAndMessage() throws Exception {
        server.handle("api/%s/cardHolder/queryCloudCards", call -> BackendServer.Reply.error(2001, "cloud closed"));

        try {
            firstValue(new CloudCardHolderUseCase(Dispatchers.getIO()));
            fail("a refused list must end the flow");
        } catch (ErrorCodeException e) {
            assertEquals(2001, e.getErrorCode());
            assertEquals("cloud closed", e.getMessage());
        }
    }

    // The use case's first value, collected on this thread.
    @SuppressWarnings("unchecked")
    private static CardHolderDataVO firstValue(CardHolderUseCase useCase) throws Exception {
        return (CardHolderDataVO) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            Flow<CardHolderDataVO> flow = (Flow<CardHolderDataVO>) useCase.loadCardHolderData(null, (Continuation) continuation);
            return FlowKt.first(flow, (Continuation) continuation);
        });
    }
}
