// Stand-in for ksoap2's HeaderProperty: a small working replacement written from this app's callers.
package org.ksoap2;

/**
 * One HTTP request header sent with a SOAP call.
 */
public class HeaderProperty {

    private final String mKey;
    private final String mValue;

    public HeaderProperty(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
