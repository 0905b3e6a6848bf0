package start;

import android.content.Intent;
import android.os.Bundle;

import com.miui.tsmclientsdk.MiTsmCallback;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The phone the app runs on: a bind to the app's own service gets its binder and the service
 * takes the app as its signed caller; NFC is on and card emulation routed to the embedded secure
 * element.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhoneTest {
    private StartHost host;

    @Before
    public void boot() throws Exception {
        host = new StartHost();
        host.boot();
    }

    @After
    public void stop() {
        host.stop();
    }

    private Intent screen(String activity) {
        return new Intent().setClassName(RuntimeEnvironment.getApplication(), activity);
    }

    @Test
    public void bankCardIntroGetsTheTsmServiceAnswerAndOpensCardBinding() {
        host.launch(screen("com.miui.dalmedor.ui.introduction.BankCardIntroActivity"));
        // The intro checks the bank service and the user's cards on a worker before it opens the binding.
        host.await(() -> "BindBankCardActivity".equals(host.screen()));
        assertEquals("com.miui.dalmedor.ui.bankcard.BindBankCardActivity", host.top().getClass().getName());
    }

    @Test
    public void walletProblemsGuideFindsNothingToFixAndAnswersItsCaller() {
        List<String> answers = new ArrayList<>();
        MiTsmResponseParcelable response = new MiTsmResponseParcelable(new MiTsmCallback.Callback() {
            @Override
            public void onResult(Bundle result) {
                answers.add("ready");
            }

            @Override
            public void onFailed(int code, String msg) {
                answers.add("failed " + code);
            }
        });
        host.launch(screen("com.miui.dalmedor.ui.dcep.DCEPProblemsGuideActivity").putExtra("key_response", response));
        assertEquals(List.of("ready"), answers);
        assertNull("the guide closes", host.top());
    }
}
