package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

public interface FileExistsCallback {
    /**
     * @param errorOccurs true when the folder could not be listed
     * @param file the match, or null
     */
    void onResult(boolean errorOccurs, AbsFile file);
}
