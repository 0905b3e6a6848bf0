package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.dalmedor.entity.GroupCityInfo;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.net.request.CheckServiceAccessRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import request.GsonRequest;
import request.FileRequest;
import stubs.backend.BackendServer;
import stubs.backend.State;
import tsm.request.AllCityRequest;

/** One round trip per kind of call through RequestManager against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestRoundTripTest {
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = BackendTestSupport.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getReadsTheCityListIntoItsResponseType() throws Exception {
        server.getState().addCity(new State.City("110000", "010", "北京", "beijing", 39.90, 116.40));
        server.getState().addCity(new State.City("310000", "021", "上海", "shanghai", 31.23, 121.47));
        server.getState().addProduct("SPTC", "上海交通卡", "A00000000386980701", "310000", 0, 1000);
        AllCityRequest request = new AllCityRequest();
        GroupCityInfo info = RequestManager.getInstance(context).execute(request).getData();

        assertTrue(request.isSuccess());
        Map<String, List<CityInfo>> groups = info.getGroupCityInfo();
        assertEquals("上海", groups.get("hotCities").get(0).mCityName);
        assertEquals(310000, groups.get("hotCities").get(0).mId);
        assertEquals(2, groups.get("cities").size());
        BackendServer.Call sent = server.getReceived().get(0);
        assertEquals("GET", sent.method);
        assertEquals("/api/geography/getAllCity", sent.path);
    }

    @Test
    public void postSendsFormParamsUnderTheEndpointActionAndCallsBackOnSuccess() {
        String[] outcome = new String[1];
        CheckServiceAccessRequest request = new CheckServiceAccessRequest("TRANSIT", "CARD_ISSUE",
                new ResponseListener<CommonResponseInfo>() {
                    @Override
                    public void onSuccess(CommonResponseInfo result) {
                        outcome[0] = "success " + result.getErrorCode();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg, CommonResponseInfo result) {
                        outcome[0] = "failed " + errorCode;
                    }
                });
        BackendTestSupport.deliver(HttpClient.getInstance(context).enqueue(request));

        assertEquals("success 0", outcome[0]);
        BackendServer.Call sent = server.getReceived().get(0);
        assertEquals("POST", sent.method);
        assertEquals("/api/login/acl/checkServiceAccess", sent.path);
        assertEquals("TRANSIT", sent.param("target"));
        assertEquals("CARD_ISSUE", sent.param("controlScope"));
    }

    @Test
    public void aFileTheAppWasGivenIsDownloadedFromThisMachine() throws Exception {
        server.handle("configs", call -> BackendServer.Reply.text("rf-config:" + call.path));
        File target = File.createTempFile("download", ".tmp");
        FileRequest request = new FileRequest("https://cdn.tsm.example/configs/rf.conf", target, null);

        assertTrue(RequestManager.getInstance(context).newCall(request).isSuccessful());
        assertEquals("rf-config:/configs/rf.conf", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void whatASessionIssuedIsSeenByALaterListRequest() throws Exception {
        TsmSessionRoundTrip.issueKey(server, "ICCOA_V2_CREATE_KEY");

        GsonRequest<JsonObject> list = new GsonRequest<>("POST", "api/%s/carKey/v2/list", JsonObject.class);
        JsonObject reply = RequestManager.getInstance(context).execute(list).getData();

        assertEquals(1, reply.getAsJsonObject("data").getAsJsonArray("iccoaV2CarKeys").size());
        assertEquals(0, reply.getAsJsonObject("data").getAsJsonArray("cccCarKeys").size());
    }
}
