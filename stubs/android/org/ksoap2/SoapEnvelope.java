/* STAND-IN for ksoap2's SoapEnvelope (ksoap2 is not served): the SOAP version constant SOAPRequest names.
 * Only SOAP 1.2 is built. */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER12 = 120;
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

    /**
     * The version is ignored here, while ksoap2 keeps it and chooses the envelope namespaces from
     * it.
     */
    public SoapEnvelope(int version) {
    }
}
