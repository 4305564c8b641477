/*
 * Keeps a cloud drive entry as the map of saved lines it was loaded from and writes those same
 * lines back. The type comes from the map's SAVE_TYPE entry. The display address and identifier
 * derive from the type and the lines, and account checks always fail.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Saved cloud drive entry (OneDrive, Google Drive, Dropbox, Box, SugarSync). Nothing in this
 * build signs in to a drive, so the entry is kept as its saved lines and gets no protocol.
 */
public class DriveServer extends AbsRemoteServer {

    /**
     * The map given to Builder.build is held without copying, so changes made to it afterwards
     * show in saveToString.
     */
    private HashMap<String, String> mSaveObject;

    protected DriveServer(Builder builder) {
        appContext = builder.appContext;
        mSaveObject = builder.mSaveObject;
        mType = IProtocol.getTypeByTypeString(mSaveObject.get(SAVE_TYPE));
        mProtocol = IProtocol.create(appContext, mType, this);
    }

    @Override
    public String getDisplayAddress() {
        return IProtocol.getTypeStringByType(mType);
    }

    @Override
    public String getDisplayUser() {
        return "";
    }

    @Override
    public boolean verifyAccount() {
        return false;
    }

    @Override
    public AccountInfo getAccountInfos() {
        return null;
    }

    @Override
    public String getServerIdentifier() {
        return saveToString();
    }

    @Override
    public String saveToString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Entries come out in HashMap iteration order, which need not match the order they were
        // read in, and getServerIdentifier returns this same string.
        for (Map.Entry<String, String> entry : mSaveObject.entrySet()) {
            stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append(SEPARATOR);
        }
        return stringBuilder.toString();
    }

    public static class Builder {
        private Context appContext;
        private HashMap<String, String> mSaveObject;

        public Builder(Context context) {
            appContext = context;
        }

        public DriveServer build(HashMap<String, String> saveObject) {
            mSaveObject = saveObject;
            return new DriveServer(this);
        }
    }
}
