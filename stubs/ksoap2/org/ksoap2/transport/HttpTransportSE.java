/*
 * Stand-in for ksoap2-android's HttpTransportSE: POSTs the envelope to the service URL with the
 * SOAP action and reads the answer back into the envelope.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private String m_url;
	private int m_timeout;

	public HttpTransportSE(String url)
	{
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout)
	{
		m_url = url;
		m_timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException
	{
		SoapSerializationEnvelope sse = (SoapSerializationEnvelope) envelope;
		byte[] request = sse.RequestXml().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(m_url).openConnection();
		try {
			connection.setConnectTimeout(m_timeout);
			connection.setReadTimeout(m_timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			if (envelope.version >= SoapEnvelope.VER12)
				connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
			else
			{
				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				connection.setRequestProperty("SOAPAction", soapAction);
			}
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			// A SOAP fault comes with status 500 and its envelope in the error stream.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				throw new IOException("HTTP " + connection.getResponseCode());
			try {
				sse.ParseResponse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
