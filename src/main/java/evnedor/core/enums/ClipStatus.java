package evnedor.core.enums;

public enum ClipStatus {
    NORMAL,
    EXCLUIDO,
    ;

    /**
     * An out-of-range ordinal gives null, not an exception. Reordering the constants changes what
     * each ordinal maps to.
     */
    public static ClipStatus get(int ordinal) {
        ClipStatus[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
