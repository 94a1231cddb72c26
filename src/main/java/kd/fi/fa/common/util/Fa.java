package kd.fi.fa.common.util;

public final class Fa {

    private Fa() {
    }

    /**
     * The property under which an entity holds the id of a base-data property, for example "org"
     * gives "org_id".
     */
    public static String id(String property) {
        return property + "_id";
    }
}
