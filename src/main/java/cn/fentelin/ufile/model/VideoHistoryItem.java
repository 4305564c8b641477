/*
 * Playback history entry for one video: source URL, cover image, progress, position, origin,
 * server, timestamps, size and a selection flag. saveToString flattens the twelve fields into one
 * string joined by "vh", and loadFromString splits such a string back into an item, so the two
 * methods must keep the same field order. On load, missing trailing fields are filled with zeros,
 * so records holding fewer fields can still be read.
 */
package cn.fentelin.ufile.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoHistoryItem {
    String url;
    String imagepath;
    String percent;
    String playtime;
    int currPosition;
    String name;
    String filename;
    int from;
    String server;
    /**
     * updateTime and size start at 0, the same value loadFromString gives records that lack them.
     */
    long updateTime = 0;
    long size = 0;

    /**
     * Boxed, so it can be null; saveToString then writes the text null, which Boolean.valueOf
     * reads back as false.
     */
    Boolean ischoosed;


     /**
      * Argument order differs from field order: ischoosed comes sixth, before filename,
      * currPosition, from, server, updateTime and size.
      */
     public VideoHistoryItem(String url, String imagepath, String percent, String playtime, String name, Boolean ischoosed,String filename,int currPosition,int from,String server,long updateTime,long size) {
     this.url=url;
     this.filename=filename;
     this.imagepath=imagepath;
     this.percent=percent;
     this.playtime=playtime;
     this.name=name;
     this.ischoosed=ischoosed;
     this.currPosition=currPosition;
     this.from=from;
     this.server=server;
     this.updateTime=updateTime;
     this.size=size;
  }


    @Override
    public String toString() {
        return "VideoHistoryItem{" +
                "url='" + url + '\'' +
                ", imagepath='" + imagepath + '\'' +
                ", percent='" + percent + '\'' +
                ", playtime='" + playtime + '\'' +
                ", currPosition=" + currPosition +
                ", name='" + name + '\'' +
                ", filename='" + filename + '\'' +
                ", from=" + from +
                ", server='" + server + '\'' +
                ", updateTime=" + updateTime +
                ", size=" + size +
                ", ischoosed=" + ischoosed +
                '}';
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getCurrPosition() {
        return currPosition;
    }

    public void setCurrPosition(int currPosition) {
        this.currPosition = currPosition;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImagepath() {
        return imagepath;
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public String getPlaytime() {
        return playtime;
    }

    public void setPlaytime(String playtime) {
        this.playtime = playtime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIschoosed() {
        return ischoosed;
    }

    public void setIschoosed(Boolean ischoosed) {
        this.ischoosed = ischoosed;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * String.split in loadFromString treats this as a regular expression. Field text must not
     * contain vh, or the split yields extra pieces and shifts every later field.
     */
    protected static final String SEPARATOR = "vh";


    /**
     * The position of each field here is the index loadFromString reads it from, so reordering
     * breaks strings already saved.
     */
    public String saveToString() {
        //URL+分割符+封面地址+分割符+进度+分割符+播放时间+分割符+名称+分割符+是否勾选+分割符+初始文件名+分割符+当前位置+分割符+来源+分割符+服务器+分割符+更新时间+分割符+大小

        return url + SEPARATOR + imagepath + SEPARATOR + percent +
                SEPARATOR + playtime + SEPARATOR + name + SEPARATOR
                + ischoosed + SEPARATOR +filename+ SEPARATOR +  currPosition + SEPARATOR + from + SEPARATOR + server + SEPARATOR + updateTime + SEPARATOR + size;
    }

    /**
     * String.split drops trailing empty pieces, so fewer than twelve pieces can come back, and
     * padding with "0" fills the tail. For example, an eight-field record gets from 0, server "0",
     * updateTime 0 and size 0. Non-numeric text in an int or long slot makes parseInt or parseLong
     * throw.
     */
    public static VideoHistoryItem loadFromString(Context app, String str) {
        String[] strs = str.split(SEPARATOR);
        //记录字段不足时补齐缺少的尾部字段
        if (strs.length < 12) {
            List<String> fields = new ArrayList<String>(Arrays.asList(strs));
            while (fields.size() < 12) {
                fields.add("0");
            }
            strs = fields.toArray(new String[fields.size()]);
        }
        return new VideoHistoryItem(strs[0], strs[1], strs[2], strs[3], strs[4], Boolean.valueOf(strs[5]), strs[6], Integer.parseInt(strs[7]), Integer.parseInt(strs[8]), strs[9], Long.parseLong(strs[10]), Long.parseLong(strs[11]));
    }


}
