/*
 * UpdateHelper calls these on the main thread; the error code is the HTTP status, or -1.
 */
package com.app.funsnap.interfacer;

/**
 * 应用升级检查的回调
 */
public interface UpdateListener {
    void noUpdate();

    void onCheckError(int code, String errorMsg);

    void onUserCancel();
}
