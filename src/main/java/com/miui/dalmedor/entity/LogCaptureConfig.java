package com.miui.dalmedor.entity;

/**
 * One entry of the LOG_CAPTURE_CONFIG configuration, kept as read from the server.
 */
public class LogCaptureConfig {
}
