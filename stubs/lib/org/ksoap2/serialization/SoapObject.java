// Stand-in for ksoap2's SoapObject: a small working replacement written from this app's callers.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * A complex SOAP element: an ordered list of named properties. As a request it is the operation
 * element. Read from a response, each value is a SoapObject (an element with child elements, or an
 * empty one), a String (the raw text of a leaf element) or null (an element marked nil).
 */
public class SoapObject {

    private final String mNamespace;
    private final String mName;
    private final ArrayList<String> mPropertyNames = new ArrayList<String>();
    private final ArrayList<Object> mPropertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    /**
     * Package-private in this stub, whereas ksoap2 makes getNamespace and getName public.
     */
    String getNamespace() {
        return mNamespace;
    }

    String getName() {
        return mName;
    }

    String getPropertyName(int index) {
        return mPropertyNames.get(index);
    }

    /**
     * ksoap2's addProperty returns the SoapObject so calls can be chained; here it returns void.
     */
    public void addProperty(String name, Object value) {
        mPropertyNames.add(name);
        mPropertyValues.add(value);
    }

    public int getPropertyCount() {
        return mPropertyValues.size();
    }

    public Object getProperty(int index) {
        return mPropertyValues.get(index);
    }

    public boolean hasProperty(String name) {
        return mPropertyNames.contains(name);
    }

    /** The first property with that name. Throws RuntimeException when there is none. */
    public Object getProperty(String name) {
        int index = mPropertyNames.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return mPropertyValues.get(index);
    }

    /** The first property with that name, or null when there is none. */
    public Object getPropertySafely(String name) {
        int index = mPropertyNames.indexOf(name);
        return (index < 0) ? null : mPropertyValues.get(index);
    }

    /** The property's toString(), "" when absent and "null" when nil. */
    public String getPropertySafelyAsString(String name) {
        return getPropertySafelyAsString(name, "");
    }

    /** The property's toString(), or the default's when absent. A nil value gives "null". */
    public String getPropertySafelyAsString(String name, Object defaultValue) {
        int index = mPropertyNames.indexOf(name);
        return String.valueOf((index < 0) ? defaultValue : mPropertyValues.get(index));
    }

    /** name{prop=value; ...}, so an empty element read from a response gives "anyType{}". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mName).append('{');
        for (int i = 0; i < mPropertyValues.size(); i++) {
            sb.append(mPropertyNames.get(i)).append('=').append(mPropertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
