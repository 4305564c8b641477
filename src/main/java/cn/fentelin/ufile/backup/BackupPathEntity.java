/*
 * Parcelable description of where backups are stored on a remote server: the server in serialised
 * form, a base path kept as parallel name and id strings, a model segment, and one id per
 * category. Paths are built in layers: getBackupPath gives the base, getBackupModelPath adds the
 * model segment, and getCategoryPath adds the category segment. The object passes between
 * components as a Parcel, so writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package cn.fentelin.ufile.backup;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

public class BackupPathEntity implements Parcelable {
    /**
     * Serialised server, turned back into an AbsRemoteServer by getServer on each call.
     */
    public String serverString;
    public String serverId;
    /**
     * namePath and idPath describe the same base path, once by names and once by ids, and are
     * handed to SmartPath together.
     */
    public String namePath;
    public String idPath;
    public String modelName;
    public String modelId;

    private static final String TAG = "BackupPathEntity";

    /**
     * Category names serve both as the name segment in getCategoryPath and as the fallback id when
     * no category id is given.
     */
    public static final String PHOTO_CATEGORY_NAME = "PHOTO";
    public static final String VIDEO_CATEGORY_NAME = "VIDEO";
    public static final String FOLDER_CATEGORY_NAME = "FILES";
    public static final String CONTACT_CATEGORY_NAME = "CONTACTS";

    public String photoCategoryId;
    public String videoCategoryId;
    public String folderCategoryId;

    public BackupPathEntity(String serverString, String serverId, String namePath, String idPath, String modelName, String modelId, String photoCategoryId, String videoCategoryId, String folderCategoryId) {
        this.serverString = serverString;
        this.serverId = serverId;
        this.namePath = namePath;
        this.idPath = idPath;
        this.modelName = modelName;
        this.modelId = modelId;
        // A null or empty category id falls back to the category name; for example, a
        // photoCategoryId of "" gives the segment PHOTO with the id PHOTO.
        this.photoCategoryId = TextUtils.isEmpty(photoCategoryId) ? PHOTO_CATEGORY_NAME : photoCategoryId;
        this.videoCategoryId = TextUtils.isEmpty(videoCategoryId) ? VIDEO_CATEGORY_NAME : videoCategoryId;
        this.folderCategoryId = TextUtils.isEmpty(folderCategoryId) ? FOLDER_CATEGORY_NAME : folderCategoryId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, because Parcel
        // strings carry no field names.
        dest.writeString(serverString);
        dest.writeString(serverId);
        dest.writeString(namePath);
        dest.writeString(idPath);
        dest.writeString(modelName);
        dest.writeString(modelId);
        dest.writeString(photoCategoryId);
        dest.writeString(videoCategoryId);
        dest.writeString(folderCategoryId);
    }

    /**
     * Copies whatever was written, without the empty-id fallback the public constructor applies.
     */
    private BackupPathEntity(Parcel parcel) {
        this.serverString = parcel.readString();
        this.serverId = parcel.readString();
        this.namePath = parcel.readString();
        this.idPath = parcel.readString();
        this.modelName = parcel.readString();
        this.modelId = parcel.readString();
        this.photoCategoryId = parcel.readString();
        this.videoCategoryId = parcel.readString();
        this.folderCategoryId = parcel.readString();
    }

    public static final Creator<BackupPathEntity> CREATOR = new Creator<BackupPathEntity>() {

        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public BackupPathEntity createFromParcel(Parcel source) {
            return new BackupPathEntity(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public BackupPathEntity[] newArray(int size) {
            return new BackupPathEntity[size];
        }
    };


    public AbsRemoteServer getServer(Context context) {
        Log.e(TAG, "getServer:serverString :: "+serverString );
        return AbsRemoteServer.loadFromString(context, serverString);
    }

    public SmartPath getBackupPath() {
        return new SmartPath(namePath, idPath, true);
    }

    /**
     * 客户端 + 客户端标识 路径
     */
    public SmartPath getBackupModelPath() {
        return getBackupPath().appendBy(modelName, modelId, false);
    }

    /**
     * 获取备份的分类路径
     * 以 SD卡+photo 为例
     * /SD/Photo/Category
     */
    public SmartPath getCategoryPath(int type) {
        // PHOTO, VIDEO and FILES each map to their own segment under the model path; any other
        // type, such as 3 or -1, returns null, so callers must check the result. For example, type
        // 1 gives the base path, then modelName, then VIDEO with videoCategoryId.
        switch (type) {
            case BackupType.PHOTO:
                return getBackupModelPath().appendBy(PHOTO_CATEGORY_NAME, photoCategoryId, false);
            case BackupType.VIDEO:
                return getBackupModelPath().appendBy(VIDEO_CATEGORY_NAME, videoCategoryId, false);
            case BackupType.FILES:
                return getBackupModelPath().appendBy(FOLDER_CATEGORY_NAME, folderCategoryId, false);
            default:
                return null;
        }
    }
}
