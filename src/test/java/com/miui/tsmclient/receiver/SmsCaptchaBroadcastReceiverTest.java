package com.miui.tsmclient.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The verification code the SMS page fills in by itself when binding a bank card. */
public class SmsCaptchaBroadcastReceiverTest {

    @Test
    public void takesTheCodeOutOfTheBanksMessage() {
        assertEquals("482916", SmsCaptchaBroadcastReceiver.findCode("【银联】验证码482916，5分钟内有效，请勿泄露。"));
        assertEquals("0731", SmsCaptchaBroadcastReceiver.findCode("Your code is 0731."));
    }

    @Test
    public void longerNumbersAreNoCode() {
        // A phone or card number is not taken for the code; the code after it is.
        assertEquals("551204", SmsCaptchaBroadcastReceiver.findCode("尾号13800138000的用户，验证码551204"));
        assertNull(SmsCaptchaBroadcastReceiver.findCode("卡号6222020200112233445已绑定"));
    }

    @Test
    public void noCodeInTheMessage() {
        assertNull(SmsCaptchaBroadcastReceiver.findCode("您的银行卡已绑定成功"));
        assertNull(SmsCaptchaBroadcastReceiver.findCode("金额 12 元"));
        assertNull(SmsCaptchaBroadcastReceiver.findCode(null));
    }
}
