/*
 * Stand-in for com.netease.neliveplayer.sdk.model.NESDKConfig of the NetEase live player SDK,
 * which no registry serves. The app only builds a default one for NELivePlayer.init.
 */
package com.netease.neliveplayer.sdk.model;

public class NESDKConfig {
}
