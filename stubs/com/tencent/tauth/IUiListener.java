/*
 * Small stand-in for the Tencent open SDK's share callback (com.tencent.tauth, not served by Maven
 * Central).
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
