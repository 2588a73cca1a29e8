package evnedor.core.enums;

public enum UsuarioTipo {
    APP_CATRACA(1),
    APP_ESTOU_CHEGANDO(2);

    private final int value;

    UsuarioTipo(int value) {
        this.value = value;
    }

    /**
     * True when tipo has this bit set: 3 matches both types, and 0 matches neither.
     */
    public boolean match(int tipo) {
        return (tipo & value) != 0;
    }
}
