package com.miui.dalmedor.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.tsmclient.model.ServiceResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/** A view model loads its data from the backend stand-in and publishes the outcome. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewModelPublishTest {
    private BackendServer server;
    private BusIntroBannerViewModel viewModel;
    private final List<GroupConfigInfo> banners = new ArrayList<>();
    private final List<ServiceResult> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().startAndPointApp();
        viewModel = new BusIntroBannerViewModel(RuntimeEnvironment.getApplication());
        viewModel.getBannerData().observeForever(banners::add);
        viewModel.getResultData().observeForever(errors::add);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main-thread callbacks until the view model has published something. */
    private void awaitPublished() throws InterruptedException {
        for (int i = 0; i < 200 && banners.isEmpty() && errors.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theBannerGroupTheServerSentIsPublished() throws Exception {
        viewModel.queryBanner();
        awaitPublished();

        assertEquals(1, banners.size());
        assertTrue(banners.get(0).isSuccess());
        assertTrue(errors.isEmpty());
        assertEquals("PAGER_BUS_INTRO_BANNER_LIST", server.getReceived().get(0).param("groupId"));
    }

    @Test
    public void aFailedLoadIsPublishedAsAnErrorWithTheServersCode() throws Exception {
        server.handle("api/%s/clientConfig/queryGroupConfig",
                call -> BackendServer.Reply.error(1004, "group closed"));

        viewModel.queryBanner();
        awaitPublished();

        assertTrue(banners.isEmpty());
        assertEquals(1004, errors.get(0).code);
        assertEquals("group closed", errors.get(0).message);
    }

    @Test
    public void withoutTheServerTheErrorIsANetworkFailureWithNoReply() throws Exception {
        server.stop();

        viewModel.queryBanner();
        awaitPublished();

        assertEquals(2, errors.get(0).code);
        assertNull(errors.get(0).data[0]);
    }
}
