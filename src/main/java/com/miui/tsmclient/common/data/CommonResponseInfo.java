package com.miui.tsmclient.common.data;

import response.BaseResponse;

/**
 * The name the com.miui.tsmclient code uses for the reply envelope (errCode, errDesc).
 */
public class CommonResponseInfo extends BaseResponse {
}
