package com.miui.tsmclient.common.net.host;

import endpoint.HttpRequestParams;

/**
 * The host of the server's web pages.
 */
public class AssetsHost extends HttpRequestParams implements Host {
}
