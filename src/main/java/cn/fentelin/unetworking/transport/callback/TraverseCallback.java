/*
 * Listener with separate hooks for a traversal's start, each visited file, and its end.
 */
package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

public interface TraverseCallback {
    void onTraverseBegin();

    void onTraversedAbsFile(AbsFile file);

    void onTraverseEnd();
}
