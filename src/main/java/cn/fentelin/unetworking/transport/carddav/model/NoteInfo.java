package cn.fentelin.unetworking.transport.carddav.model;

/**
 * 一条备注数据：data1备注
 */
public class NoteInfo extends ContactDataInfo {
}
