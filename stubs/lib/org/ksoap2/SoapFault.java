// Stand-in for ksoap2's SoapFault: a small working replacement written from this app's callers.
package org.ksoap2;

import java.io.IOException;

/**
 * A soap:Fault read from a response. The message is "faultcode: faultstring".
 */
public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike ksoap2, there are no faultcode or faultstring fields.
     */
    public SoapFault(String message) {
        super(message);
    }
}
