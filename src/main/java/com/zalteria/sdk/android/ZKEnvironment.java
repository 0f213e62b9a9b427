package com.zalteria.sdk.android;

/**
 * The server environments the SDK can be pointed at.
 */
public enum ZKEnvironment {
    /**
     * Declaration order fixes each constant's ordinal(), so add new environments at the end.
     */
    Production, QA, Stage, Lab
}
