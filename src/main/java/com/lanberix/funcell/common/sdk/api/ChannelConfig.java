/*
 * Holds five fixed channel settings given at construction and one mutable value, the platform uid.
 * The uid starts empty and is set by PlatformInterface.LoginSuccess after a login; only the uid
 * has accessors.
 */
package com.lanberix.funcell.common.sdk.api;

/**
 * The game's channel settings, and the platform user id once a login has given one.
 */
public class ChannelConfig {
    private final int gameId;
    private final int channelId;
    private final String version;
    private final String platformName;
    private final String publisher;
    private String funcPlatformUid = "";

    public ChannelConfig(int gameId, int channelId, String version, String platformName, String publisher) {
        this.gameId = gameId;
        this.channelId = channelId;
        this.version = version;
        this.platformName = platformName;
        this.publisher = publisher;
    }

    public String getFunc_platform_uid() {
        return funcPlatformUid;
    }

    public void setFunc_platform_uid(String uid) {
        funcPlatformUid = uid;
    }
}
