package cn.fentelin.unetworking.transport.carddav.model;

/**
 * 一条网址数据：data1网址
 */
public class WebsiteInfo extends ContactDataInfo {
}
