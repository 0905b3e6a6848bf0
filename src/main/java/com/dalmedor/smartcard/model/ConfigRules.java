package com.dalmedor.smartcard.model;

/**
 * The card-reading configuration the server serves (read by GetConfigRulesRequest as JSON). No
 * caller reads a member of it yet.
 */
public class ConfigRules {
}
