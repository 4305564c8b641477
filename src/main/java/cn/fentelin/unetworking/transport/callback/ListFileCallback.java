/*
 * Receives either the files listed from a folder or a failure.
 */
package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

public interface ListFileCallback {
    void onSuccess(AbsFile[] files);

    void onFailed();
}
