package evnedor.core.enums;

public enum GrupoTipo {
    TURMA,
    EVENTOS,
    MENSAGENS,
    ;

    /**
     * An out-of-range ordinal gives null, not an exception. Reordering the constants changes what
     * each ordinal maps to.
     */
    public static GrupoTipo get(int ordinal) {
        GrupoTipo[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
