/*
 * Package-private base for one row of a contact's data: the row id, owning contact id, value, type
 * and label, plus the contact's last update time. LocalContactInfo.getLastUpdate takes the largest
 * of these timestamps over all held rows, and the per-kind subclasses reuse these fields.
 */
package cn.fentelin.unetworking.transport.carddav.model;

/**
 * 联系人的一条数据行（data表）：_id、所属联系人、data1值、data2类型、data3标签，以及联系人的最后更新时间
 */
class ContactDataInfo {
    /**
     * Every field is filled only through setters, so an unset int stays 0 and an unset string
     * stays null.
     */
    private int _id;
    private int contact_id;
    private String data1;
    private int data2;
    private String data3;
    private long contact_last_updated_timestamp;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void setContact_id(int contact_id) {
        this.contact_id = contact_id;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public int getData2() {
        return data2;
    }

    public void setData2(int data2) {
        this.data2 = data2;
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public long getContact_last_updated_timestamp() {
        return contact_last_updated_timestamp;
    }

    public void setContact_last_updated_timestamp(long contact_last_updated_timestamp) {
        this.contact_last_updated_timestamp = contact_last_updated_timestamp;
    }
}
