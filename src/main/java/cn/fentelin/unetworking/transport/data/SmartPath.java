package cn.fentelin.unetworking.transport.data;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A path kept as parallel lists of names and ids. namePath() and idPath() put SEPARATOR before
 * every segment, so an empty path gives "" and a one-segment path "/storage/emulated/0" gives
 * "//storage/emulated/0".
 */
public class SmartPath {
    public static final String SEPARATOR = "/";

    private final List<String> names = new ArrayList<>();
    private final List<String> ids = new ArrayList<>();

    public SmartPath() {
    }

    /**
     * parse=true splits both strings at SEPARATOR and drops empty parts; parse=false keeps each
     * string whole as one segment.
     */
    public SmartPath(String names, String ids, boolean parse) {
        appendSelf(names, ids, parse);
    }

    public SmartPath copy() {
        SmartPath path = new SmartPath();
        path.names.addAll(names);
        path.ids.addAll(ids);
        return path;
    }

    public void clear() {
        names.clear();
        ids.clear();
    }

    public String namePath() {
        return join(names);
    }

    public String idPath() {
        return join(ids);
    }

    public String nameString() {
        return namePath();
    }

    private static String join(List<String> segments) {
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            builder.append(SEPARATOR).append(segment);
        }
        return builder.toString();
    }

    public int getDepth() {
        return names.size();
    }

    public String getLastName() {
        return names.isEmpty() ? null : names.get(names.size() - 1);
    }

    public String getLastId() {
        return ids.isEmpty() ? null : ids.get(ids.size() - 1);
    }

    /**
     * @return (name, id) of the removed segment, or null when the path is empty
     */
    public Pair<String, String> removeLast() {
        if (names.isEmpty()) {
            return null;
        }
        return new Pair<>(names.remove(names.size() - 1), ids.remove(ids.size() - 1));
    }

    public Pair<String, String> removeFirst() {
        if (names.isEmpty()) {
            return null;
        }
        return new Pair<>(names.remove(0), ids.remove(0));
    }

    /**
     * Returns a new path; this one stays as it was.
     */
    public SmartPath appendBy(String name, String id, boolean parse) {
        return copy().appendSelf(name, id, parse);
    }

    public SmartPath appendSelf(String name, String id, boolean parse) {
        if (!parse) {
            if (name != null && name.length() > 0) {
                names.add(name);
                ids.add(id);
            }
            return this;
        }
        List<String> nameParts = split(name);
        List<String> idParts = split(id);
        for (int i = 0; i < nameParts.size(); i++) {
            names.add(nameParts.get(i));
            ids.add(i < idParts.size() ? idParts.get(i) : nameParts.get(i));
        }
        return this;
    }

    private static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split(SEPARATOR)) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    public SmartPath appendSelf(SmartPath path) {
        names.addAll(path.names);
        ids.addAll(path.ids);
        return this;
    }

    /**
     * The name path of a child of this path, e.g. "/a/b" with "c.txt" gives "/a/b/c.txt".
     */
    public String appendPath(String name) {
        return namePath() + SEPARATOR + name;
    }

    /**
     * Names below root joined by SEPARATOR, e.g. "/a/b/c" under "/a" gives "b/c".
     */
    public String getRelativePath(SmartPath root) {
        StringBuilder builder = new StringBuilder();
        for (int i = root.getDepth(); i < names.size(); i++) {
            if (builder.length() > 0) {
                builder.append(SEPARATOR);
            }
            builder.append(names.get(i));
        }
        return builder.toString();
    }

    /**
     * Compares the paths split at SEPARATOR, so a storage root kept as one segment equals the same
     * folders one segment each, as a task's stored path is read back.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SmartPath)) {
            return false;
        }
        SmartPath path = (SmartPath) o;
        return split(namePath()).equals(split(path.namePath())) && split(idPath()).equals(split(path.idPath()));
    }

    @Override
    public int hashCode() {
        return split(namePath()).hashCode() * 31 + split(idPath()).hashCode();
    }
}
