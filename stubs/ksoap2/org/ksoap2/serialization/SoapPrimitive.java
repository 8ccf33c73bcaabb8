/*
 * Stand-in for ksoap2-android's SoapPrimitive: an element of the answer that holds only text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private String m_name;
	private String m_value;

	public SoapPrimitive(String namespace, String name, String value)
	{
		m_name = name;
		m_value = value;
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public String toString()
	{
		return m_value;
	}
}
