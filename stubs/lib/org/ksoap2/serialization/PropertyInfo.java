// Stand-in for ksoap2's PropertyInfo: a small working replacement written from this app's callers.
package org.ksoap2.serialization;

/**
 * Describes one property of a KvmSerializable. Only name and elementType reach the wire: no types
 * are written, so type is kept for the callers only.
 */
public class PropertyInfo {

    /**
     * ksoap2 also has namespace, value and setters; this stub has none.
     */
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> LONG_CLASS = Long.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;

    /** Element name. */
    public String name;

    public Class<?> type;

    /** For a Vector value: elementType.name is the tag of each item ("item" when unset). */
    public PropertyInfo elementType;
}
