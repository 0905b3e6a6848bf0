package com.miui.tsmclient.common.net.host;

import endpoint.AuthEndpoint;

/**
 * The account-authenticated API host.
 */
public class AuthHost extends AuthEndpoint implements Host {
}
