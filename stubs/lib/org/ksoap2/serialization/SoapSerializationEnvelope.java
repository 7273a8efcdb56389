// Stand-in for ksoap2's SoapSerializationEnvelope: a small working replacement written from this app's callers.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SOAP 1.1 envelope around one request SoapObject. The request is written the .NET way: the
 * operation element declares its namespace as the default one and every child is unprefixed, so
 * it inherits that namespace. No xsi:type is written. Responses are read into plain SoapObjects,
 * Strings and nulls (see SoapObject); mapped classes are never built.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Kept because the callers set it. Requests are always written as described above. */
    public boolean dotNet;

    /** Kept because the callers set it. No types are ever written. */
    public boolean implicitTypes;

    private SoapObject mRequest;

    /** The first element of the response body: a SoapObject, or a SoapFault for a soap:Fault. */
    private Object mBodyIn;

    /**
     * ksoap2 keeps bodyIn and bodyOut in public fields; this stub keeps them private, so a
     * response can only be read through getResponse.
     */
    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Held by reference: properties added later are still sent. */
    public void setOutputSoapObject(SoapObject soapObject) {
        mRequest = soapObject;
    }

    /** No effect: no types are written or read. */
    public void addMapping(String namespace, String name, Class<?> clazz) {
    }

    /**
     * The child of the response's body element: null when it has none, a Vector when it has more
     * than one. A soap:Fault body throws.
     */
    public Object getResponse() throws SoapFault {
        if (mBodyIn instanceof SoapFault) {
            throw (SoapFault) mBodyIn;
        }
        SoapObject body = (SoapObject) mBodyIn;
        if (body == null || body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector<Object> values = new Vector<Object>();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            values.add(body.getProperty(i));
        }
        return values;
    }

    @Override
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:v=\"").append(ENV).append("\">");
        sb.append("<v:Header/><v:Body>");
        sb.append('<').append(mRequest.getName()).append(" xmlns=\"").append(escape(mRequest.getNamespace())).append("\">");
        for (int i = 0; i < mRequest.getPropertyCount(); i++) {
            writeElement(sb, mRequest.getPropertyName(i), mRequest.getProperty(i), null);
        }
        sb.append("</").append(mRequest.getName()).append('>');
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    /**
     * A null value gives an empty element marked i:null. A KvmSerializable gives one child per
     * property, a Vector one child per non-null item (named by elementType), anything else its
     * toString() as text (so booleans read true/false).
     */
    private void writeElement(StringBuilder sb, String name, Object value, PropertyInfo elementType) {
        if (value == null) {
            sb.append('<').append(name).append(" i:null=\"true\"/>");
            return;
        }
        sb.append('<').append(name).append('>');
        if (value instanceof KvmSerializable) {
            KvmSerializable kvm = (KvmSerializable) value;
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                // A fresh PropertyInfo per index, so nothing leaks from the previous property.
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, null, info);
                writeElement(sb, info.name, kvm.getProperty(i), info.elementType);
            }
        } else if (value instanceof Vector) {
            String itemName = (elementType != null && elementType.name != null) ? elementType.name : "item";
            for (Object item : (Vector<?>) value) {
                if (item != null) {
                    writeElement(sb, itemName, item, null);
                }
            }
        } else {
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void parse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Reports a malformed document by exception only, without printing to stderr.
            builder.setErrorHandler(new DefaultHandler());
            envelope = builder.parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            // ksoap2 reports a malformed response as XmlPullParserException; this stub wraps every
            // parser error in IOException instead.
            throw new IOException("Unreadable SOAP response: " + e.getMessage(), e);
        }
        Element body = childElement(envelope, "Body");
        if (!"Envelope".equals(envelope.getLocalName()) || !ENV.equals(envelope.getNamespaceURI()) || body == null) {
            throw new IOException("Not a SOAP 1.1 envelope: " + envelope.getTagName());
        }
        Element first = childElement(body, null);
        if (first == null) {
            mBodyIn = null;
        } else if ("Fault".equals(first.getLocalName()) && ENV.equals(first.getNamespaceURI())) {
            Element code = childElement(first, "faultcode");
            Element string = childElement(first, "faultstring");
            mBodyIn = new SoapFault(((code == null) ? "" : code.getTextContent()) + ": "
                    + ((string == null) ? "" : string.getTextContent()));
        } else {
            mBodyIn = readObject(first);
        }
    }

    /** The first child element with that local name, or the first child element for null. */
    private static Element childElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The child elements of e as properties named by local name. No type is read, so it is an anyType. */
    private static SoapObject readObject(Element e) {
        SoapObject obj = new SoapObject(null, "anyType");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                obj.addProperty(n.getLocalName(), readValue((Element) n));
            }
        }
        return obj;
    }

    /**
     * null for a nil element; the raw text for a leaf holding non-blank text; otherwise a SoapObject
     * (whitespace between child elements, or in an empty element, is ignored).
     */
    private static Object readValue(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil")) || "true".equals(e.getAttributeNS(XSI, "null"))) {
            return null;
        }
        SoapObject obj = readObject(e);
        if (obj.getPropertyCount() > 0) {
            return obj;
        }
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        // Where this stub returns a String, ksoap2 returns a SoapPrimitive; both print the text,
        // but a cast to SoapPrimitive fails here.
        return (text.toString().trim().length() > 0) ? text.toString() : obj;
    }
}
