/*
 * Reports a folder creation outcome: created, already present, or failed, each with its path.
 */
package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.data.SmartPath;

public interface CreateFolderCallback {
    void onSuccess(SmartPath path);

    void onFolderExists(SmartPath path);

    void onFailed(SmartPath path);
}
