/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: writes the request envelope of the
 * version asked and reads the answer's body into SoapObject / SoapPrimitive.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET services: the properties are qualified by the method's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = soapObject;
	}

	/**
	 * The first element inside the answer's body element, or null when there is none.
	 */
	public Object getResponse()
	{
		SoapObject body = (SoapObject) bodyIn;
		// With more than one element in the body, this stub still returns only the first, where
		// ksoap2 returns a Vector of them all.
		if (body == null || body.getPropertyCount() == 0)
			return null;
		return body.getProperty(0);
	}

	public String RequestXml()
	{
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(EnvelopeNamespace()).append("\"><v:Body>");
		sb.append("<").append(request.getName()).append(" xmlns=\"").append(Escape(request.getNamespace())).append("\">");
		for (int ix = 0; ix < request.getPropertyCount(); ix++)
		{
			String name = request.getPropertyName(ix);
			sb.append("<").append(name).append(dotNet ? "" : " xmlns=\"\"").append(">");
			sb.append(Escape(String.valueOf(request.getProperty(ix))));
			sb.append("</").append(name).append(">");
		}
		sb.append("</").append(request.getName()).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	/**
	 * Reads the answer envelope into bodyIn. A SOAP fault is thrown as an IOException with the
	 * fault's text.
	 */
	public void ParseResponse(InputStream in) throws IOException
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Body"))
					break;
			}
			if (parser.getEventType() != XmlPullParser.START_TAG || parser.nextTag() != XmlPullParser.START_TAG)
				throw new IOException("Respuesta SOAP sin cuerpo");
			if (parser.getName().equals("Fault"))
				throw new IOException(FaultText(parser));
			bodyIn = ReadElement(parser, true);
		} catch (XmlPullParserException ex) {
			throw new IOException(ex.getMessage());
		}
	}

	private static Object ReadElement(XmlPullParser parser, boolean asObject) throws XmlPullParserException, IOException
	{
		SoapObject so = asObject ? new SoapObject(parser.getNamespace(), parser.getName()) : null;
		String namespace = parser.getNamespace();
		String name = parser.getName();
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (so == null)
					so = new SoapObject(namespace, name);
				String child = parser.getName();
				so.addProperty(child, ReadElement(parser, false));
			}
			else if (parser.getEventType() == XmlPullParser.TEXT)
				text.append(parser.getText());
		}
		if (so != null)
			return so;
		return new SoapPrimitive(namespace, name, text.toString());
	}

	/** faultstring (SOAP 1.1) or Reason/Text (SOAP 1.2). */
	private static String FaultText(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String text = "SOAP Fault";
		int depth = 1;
		while (depth > 0)
		{
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
			{
				depth++;
				if (parser.getName().equals("faultstring") || parser.getName().equals("Text"))
				{
					text = parser.nextText();
					depth--;
				}
			}
			else if (event == XmlPullParser.END_TAG)
				depth--;
		}
		return text;
	}

	private static String Escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
