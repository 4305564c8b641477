/*
 * Describes a contact backup location on a file server: the server string, the backup folder as a
 * name path and an id path, a model name and id, a last update time and a display message.
 * Equality and hashing look only at the server string and name path, so two records that differ in
 * id, idPath, timestamps or message still count as the same account and replace each other as keys
 * in hash-based sets and maps.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import java.util.Objects;

/**
 * 文件服务器上的联系人备份账户：服务器描述串加备份文件夹（名称路径与id路径）
 */
public class ContactAccountInfo {
    private int id;
    private String serverString;
    private String namePath;
    private String idPath;
    private String modelName;
    private String modelId;
    private long lastUpdate;
    private String displayMsg;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServerString() {
        return serverString;
    }

    public void setServerString(String serverString) {
        this.serverString = serverString;
    }

    public String getNamePath() {
        return namePath;
    }

    public void setNamePath(String namePath) {
        this.namePath = namePath;
    }

    public String getIdPath() {
        return idPath;
    }

    public void setIdPath(String idPath) {
        this.idPath = idPath;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getDisplayMsg() {
        return displayMsg;
    }

    public void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    /**
     * 同一服务器、同一路径即视为同一账户（与列表选中的判断一致），不比较id
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContactAccountInfo)) {
            return false;
        }
        ContactAccountInfo other = (ContactAccountInfo) o;
        // Objects.equals lets either field be null; two records that both have null serverString
        // and namePath are equal.
        return Objects.equals(serverString, other.serverString) && Objects.equals(namePath, other.namePath);
    }

    @Override
    public int hashCode() {
        // Built from exactly the fields equals compares, so equal records always land on the same
        // hash.
        return Objects.hash(serverString, namePath);
    }
}
