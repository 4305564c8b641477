/*
 * CardDavService writes data1 as ORG and data4 as TITLE, each only when non-null.
 */
package cn.fentelin.unetworking.transport.carddav.model;

/**
 * 一条单位数据：data1公司，data4职位
 */
public class OrganizationInfo extends ContactDataInfo {
    private String data4;

    public String getData4() {
        return data4;
    }

    public void setData4(String data4) {
        this.data4 = data4;
    }
}
