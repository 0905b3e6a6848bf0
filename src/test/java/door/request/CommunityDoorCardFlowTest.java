package door.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.evreza.response.ApplyRecordResponse;
import app.evreza.response.CommunityListResponse;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.util.AppEnvironment;
import network.RequestManager;
import network.RpcResult;
import response.BaseResponse;
import stubs.backend.BackendServer;
import stubs.se.SecureElement;

/**
 * The community door card (J32) through the app's requests: a search by location picks the
 * recommended community, a keyword search lists only the communities named by it, and an
 * application asks for the phone first, refuses a wrong SMS code and asks for the card once the
 * code sent to the phone is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommunityDoorCardFlowTest {
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().startAndPointApp();
        context = RuntimeEnvironment.getApplication();
        // the terminal the requests read the CPLC from is the app's, made with its context
        AppEnvironment.init(context);
    }

    @After
    public void tearDown() {
        server.stop();
        SecureElement.resetAll();
    }

    private <T> T send(request.BaseRequest2<T> request) throws Exception {
        RpcResult<T> result = RequestManager.getInstance(context).execute(request);
        return result.getData();
    }

    private String nextStep(CommunityInfo community, String businessId) throws Exception {
        FlowControlRequest request = new FlowControlRequest(community, businessId, null);
        ApplyRecordResponse response = send(request);
        assertTrue(request.isSuccess());
        return response.getData().getNextStep();
    }

    @Test
    public void searchByLocationRecommendsOneAndByKeywordListsOnlyMatches() throws Exception {
        CommunityListResponse nearby = send(new CommunityQueryRequest(116.4, 39.9, null));
        List<CommunityInfo> communities = nearby.getCommunities();
        assertEquals(3, communities.size());
        assertEquals(communities.get(0).getCommunityCode(), nearby.getRecommendedCommunity().getCommunityCode());

        CommunityListResponse found = send(new CommunityQueryRequest("滨江", null));
        assertEquals(1, found.getCommunities().size());
        assertEquals("滨江小区", found.getCommunities().get(0).getCommunityName());
        assertNull(found.getRecommendedCommunity());
    }

    @Test
    public void applicationVerifiesThePhoneBeforeTheCard() throws Exception {
        CommunityInfo community = send(new CommunityQueryRequest(116.4, 39.9, null)).getRecommendedCommunity();
        String businessId = "B-1";
        assertEquals("VERIFY_PHONE", nextStep(community, businessId));

        CaptchaSendRequest sendCode = new CaptchaSendRequest(community, "13800000000", businessId, null);
        send(sendCode);
        assertTrue(sendCode.isSuccess());
        String code = server.getState().getSmsCode("13800000000");

        CaptchaValidateRequest wrong = new CaptchaValidateRequest(community, "13800000000", businessId, code + "0", null);
        send(wrong);
        assertFalse(wrong.isSuccess());
        assertEquals("VERIFY_PHONE", nextStep(community, businessId));

        CaptchaValidateRequest right = new CaptchaValidateRequest(community, "13800000000", businessId, code, null);
        BaseResponse ok = send(right);
        assertTrue(right.isSuccess());
        assertEquals(0, ok.getErrorCode());
        assertEquals("READ_CARD", nextStep(community, businessId));
    }
}
