/*
 * Listener with separate hooks for a search's start, each file found, and its end.
 */
package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

public interface SearchCallback {
    void onSearchBegin();

    void onFindAbsFile(AbsFile file);

    void onSearchEnd();
}
