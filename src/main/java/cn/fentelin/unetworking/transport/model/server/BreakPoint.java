package cn.fentelin.unetworking.transport.model.server;

/**
 * Lets a caller stop a running traversal: the walk asks isShouldBreak() before each entry.
 */
public abstract class BreakPoint {
    public abstract boolean checkShouldBreak();

    public boolean isShouldBreak() {
        return checkShouldBreak();
    }
}
