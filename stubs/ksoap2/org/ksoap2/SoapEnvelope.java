/*
 * Stand-in for ksoap2-android's SoapEnvelope (the library is not served by any registry reachable
 * here): only the members the app calls, written from its callers.
 */
package org.ksoap2;

public class SoapEnvelope {
	/** SOAP 1.2, as ksoap2 numbers it. */
	public static final int VER12 = 120;

	public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

	public int version;
	/** The answer's body element (a SoapObject), set by the transport. */
	public Object bodyIn;
	/** The request, a SoapObject. */
	public Object bodyOut;

	public SoapEnvelope(int version)
	{
		this.version = version;
	}

	public String EnvelopeNamespace()
	{
		return version >= VER12 ? ENV12 : ENV11;
	}
}
