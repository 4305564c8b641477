/*
 * Holds one postal address row and maps its Android type to and from the vCard ADR parameter.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import net.sourceforge.cardme.vcard.types.params.AdrParamType;

/**
 * 一条地址数据：data1格式化地址，data2类型（StructuredPostal.TYPE_*），data3标签
 */
public class AddressInfo extends ContactDataInfo {
    /**
     * Android地址类型 -> vCard ADR参数
     */
    public static AdrParamType getAdrType(int type) {
        switch (type) {
            case StructuredPostal.TYPE_HOME:
                return AdrParamType.HOME;
            case StructuredPostal.TYPE_WORK:
                return AdrParamType.WORK;
            // Every type besides home and work falls here, including custom and any unknown
            // number.
            default:
                return AdrParamType.OTHER;
        }
    }

    /**
     * vCard ADR参数 -> Android地址类型
     */
    public static int getAdrTypeNum(AdrParamType type) {
        switch (type) {
            case HOME:
                return StructuredPostal.TYPE_HOME;
            case WORK:
                return StructuredPostal.TYPE_WORK;
            // So a TYPE_CUSTOM address goes out as OTHER and comes back as TYPE_OTHER; a null
            // parameter throws NullPointerException from the enum switch.
            default:
                return StructuredPostal.TYPE_OTHER;
        }
    }
}
