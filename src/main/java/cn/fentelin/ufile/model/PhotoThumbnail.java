/*
 * Parcelable holder for one SmartPath, so that a photo reference can pass between Android
 * components. writeToParcel writes the name path and then the id path. The Parcel constructor
 * reads them back in that same order and rebuilds the path with the flag set to true.
 */
package cn.fentelin.ufile.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.fentelin.unetworking.transport.data.SmartPath;

public class PhotoThumbnail implements Parcelable {
    public static final Creator<PhotoThumbnail> CREATOR = new Creator<PhotoThumbnail>() {
        @Override
        public PhotoThumbnail createFromParcel(Parcel in) {
            return new PhotoThumbnail(in);
        }

        @Override
        public PhotoThumbnail[] newArray(int size) {
            return new PhotoThumbnail[size];
        }
    };

    private SmartPath mPath;

    public PhotoThumbnail(SmartPath mPath) {
        this.mPath = mPath;
    }

    /**
     * Must read in the order writeToParcel writes; swapping the two reads would exchange the name
     * and id paths.
     */
    public PhotoThumbnail(Parcel in) {
        String path = in.readString();
        String id = in.readString();
        mPath = new SmartPath(path, id, true);
    }

    public SmartPath getPath() {
        return mPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath.namePath());
        dest.writeString(mPath.idPath());
    }
}
