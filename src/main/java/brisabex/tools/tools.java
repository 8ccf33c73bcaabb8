package brisabex.tools;

public class tools {
	/**
	 * Returns the text between the first <tag> and the </tag> after it, or "" when either is
	 * absent.
	 */
	public static String GetXMLContentForTag(String xml, String tag)
	{
		int start = xml.indexOf("<" + tag + ">");
		if (start < 0)
			return "";
		start += tag.length() + 2;
		int end = xml.indexOf("</" + tag + ">", start);
		if (end < 0)
			return "";
		return xml.substring(start, end);
	}
}
