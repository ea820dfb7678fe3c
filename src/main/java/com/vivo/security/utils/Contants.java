package com.vivo.security.utils;

/**
 * Holds PRE_AG, which is put before a tag so the SDK's log lines share one prefix.
 */
public class Contants {
    /** prefix of the SDK's log tags */
    public static final String PRE_AG = "JVQ.";
}
