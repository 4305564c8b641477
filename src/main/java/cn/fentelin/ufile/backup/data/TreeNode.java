/*
 * A generic tree node that holds a value, an optional parent link and a HashSet of children.
 * addChild and addAll never set the child's parent, so getParent stays null unless setParent is
 * called. traverseLeaves gathers the values of childless nodes depth first, in HashSet order.
 */
package cn.fentelin.ufile.backup.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @hide
 */
public class TreeNode<T> {

    //当前数节点
    private T value;

    //父节点
    private TreeNode parent;

    //子节点
    private Set<TreeNode<T>> children;

    public TreeNode(T value) {
        this.value = value;
        this.parent = null;
        this.children = new HashSet<>();
    }

    public T getValue() {
        return value;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public void addChild(TreeNode<T> tTreeNode) {
        this.children.add(tTreeNode);
    }

    public void addAll(Collection<TreeNode<T>> nodes) {
        this.children.addAll(nodes);
    }

    public Set<TreeNode<T>> getChildren() {
        return children;
    }

    public List<T> traverseLeaves() {
        List<T> values = new ArrayList<>();

        // A node with no children is itself a leaf, so a lone root returns a list holding only its
        // own value.
        if (children.size() == 0) {
            values.add(this.value);
            return values;
        }

        for (TreeNode<T> child : children) {
            values.addAll(child.traverseLeaves());
        }
        return values;
    }
}
