/*
 * Carries one backup progress report, a path and four counters, as a Parcelable so it can travel
 * in an Intent or Bundle.
 */
package cn.fentelin.ufile.backup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 备份进度
 */
public class ProgressEntity implements Parcelable {
    public String path;
    public int index;
    public int totalCount;
    public int progress;
    public int allCount;

    public ProgressEntity(String path, int index, int totalCount, int progress, int allCount) {
        this.path = path;
        this.index = index;
        this.totalCount = totalCount;
        this.progress = progress;
        this.allCount = allCount;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: the string, then index,
     * totalCount, progress and allCount. Reordering either side silently swaps the counters.
     */
    private ProgressEntity(Parcel in) {
        this(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(index);
        dest.writeInt(totalCount);
        dest.writeInt(progress);
        dest.writeInt(allCount);
    }

    /**
     * The Parcelable contract requires this; the platform looks it up by this exact name to
     * rebuild instances.
     */
    public static final Creator<ProgressEntity> CREATOR = new Creator<ProgressEntity>() {
        @Override
        public ProgressEntity createFromParcel(Parcel source) {
            return new ProgressEntity(source);
        }

        @Override
        public ProgressEntity[] newArray(int size) {
            return new ProgressEntity[size];
        }
    };
}
