package evnedor.core.net;

public enum OperationResult {
    SUCCESS((byte) 0),
    ERROR((byte) 1);

    private final byte value;

    OperationResult(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * An unknown byte gives null, so callers must handle that case.
     */
    public static OperationResult get(byte value) {
        for (OperationResult result : values()) {
            if (result.value == value) {
                return result;
            }
        }
        return null;
    }
}
