// Stand-in for ksoap2's SoapEnvelope: a small working replacement written from this app's callers.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of a SOAP envelope. Only SOAP 1.1 is written, whatever version is passed in.
 */
public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    /** The SOAP 1.1 envelope namespace. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Kept because the callers set it. No encoding style is written. */
    public String encodingStyle;

    /**
     * ksoap2 parses via XmlPullParser and exposes bodyIn and bodyOut; this stub does neither.
     */
    public SoapEnvelope(int version) {
    }

    /** The whole request document, from the Envelope element down. */
    public abstract String toXml();

    /** Reads a response document into this envelope. */
    public abstract void parse(InputStream in) throws IOException;
}
