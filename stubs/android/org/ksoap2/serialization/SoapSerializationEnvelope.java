/* STAND-IN for ksoap2's SoapSerializationEnvelope (ksoap2 is not served): writes the SOAP 1.2 envelope of
 * the call and reads back the text of the result element. */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private SoapObject request;
    private String response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /* THE RESULT ELEMENT'S TEXT, NULL IF THE ANSWER HAS NONE */
    public Object getResponse() {
        // A plain String comes back here, while ksoap2 answers with a SoapPrimitive or SoapObject.
        return response;
    }

    /* With dotNet the properties are in the method's namespace, as .NET services expect. */
    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
                .append(ENV2003).append("\"><v:Body><").append(request.name)
                .append(" xmlns=\"").append(request.namespace).append("\">");
        for (PropertyInfo property : request.properties)
            xml.append('<').append(property.name).append(dotNet ? ">" : " xmlns=\"\">")
                    .append(String.valueOf(property.value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(property.name).append('>');
        return xml.append("</").append(request.name).append("></v:Body></v:Envelope>").toString();
    }

    /* The answer's body holds <methodResponse><methodResult>text</methodResult></methodResponse>. */
    public void parseResponse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV2003, "Body").item(0);
            // A SOAP Fault is not raised here: the text of its first child becomes the response,
            // while ksoap2's getResponse throws the fault.
            Element result = firstElement(firstElement(body));
            response = result == null ? null : result.getTextContent();
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP answer", e);
        }
    }

    private static Element firstElement(Node parent) {
        if (parent == null) return null;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element) return (Element) child;
        return null;
    }
}
