package evnedor.core.enums;

public enum ClipEntradaSaida {
    ENTRADA,
    SAIDA,
    ;

    /**
     * An out-of-range ordinal gives null, not an exception. Reordering the constants changes what
     * each ordinal maps to.
     */
    public static ClipEntradaSaida get(int ordinal) {
        ClipEntradaSaida[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
