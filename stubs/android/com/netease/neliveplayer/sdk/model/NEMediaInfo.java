/*
 * Stand-in for com.netease.neliveplayer.sdk.model.NEMediaInfo of the NetEase live player SDK
 * (not served): what the player tells about the open stream.
 */
package com.netease.neliveplayer.sdk.model;

public class NEMediaInfo {
    /** "MediaCodec" for hardware decoding, "FFmpeg" for software decoding. */
    public String mVideoDecoderMode;
}
