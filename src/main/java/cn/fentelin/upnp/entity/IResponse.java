/*
 * Carries a command's result of type T; ClingPlayControl supplies ActionInvocation or null.
 */
package cn.fentelin.upnp.entity;

/**
 * 控制命令的返回
 */
public interface IResponse<T> {
    T getResponse();
}
