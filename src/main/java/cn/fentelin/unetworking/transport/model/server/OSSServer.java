/*
 * Describes one object storage bucket by key id, secret, bucket name and region, set through
 * Builder either field by field or from a map of saved lines. saveToString writes the fields as
 * key=value lines, and Builder.build(HashMap) reads the same keys back, so the SAVE_ constants tie
 * the two together. The protocol object is created at the end of the constructor, once all fields
 * are set.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

import java.io.IOException;
import java.util.HashMap;

/**
 * Object storage server (Aliyun OSS and the other OSS codes): one bucket of one account, reached
 * through the region's endpoint. Objects are files, "folder/" prefixes are folders.
 */
public class OSSServer extends AbsRemoteServer {

    /**
     * Keys of the saved lines; renaming one makes lines saved earlier load with that field null.
     */
    private static final String SAVE_ACCESS_KEY_ID = "ACCESS_KEY_ID";
    private static final String SAVE_ACCESS_KEY_SECRET = "ACCESS_KEY_SECRET";
    private static final String SAVE_BUCKET_NAME = "BUCKET_NAME";
    private static final String SAVE_REGION = "REGION";

    private String mAccessKeyId;
    private String mAccessKeySecret;
    private String mBucketName;
    private String mRegion;

    protected OSSServer(Builder builder) {
        appContext = builder.appContext;
        mType = builder.mType;
        mAccessKeyId = builder.mAccessKeyId;
        mAccessKeySecret = builder.mAccessKeySecret;
        mBucketName = builder.mBucketName;
        mRegion = builder.mRegion;
        // This comes last so the server handed to IProtocol.create already has every field
        // assigned.
        mProtocol = IProtocol.create(appContext, mType, this);
    }

    public String getAccessKeyId() {
        return mAccessKeyId;
    }

    public String getAccessKeySecret() {
        return mAccessKeySecret;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getRegion() {
        return mRegion;
    }

    @Override
    public String getDisplayAddress() {
        // For bucket "photos" and region "r1" this gives "photos.r1"; an unset field prints as
        // "null".
        return mBucketName + "." + mRegion;
    }

    @Override
    public String getDisplayUser() {
        return mAccessKeyId;
    }

    @Override
    public boolean verifyAccount() throws IOException {
        // True only when login() returns exactly 1.
        return login() == 1;
    }

    @Override
    public AccountInfo getAccountInfos() {
        // Never anonymous: the key id serves as the user name and the secret as the password.
        return new AccountInfo(false, mAccessKeyId, mAccessKeySecret);
    }

    @Override
    public String getServerIdentifier() {
        return IProtocol.getTypeStringByType(mType) + ":" + mAccessKeyId + "@" + mBucketName + "." + mRegion;
    }

    @Override
    public String saveToString() {
        // Each line ends with SEPARATOR, including the last, and null fields are written as the
        // text "null" by string concatenation.
        return SAVE_TYPE + "=" + IProtocol.getTypeStringByType(mType) + SEPARATOR
                + SAVE_ACCESS_KEY_ID + "=" + mAccessKeyId + SEPARATOR
                + SAVE_ACCESS_KEY_SECRET + "=" + mAccessKeySecret + SEPARATOR
                + SAVE_BUCKET_NAME + "=" + mBucketName + SEPARATOR
                + SAVE_REGION + "=" + mRegion + SEPARATOR;
    }

    public static class Builder {
        private Context appContext;
        private int mType;
        private String mAccessKeyId;
        private String mAccessKeySecret;
        private String mBucketName;
        private String mRegion;

        public Builder(Context context) {
            appContext = context;
        }

        public Builder setType(int type) {
            mType = type;
            return this;
        }

        public Builder setAccessKeyId(String accessKeyId) {
            mAccessKeyId = accessKeyId;
            return this;
        }

        public Builder setAccessKeySecret(String accessKeySecret) {
            mAccessKeySecret = accessKeySecret;
            return this;
        }

        public Builder setBucketName(String bucketName) {
            mBucketName = bucketName;
            return this;
        }

        public Builder setRegion(String region) {
            mRegion = region;
            return this;
        }

        /**
         * Fields never set stay at their defaults, type 0 and null strings.
         */
        public OSSServer build() {
            return new OSSServer(this);
        }

        public OSSServer build(HashMap<String, String> saveObject) {
            // A string key missing from the map gives null from HashMap.get, so that field stays
            // null.
            return setType(IProtocol.getTypeByTypeString(saveObject.get(SAVE_TYPE)))
                    .setAccessKeyId(saveObject.get(SAVE_ACCESS_KEY_ID))
                    .setAccessKeySecret(saveObject.get(SAVE_ACCESS_KEY_SECRET))
                    .setBucketName(saveObject.get(SAVE_BUCKET_NAME))
                    .setRegion(saveObject.get(SAVE_REGION))
                    .build();
        }
    }
}
