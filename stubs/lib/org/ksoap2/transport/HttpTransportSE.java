// Stand-in for ksoap2's HttpTransportSE: a small working replacement written from this app's callers.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;

/**
 * Sends a SOAP 1.1 request with HttpURLConnection and reads the answer into the envelope. Network
 * failures surface as HttpURLConnection raises them (UnknownHostException, ConnectException,
 * SocketTimeoutException after the timeout below).
 */
public class HttpTransportSE {

    /** Connect and read timeout, in milliseconds. */
    private static final int TIMEOUT = 20000;

    /** Kept because the callers set it. Nothing is recorded. */
    public boolean debug;

    private final String mUrl;

    public HttpTransportSE(String url) {
        mUrl = url;
    }

    /**
     * POSTs the envelope's request with the SOAPAction header as given, then the headers passed
     * in, and parses the response (a fault too, which the envelope's getResponse throws). An error
     * status whose body is not a SOAP envelope throws IOException.
     */
    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException {
        // ksoap2's call returns the response headers as a list and also throws
        // XmlPullParserException; this stub returns nothing and throws only IOException.
        byte[] request = envelope.toXml().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(request.length);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        // ksoap2 sends a quoted empty SOAPAction when soapAction is null; this stub passes the
        // null straight to setRequestProperty.
        connection.setRequestProperty("SOAPAction", soapAction);
        if (headers != null) {
            for (HeaderProperty header : headers) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        OutputStream out = connection.getOutputStream();
        try {
            out.write(request);
        } finally {
            out.close();
        }

        int status = connection.getResponseCode();
        InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                response.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        try {
            envelope.parse(new ByteArrayInputStream(response.toByteArray()));
        } catch (IOException e) {
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage(), e);
            }
            throw e;
        }
    }
}
