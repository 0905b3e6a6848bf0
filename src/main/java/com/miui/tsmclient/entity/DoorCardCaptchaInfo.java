package com.miui.tsmclient.entity;

import com.miui.tsmclient.common.data.CommonResponseInfo;

/**
 * The answer to a request for a door card's SMS captcha.
 */
public class DoorCardCaptchaInfo extends CommonResponseInfo {
}
