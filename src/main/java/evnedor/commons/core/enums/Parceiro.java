package evnedor.commons.core.enums;

/**
 * Holds only NENHUM, so values() has a single element at ordinal 0.
 */
public enum Parceiro {
    NENHUM,
}
