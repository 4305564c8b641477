/*
 * Holds one raw contact read from the device, with its sync columns and the data rows loaded so
 * far. The list setters named add... replace the whole list rather than appending, and
 * organization, nickname and note each hold at most one row. getLastUpdate folds every held row
 * into one timestamp, so its result depends on which kinds have been loaded. refresh and used are
 * plain flags for callers; CardDavService sets refresh together with sourceid and sync2 after a
 * successful upload.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本机的一个联系人（raw contact）及其已读出的数据行。sourceid为SYNC4（服务器引用），sync2为SYNC2（ETag/文件id），
 * user为SYNC3（账户）
 */
public class LocalContactInfo {
    private int _id;
    private String display_name;
    private String account_name;
    private String account_type;
    /**
     * CardDavService resolves it against the address book URL to overwrite the same card, and
     * stores the uploaded card's encoded path back into it; null or empty makes the next upload
     * create a new card.
     */
    private String sourceid;
    /**
     * ETag from the last upload; CardDavService.equals treats the server card as unchanged only
     * when its ETag equals this value.
     */
    private String sync2;
    private String user;
    private boolean refresh;
    private boolean used;
    private List<PhoneInfo> phoneInfos;
    private List<EmailInfo> emailInfos;
    private List<AddressInfo> addressInfos;
    private List<WebsiteInfo> websiteInfos;
    private OrganizationInfo organizationInfo;
    private NicknameInfo nickName;
    private NoteInfo noteInfo;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public void setAccount_type(String account_type) {
        this.account_type = account_type;
    }

    public String getSourceid() {
        return sourceid;
    }

    public void setSourceid(String sourceid) {
        this.sourceid = sourceid;
    }

    public String getSync2() {
        return sync2;
    }

    public void setSync2(String sync2) {
        this.sync2 = sync2;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public List<PhoneInfo> getPhoneInfos() {
        return phoneInfos;
    }

    /**
     * 以新读出的行替换（重新读取时不会重复）
     */
    public void addPhoneInfos(List<PhoneInfo> phoneInfos) {
        this.phoneInfos = phoneInfos;
    }

    public List<EmailInfo> getEmailInfos() {
        return emailInfos;
    }

    /**
     * Despite the singular name, replaces the whole list just as addPhoneInfos does.
     */
    public void addEmailInfo(List<EmailInfo> emailInfos) {
        this.emailInfos = emailInfos;
    }

    public List<AddressInfo> getAddressInfos() {
        return addressInfos;
    }

    public void addAddressInfo(List<AddressInfo> addressInfos) {
        this.addressInfos = addressInfos;
    }

    public List<WebsiteInfo> getWebsiteInfos() {
        return websiteInfos;
    }

    public void addWebsiteInfos(List<WebsiteInfo> websiteInfos) {
        this.websiteInfos = websiteInfos;
    }

    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public void setOrganizationInfo(OrganizationInfo organizationInfo) {
        this.organizationInfo = organizationInfo;
    }

    public NicknameInfo getNickName() {
        return nickName;
    }

    public void setNickName(NicknameInfo nickName) {
        this.nickName = nickName;
    }

    public NoteInfo getNoteInfo() {
        return noteInfo;
    }

    public void setNoteInfo(NoteInfo noteInfo) {
        this.noteInfo = noteInfo;
    }

    /**
     * 最近一次变更时间：已读出的各数据行中最大的contact_last_updated_timestamp，没有数据行时为0
     */
    public long getLastUpdate() {
        // Arrays.asList accepts null entries, so unloaded single-row kinds enter as nulls and are
        // skipped below; the ArrayList copy is needed because the fixed-size asList view rejects
        // addAll.
        List<ContactDataInfo> rows = new ArrayList<>(Arrays.asList(organizationInfo, nickName, noteInfo));
        // Lists that were never set are null and are skipped rather than throwing.
        for (List<? extends ContactDataInfo> list : Arrays.asList(phoneInfos, emailInfos, addressInfos, websiteInfos)) {
            if (list != null) {
                rows.addAll(list);
            }
        }
        // Starting at 0 means a contact with no loaded rows reports 0 and negative timestamps
        // never win; e.g. phone rows at 100 and 250 with a note at 180 give 250.
        long last = 0;
        for (ContactDataInfo row : rows) {
            if (row != null) {
                last = Math.max(last, row.getContact_last_updated_timestamp());
            }
        }
        return last;
    }
}
