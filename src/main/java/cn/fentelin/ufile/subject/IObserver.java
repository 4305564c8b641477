/*
 * Callback a Subject invokes on each attached observer, passing that subject's id.
 */
package cn.fentelin.ufile.subject;

public interface IObserver {
    void Update(int subjectId);
}
