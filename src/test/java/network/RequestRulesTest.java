package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import com.miui.dalmedor.model.CardInfoModel;
import com.miui.dalmedor.model.ModelBase;

import endpoint.RemoteEndpoint;
import request.GsonRequest;
import response.BaseResponse;
import stubs.backend.BackendServer;
import tsm.request.UploadCardLocationRequest;

/** How RequestManager reports each outcome to its callers, and when it sends again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestRulesTest {
    private BackendServer server;
    private Context context;
    private final String[] outcome = new String[1];

    private final ResultCallback<BaseResponse> record = new ResultCallback<BaseResponse>() {
        @Override
        public void onSuccess(BaseResponse result) {
            outcome[0] = "success";
        }

        @Override
        public void onFailed(int errorCode, String errorMsg, BaseResponse result) {
            outcome[0] = errorCode + (result == null ? " no reply" : " reply " + result.getErrorDesc());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = BackendTestSupport.start();
        context = RuntimeEnvironment.getApplication();
        server.handle("api/%s/test/garbage", call -> BackendServer.Reply.text("<html>not json</html>"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private GsonRequest<BaseResponse> request(String path) {
        return new GsonRequest<>("GET", path, BaseResponse.class, record);
    }

    @Test
    public void aServerErrorCodeGoesToOnFailedWithItsDescriptionAndReply() {
        UploadCardLocationRequest request = new UploadCardLocationRequest(null, null, 116.4, 39.9, record);
        RpcResult<BaseResponse> result = RequestManager.getInstance(context).enqueue(request);
        BackendTestSupport.deliver(result);

        assertEquals("3 reply cityCode is required", outcome[0]);
        assertEquals(3, result.getErrorCode());
        assertFalse(request.isSuccess());
    }

    @Test
    public void anHttpErrorIsReportedWithItsStatusAndThrownWhenTheReplyIsAskedFor() throws Exception {
        RpcResult<BaseResponse> result = RequestManager.getInstance(context).execute(request("api/%s/no/such/call"));
        assertEquals(404, result.getErrorCode());
        try {
            result.getData();
            fail("expected RequestException");
        } catch (RequestException e) {
            assertEquals(404, e.getStatusCode());
        }
        BackendTestSupport.deliver(RequestManager.getInstance(context).enqueue(request("api/%s/no/such/call")));
        assertEquals("404 no reply", outcome[0]);
    }

    @Test
    public void anUnreadableReplyIsCode16WithoutData() throws Exception {
        RpcResult<BaseResponse> result = RequestManager.getInstance(context).execute(request("api/%s/test/garbage"));

        assertFalse(result.isSuccess());
        assertNull(result.get());
        assertEquals(RpcResult.ERROR_INVALID_RESPONSE, result.getErrorCode());
    }

    @Test
    public void aNetworkFailureIsRetriedAsOftenAsTheRequestSaysThenReportedAsCode2() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        server.handle("api/%s/test/slow", call -> {
            if (calls.incrementAndGet() == 1) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            return BackendServer.Reply.data(new JsonObject());
        });
        GsonRequest<BaseResponse> retried = request("api/%s/test/slow");
        retried.setReadTimeout(300);
        retried.setRetryCount(1);
        assertTrue(RequestManager.getInstance(context).execute(retried).isSuccess());
        assertEquals(2, calls.get());

        calls.set(0);
        GsonRequest<BaseResponse> once = request("api/%s/test/slow");
        once.setReadTimeout(300);
        try {
            RequestManager.getInstance(context).execute(once);
            fail("expected a timeout");
        } catch (RequestException e) {
            fail("a timeout is not an HTTP error");
        } catch (IOException expected) {
            assertEquals(RpcResult.ERROR_NETWORK, once.getResponse().getErrorCode());
        }
    }

    @Test
    public void aCanceledRequestDoesNotCallBack() {
        GsonRequest<BaseResponse> request = request("api/%s/acl/checkServiceAccess");
        RpcResult<BaseResponse> pending = RequestManager.getInstance(context).enqueue(request);
        RequestManager.getInstance(context).cancel(request);
        BackendTestSupport.deliver(pending);

        assertNull(outcome[0]);
    }

    @Test
    public void aCanceledRequestSentAgainGoesOut() throws Exception {
        CardInfoModel model = ModelBase.createInstance(context, CardInfoModel.class);
        model.fetchCardInfo();
        model.fetchCardInfo();

        long sent = server.getReceived().stream().filter(c -> c.path.endsWith("user/closeAccount/close")).count();
        assertEquals(2, sent);
    }

    @Test
    public void theBackendSettingPointsEveryEndpointAtThisMachine() {
        assertEquals(server.getBaseUrl(), new RemoteEndpoint().getBaseUrl());
        server.stop();
        assertEquals("https://r.tsm.example/", new RemoteEndpoint().getBaseUrl());
    }
}
