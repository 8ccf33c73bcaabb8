/*
 * Stand-in for ksoap2-android's SoapObject: a request (method name and its properties) or an
 * element of the answer that holds other elements.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private String m_namespace;
	private String m_name;
	private List<String> m_names = new ArrayList<String>();
	private List<Object> m_values = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		m_namespace = namespace;
		m_name = name;
	}

	public String getNamespace()
	{
		return m_namespace;
	}

	public String getName()
	{
		return m_name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		m_names.add(name);
		m_values.add(value);
		return this;
	}

	public int getPropertyCount()
	{
		return m_values.size();
	}

	public String getPropertyName(int index)
	{
		return m_names.get(index);
	}

	public Object getProperty(int index)
	{
		return m_values.get(index);
	}

	public Object getProperty(String name)
	{
		int index = m_names.indexOf(name);
		if (index < 0)
			throw new RuntimeException("illegal property: " + name);
		return m_values.get(index);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(m_name + "{");
		for (int ix = 0; ix < m_values.size(); ix++)
			sb.append(m_names.get(ix)).append("=").append(m_values.get(ix)).append("; ");
		return sb.append("}").toString();
	}
}
