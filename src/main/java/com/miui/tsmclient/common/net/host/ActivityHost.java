package com.miui.tsmclient.common.net.host;

import endpoint.ActivityEndpoint;

/**
 * The activity (campaign) service host.
 */
public class ActivityHost extends ActivityEndpoint implements Host {
}
