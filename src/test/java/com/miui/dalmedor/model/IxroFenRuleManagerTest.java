package com.miui.dalmedor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.miui.dalmedor.entity.NonTransactionIxroFen;
import com.miui.dalmedor.util.AppEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

/** The HCI event rules: loaded from the server's client configuration, kept on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IxroFenRuleManagerTest {
    private static final String CCC_AID = "A000000809434343444B417631";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        AppEnvironment.init(RuntimeEnvironment.getApplication());
        server = new BackendServer().startAndPointApp();
        JsonObject event = new JsonObject();
        event.addProperty("data", "7F.*");
        event.addProperty("type", "CAR_KEY_UNLOCK");
        event.addProperty("isSuccess", true);
        JsonObject rule = new JsonObject();
        rule.addProperty("aid", "A000000809434343444B41.*");
        rule.add("events", new JsonArray());
        rule.getAsJsonArray("events").add(event);
        JsonObject item = new JsonObject();
        item.addProperty("cardName", "ALL");
        item.addProperty("content", rule.toString());
        server.handle("api/%s/clientConfig/queryGroupConfig", call -> {
            JsonObject data = new JsonObject();
            JsonArray items = new JsonArray();
            if (IxroFenRuleManager.CONFIG_GROUP.equals(call.param("groupId"))) {
                items.add(item);
            }
            data.add(IxroFenRuleManager.CONFIG_GROUP, items);
            return BackendServer.Reply.data(data);
        });
        IxroFenRuleManager.getInstance().reset();
    }

    @After
    public void tearDown() {
        IxroFenRuleManager.getInstance().reset();
        server.stop();
    }

    @Test
    public void anEventIsMatchedByTheRuleOfItsAppletAndData() {
        NonTransactionIxroFen rule = IxroFenRuleManager.getInstance().findEvent(CCC_AID, "7F0102");

        assertNotNull(rule);
        assertEquals("CAR_KEY_UNLOCK", rule.getEvent("7F0102").getType());
        assertNull(IxroFenRuleManager.getInstance().findEvent(CCC_AID, "0102"));
        assertNull(IxroFenRuleManager.getInstance().findEvent("A0000003330101", "7F0102"));
    }

    @Test
    public void loadedRulesAreKeptUntilReset() {
        assertNotNull(IxroFenRuleManager.getInstance().getRule(CCC_AID));
        int requests = server.getReceived().size();
        server.stop();

        assertNotNull(IxroFenRuleManager.getInstance().findEvent(CCC_AID, "7F00"));
        assertEquals(requests, server.getReceived().size());

        IxroFenRuleManager.getInstance().reset();
        assertNull(IxroFenRuleManager.getInstance().getRule(CCC_AID));
    }
}
