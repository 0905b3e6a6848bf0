package carkey;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A key framework TLV node's value comes out as lower-case hex text (vehicle brand, CA data). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TlvHexTest {
    @Test
    public void nodeValueBecomesHex() {
        TlvUtils.TlvParser parser = new TlvUtils.TlvParser();
        parser.parse(TlvUtils.HexUtils.fromHexString("7F4903A0FF015F2001C3"));
        assertEquals("a0ff01", TlvUtils.HexUtils.toHexString(parser.findNode(new byte[] {0x7F, 0x49})));
        assertEquals("c3", TlvUtils.HexUtils.toHexString(parser.findNode(new byte[] {0x5F, 0x20})));
    }
}
