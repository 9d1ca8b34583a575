/*
 * Plain stand-in for the channel login and payment SDK's exit callback (see README, "Stand-ins").
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineExitListener {
    void onNoExiterProvide();

    void onSDKExit(boolean isExited);
}
