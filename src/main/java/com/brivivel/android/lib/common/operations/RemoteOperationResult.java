package com.brivivel.android.lib.common.operations;

import java.util.ArrayList;

public class RemoteOperationResult {

    public enum ResultCode { OK, UNAUTHORIZED, FORBIDDEN, CONFLICT, ERROR }

    private final ResultCode mCode;
    private ArrayList<Object> mData;

    public RemoteOperationResult(boolean success, int httpCode) {
        mCode = success ? ResultCode.OK : httpCode == 401 ? ResultCode.UNAUTHORIZED
                : httpCode == 403 ? ResultCode.FORBIDDEN : httpCode == 409 ? ResultCode.CONFLICT : ResultCode.ERROR;
    }

    /** A request that failed before any reply (no connection, timeout, bad reply). */
    public RemoteOperationResult(Exception e) {
        mCode = ResultCode.ERROR;
    }

    public boolean isSuccess() {
        return mCode == ResultCode.OK;
    }

    public ResultCode getCode() {
        return mCode;
    }

    /** The files a folder read found, the folder itself first; null for other operations. */
    public ArrayList<Object> getData() {
        return mData;
    }

    public void setData(ArrayList<Object> data) {
        mData = data;
    }

    public boolean isAccountError() {
        return mCode == ResultCode.UNAUTHORIZED;
    }
}
