/*
 * Parcelable record of one backup run. It holds the id, type and time, success, fail and total as
 * text, the numeric counts successn and failn, a text field ori and a count all. Instances sort in
 * descending id order through compareTo. They cross process boundaries as Parcels, so the write
 * order and the read order must agree.
 */
package cn.fentelin.ufile.backup;

import android.os.Parcel;
import android.os.Parcelable;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.application.BaseApplication;

public class BackupRecordsInfo implements Parcelable, Comparable<BackupRecordsInfo>{

    private int id;
    /**
     * The no-argument constructor leaves these literal defaults in place until the setters replace
     * them.
     */
    private int type=0;
    private String time="1";
    private String success="2";
    private String fail="3";
    private String total="4";
    /**
     * Evaluated by every constructor, including the full and Parcel ones, so
     * BaseApplication.onCreate must already have set the static context; the other constructors
     * then overwrite the value.
     */
    private String ori= BaseApplication.getContext().getString(R.string.backup_fail);
    private int all=0;
    private int successn;
    private int failn;

    public int getAll() {
        return all;
    }

    public void setAll(int all) {
        this.all = all;
    }

    public BackupRecordsInfo() {
    }

    /**
     * The parameter order differs from the field and Parcel order: total, ori and all come before
     * success and fail.
     */
    public BackupRecordsInfo(int id, int type, String time, String total, String ori, int all, String success, String fail,int successn,int failn) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.total = total;
        this.ori = ori;
        this.all = all;
        this.success=success;
        this.fail=fail;
        this.successn=successn;
        this.failn=failn;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, type, time, success,
     * fail, total, ori, all, successn, failn.
     */
    protected BackupRecordsInfo(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        time = in.readString();
        success = in.readString();
        fail = in.readString();
        total = in.readString();
        ori = in.readString();
        all = in.readInt();
        successn=in.readInt();
        failn=in.readInt();
    }

    public static final Creator<BackupRecordsInfo> CREATOR = new Creator<BackupRecordsInfo>() {
        @Override
        public BackupRecordsInfo createFromParcel(Parcel in) {
            return new BackupRecordsInfo(in);
        }

        @Override
        public BackupRecordsInfo[] newArray(int size) {
            return new BackupRecordsInfo[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getFail() {
        return fail;
    }

    public void setFail(String fail) {
        this.fail = fail;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getOri() {
        return ori;
    }

    public void setOri(String ori) {
        this.ori = ori;
    }

    public int getSuccessn() {
        return successn;
    }

    public void setSuccessn(int successn) {
        this.successn = successn;
    }

    public int getFailn() {
        return failn;
    }

    public void setFailn(int failn) {
        this.failn = failn;
    }

    @Override
    public String toString() {
        return "BackupRecordsInfo{" +
                "id=" + id +
                ", type=" + type +
                ", time='" + time + '\'' +
                ", success='" + success + '\'' +
                ", fail='" + fail + '\'' +
                ", total='" + total + '\'' +
                ", ori='" + ori + '\'' +
                ", all=" + all +
                ", successn=" + successn +
                ", failn=" + failn +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(time);
        dest.writeString(success);
        dest.writeString(fail);
        dest.writeString(total);
        dest.writeString(ori);
        dest.writeInt(all);
        dest.writeInt(successn);
        dest.writeInt(failn);
    }


    @Override
    public int compareTo(BackupRecordsInfo o) {
        // Sorts by descending id: comparing id 3 with id 5 returns 5 - 3 = 2, so 3 sorts after 5,
        // and equal ids compare as 0. The subtraction keeps this order as long as the difference
        // of the two ids fits in an int.
        return o.id-id;
    }
}
