/*
 * Mutable holder for one CardDAV account: its server, credentials, alias, the chosen address book
 * and a last update time. CardDavService reads host, account and password from it and writes the
 * found or created address book name and URL back into it.
 */
package cn.fentelin.unetworking.transport.carddav.model;

/**
 * 一个CardDAV账户：host为"http(s)://主机:端口"，addressBookUrl为通讯录集合的完整地址
 */
public class CardDavAccountInfo {
    private String host;
    private String account;
    /**
     * Sent with the account name as HTTP Basic credentials on every CardDavService request.
     */
    private String pwd;
    private String alias;
    /**
     * Display name of the found address book, or its href when the server gives no display name.
     */
    private String addressBook;
    private String addressBookUrl;
    private long lastUpdate;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAddressBook() {
        return addressBook;
    }

    public void setAddressBook(String addressBook) {
        this.addressBook = addressBook;
    }

    public String getAddressBookUrl() {
        return addressBookUrl;
    }

    public void setAddressBookUrl(String addressBookUrl) {
        this.addressBookUrl = addressBookUrl;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
