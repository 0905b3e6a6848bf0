package com.miui.tsmclient.common.net.host;

/**
 * The name the com.miui.tsmclient code uses for an endpoint; each Host is one of the endpoints
 * in package endpoint.
 */
public interface Host {
    String getServiceId();

    String getAction();

    String getBaseUrl();
}
