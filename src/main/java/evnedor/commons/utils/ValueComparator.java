package evnedor.commons.utils;

public interface ValueComparator<T, V> {
    /**
     * Matches an item against a value of another type. This is separate from Object.equals.
     */
    boolean equals(T item, V value);
}
