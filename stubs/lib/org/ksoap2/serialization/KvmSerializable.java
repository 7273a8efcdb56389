// Stand-in for ksoap2's KvmSerializable: a small working replacement written from this app's callers.
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object written as one element per indexed property. getPropertyInfo fills in the element name
 * (and, for a Vector value, the item element name in elementType).
 */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    @SuppressWarnings("rawtypes")
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    void setProperty(int index, Object value);
}
