package cn.fentelin.ufile.transmit.view;

/**
 * 用于指定实现的接口是 View，该接口只是一个标签，无具体内容，实现该接口则定义为对应的 View
 */
public interface IView {
}
