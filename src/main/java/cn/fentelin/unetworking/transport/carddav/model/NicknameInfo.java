package cn.fentelin.unetworking.transport.carddav.model;

/**
 * 一条昵称数据：data1昵称
 */
public class NicknameInfo extends ContactDataInfo {
}
