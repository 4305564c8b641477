/*
 * Record of one shared link: the target file's name and type, validity, creation time, link kind,
 * URL, sender, note and download base address. It travels between Android components as a
 * Parcelable. A list of them sorts with the highest id first through compareTo. The full
 * constructor sets every field except id, which stays 0 until setId is called.
 */
package cn.fentelin.ufile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareLink implements Parcelable, Comparable<ShareLink> {
  public static final Creator<ShareLink> CREATOR = new Creator<ShareLink>() {
    @Override
    public ShareLink createFromParcel(Parcel in) {
      return new ShareLink(in);
    }

    @Override
    public ShareLink[] newArray(int size) {
      return new ShareLink[size];
    }
  };

  int id;             //链接ID
  int absfile_type;   //文件类型
  String absfile_name;//文件或文件夹名称
  String time;        //有效期
  String create_time; //创建时间
  int link_type;      //链接类型
  String link;        //链接
  String sender;      //分享者
  String message;     //备注
  String down_base_url;

  /**
   * Reads the fields in exactly the order writeToParcel writes them: id, type, name, time, create
   * time, link type, link, sender, message and base URL, which is three ints and seven strings
   * interleaved. Adding a field means changing both methods together.
   */
  protected ShareLink(Parcel in) {
    id = in.readInt();
    absfile_type = in.readInt();
    absfile_name = in.readString();
    time = in.readString();
    create_time = in.readString();
    link_type = in.readInt();
    link = in.readString();
    sender = in.readString();
    message = in.readString();
    down_base_url = in.readString();
  }

  /**
   * Leaves every field at its default (ints 0, strings null) so it can be filled through the
   * setters.
   */
  public ShareLink(){

  }

  public ShareLink(int absfile_type, String absfile_name, String time, String create_time, int link_type, String link, String sender, String message, String down_base_url) {
    this.absfile_type = absfile_type;
    this.absfile_name = absfile_name;
    this.time = time;
    this.create_time = create_time;
    this.link_type = link_type;
    this.link = link;
    this.sender = sender;
    this.message = message;
    this.down_base_url = down_base_url;
  }

  /**
   * Writes in the same order that the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeInt(absfile_type);
    dest.writeString(absfile_name);
    dest.writeString(time);
    dest.writeString(create_time);
    dest.writeInt(link_type);
    dest.writeString(link);
    dest.writeString(sender);
    dest.writeString(message);
    dest.writeString(down_base_url);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getDown_base_url() {
    return down_base_url;
  }

  public void setDown_base_url(String down_base_url) {
    this.down_base_url = down_base_url;
  }

  public String getSender() {
    return sender;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getAbsfile_type() {
    return absfile_type;
  }

  public void setAbsfile_type(int absfile_type) {
    this.absfile_type = absfile_type;
  }

  public String getAbsfile_name() {
    return absfile_name;
  }

  public void setAbsfile_name(String absfile_name) {
    this.absfile_name = absfile_name;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public String getCreate_time() {
    return create_time;
  }

  public void setCreate_time(String create_time) {
    this.create_time = create_time;
  }

  public int getLink_type() {
    return link_type;
  }

  public void setLink_type(int link_type) {
    this.link_type = link_type;
  }


  /**
   * Orders by descending id: comparing id 3 with id 5 gives 5 - 3 = 2, so 3 sorts after 5.
   */
  @Override
  public int compareTo(ShareLink another) {
    return another.id - this.id;
  }

  /**
   * Text form for logs. String fields are quoted, and a null one prints as 'null'.
   */
  @Override
  public String toString() {
    return "ShareLink{" +
            "id=" + id +
            ", absfile_type=" + absfile_type +
            ", absfile_name='" + absfile_name + '\'' +
            ", time='" + time + '\'' +
            ", create_time='" + create_time + '\'' +
            ", link_type=" + link_type +
            ", link='" + link + '\'' +
            ", sender='" + sender + '\'' +
            ", message='" + message + '\'' +
            ", down_base_url='" + down_base_url + '\'' +
            '}';
  }

}
