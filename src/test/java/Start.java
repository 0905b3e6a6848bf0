import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import start.StartHost;
import start.StartRunner;

/**
 * The start command: {@code mvn -q test -Dtest=Start}. Boots the app on a provisioned phone with
 * the backend stand-in, starts the launcher (or -Dactivity=class, -Dintent.action=, -Dintent.data=),
 * prints the texts on the screen and writes target/start.png. -Dcta=agree|refuse answers the
 * consent page when it shows.
 */
@RunWith(StartRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        StartHost host = new StartHost();
        try {
            host.boot();
            host.launch(host.intentFromProperties());
            String cta = System.getProperty("cta");
            if (cta != null && !cta.isEmpty() && host.top() instanceof stubs.device.ConsentDeclareActivity) {
                host.answerConsent("agree".equals(cta));
            }
            host.print(System.out);
            if (host.top() == null) {
                // Refused consent (or a start that only answers its caller) closes the app.
                System.out.println("== the app closed: no screen to draw");
                return;
            }
            File png = host.writePng(new File("target/start.png"));
            System.out.println("== png: " + png.getAbsolutePath());
        } finally {
            host.stop();
        }
    }
}
