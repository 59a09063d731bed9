// Stand-in for GSYVideoPlayer's VideoAllCallBack (not served): the player's playback events.
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
    void onPrepared(String url);

    void onAutoComplete(String url);
}
