/*
 * Fetches operator records from every platform and stores the combined list on the app.
 * InitOperatorsList saves the app in m_app and starts a QueryTask on a new thread. The task's
 * constructor clears the app's bolsa and operator list, and run posts a SOAP request to each
 * platform, parses each reply and stores the merged result. During parsing, a bolsa element is
 * written into m_app and the operators element becomes Operator objects; each read helper leaves
 * the parser on the END_TAG of the element it consumed. GetOperator then looks up a stored record
 * by id.
 */
package brisabex.ganemas;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Operator {
	/**
	 * Passed to require as null so that only the event type and element name are checked, not the
	 * namespace.
	 */
	private static final String namespace = null;

	/**
	 * Set by InitOperatorsList before the worker thread starts, because parse writes bolsa through
	 * it.
	 */
	private static ATRecargaApp m_app = null;

	public int operator_id;
	public String name;
	public String accountName;
	public String accountRegex;
	public String amount;

	/**
	 * Returns the first record in the app's list with this id, or null if none matches. Any
	 * exception is swallowed and also gives null, including the one from a list that is still null
	 * while a query runs.
	 */
	public static Operator GetOperator(int operator_id)
	{
		Operator op;
		try
		{
			List<Operator> ops = ATRecargaApp.GetApp().GetOperatorsList();
			for(Iterator<Operator> it = ops.iterator(); it.hasNext();)
			{
				op = it.next();
				if (op.operator_id == operator_id)
					return op;
			}
		}
		catch(Exception e)
		{			
		}
		
		return null;
	}
	
	
	/**
	 * The reply string is turned into UTF-8 bytes for the stream-based parse.
	 */
	protected static List<Operator> parse(String in) throws XmlPullParserException, IOException {

		InputStream stream = new ByteArrayInputStream(in.getBytes("UTF-8"));

		return parse(stream);

	}
	
	private static List<Operator> parse(InputStream in) throws XmlPullParserException, IOException {
		// Stays empty and is returned as it is when the reply has no operators element.
		List<Operator> operators = new ArrayList<Operator>();
		try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);

			String xmlTagName;
			
			int eventType = 0;

			// Reads events until the operators element or the end of the reply. A bolsa element met
			// before it is stored on the app held in m_app, and elements after operators are never read.
			while (eventType != XmlPullParser.END_DOCUMENT){
				// recupera el siguiente evento
				eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG)
				{

					// recupera el nombre de la etiqueta XML
					xmlTagName = parser.getName();

					if (xmlTagName.equals("bolsa"))
					{
						m_app.bolsa = readGeneralString(parser,"bolsa");

					}
					else if (xmlTagName.equals("operators"))
					{

						operators = readList(parser);
						break;						
					}
				}
			}

		} finally {
			in.close();
		}

		return operators;
	}


	/**
	 * Expects the parser on the operators START_TAG. Each child is either read whole by
	 * readOperator or passed whole to skip, so the first END_TAG the loop meets is the closing tag
	 * of operators itself.
	 */
	private static List<Operator> readList(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<Operator> entries = new ArrayList<Operator>();

		parser.require(XmlPullParser.START_TAG, namespace, "operators");
		while (parser.next() !=  XmlPullParser.END_TAG) {
			if (parser.getEventType() !=  XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equals("Operator")) {
				entries.add(readOperator(parser));
			} else {
				skip(parser);
			}
		}  
		return entries;
	}

	/**
	 * Fields whose elements are absent keep the Java defaults: 0 for operator_id and null for the
	 * strings. A non-numeric operator_id throws NumberFormatException, which ends the parse of the
	 * whole reply.
	 */
	private static Operator readOperator(XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, namespace, "Operator");
		Operator operator = new Operator();
		while (parser.next() !=  XmlPullParser.END_TAG) {
			if (parser.getEventType() !=  XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the specific tags
			if (name.equals("operator_id")) {
				operator.operator_id = Integer.parseInt(readGeneralString(parser,"operator_id"));
			} else if (name.equals("name")) {
				operator.name =  readGeneralString(parser, "name");
			} else if (name.equals("accountName")) {
				operator.accountName =  readGeneralString(parser, "accountName");
			} else if (name.equals("accountRegex")) {
				operator.accountRegex =  readGeneralString(parser, "accountRegex");
			} else if (name.equals("amount")) {
				operator.amount =  readGeneralString(parser, "amount");
			} else {
				skip(parser);
			}
		}
		return operator;
	}
	
	// Retrieves generic strings from xml tags
	private static String readGeneralString(XmlPullParser parser, String xmlElementName) throws IOException, XmlPullParserException {
		// Any nesting other than START_TAG, text, END_TAG for the named element makes require
		// throw XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, namespace, xmlElementName);

		String val = readText(parser);

		parser.require(XmlPullParser.END_TAG, namespace, xmlElementName);

		return val;
	}
	
	// Extracts text values from XML tags
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {

		// An empty element gives "" because next() lands directly on its END_TAG. After a TEXT
		// event, nextTag moves on to the END_TAG that the caller's require expects.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	// Skips tags
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Must start on a START_TAG. depth counts the elements still open: for <a><b/></a> it goes
		// 1, 2, 1, 0, and the parser is left on </a>.
		if (parser.getEventType() !=  XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case  XmlPullParser.END_TAG:
				depth--;
				break;
			case  XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	private static class QueryTask implements Runnable {
	
		/**
		 * Runs on the thread that calls InitOperatorsList, so the reset is complete before the
		 * worker starts. Readers see a null list until run stores the new one.
		 */
		public QueryTask()
		{
			// Reset the balance and the operator list before querying
			ATRecargaApp app = ATRecargaApp.GetApp();

			app.bolsa = "";
			app.SetOperatorsList(null);
		}

		// Escapes XML special characters in values placed into the request body
		private static String escapeXml(String s)
		{
			// A null credential yields null, which string concatenation writes into the body as
			// the text null.
			if (s == null)
				return null;
			// & must be replaced first, or the & of every later entity would be escaped again, so
			// "<" would end up as "&amp;lt;".
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
		}
		
		/**
		 * Sends the escaped credentials in a SOAP 1.2 GetOperators request to the platform's index
		 * URL and parses the whole reply body. Network errors are logged and other errors are
		 * swallowed; both return null.
		 */
		private List<Operator> GetOperatorsForPlatform(ATRecargaApp.Platform platform)
		{
			try
			{
				ATRecargaApp app = ATRecargaApp.GetApp();
				
				String url = app.WS_indexUrl(platform);
				HttpClient httpclient = new DefaultHttpClient();


				HttpPost httppost = new HttpPost(url);
				StringEntity se;

				try {
					se = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
							"xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><GetOperators xmlns=\"http://brisabex.org/\">" +
							"<req><AuthenticationId>" + escapeXml(app.username) + "</AuthenticationId>" +
							"<AuthenticationPassword>" + escapeXml(app.password) + "</AuthenticationPassword>" +
							"</req>" +
							"</GetOperators>" +
							"</soap12:Body></soap12:Envelope>","UTF-8");

					se. setContentType("application/soap+xml");
					httppost.setEntity(se);
					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity resEntity =  httpresponse.getEntity();
					String xml = EntityUtils.toString(resEntity);

					return parse(xml);

				} catch (ClientProtocolException e) {
					Log.d("ATRecargas", "ATRecargas.Operator() " + e.getMessage());
				} catch (IOException e) {
					Log.d("ATRecargas", "ATRecargas.Operator() " + e.getMessage());
				}
			}
			catch(Exception e)
			{				
			}
			return null;

				
		}
		
		@Override
		public void run() {

			try
			{
				List<Operator> opers = new ArrayList<Operator>();
				
				// Platforms are queried one after another in their declaration order, and records
				// keep that order.
				for(ATRecargaApp.Platform platform : ATRecargaApp.Platform.values())
				{
					try
					{
						// When a platform's query returns null, addAll throws; the catch drops
						// that platform and the loop goes on.
						List<Operator> op = GetOperatorsForPlatform(platform);
						opers.addAll(op);
					}
					catch(Exception e)
					{
						
					}
				}

				ATRecargaApp.GetApp().SetOperatorsList(opers);				
			}
			catch(Exception e)
			{
				
			}
		}
	}

	/**
	 * Returns at once, and the list appears on the app only when the worker finishes. A later call
	 * resets the list and starts another worker.
	 */
	public static void InitOperatorsList()
	{
		
		m_app = ATRecargaApp.GetApp();

		try
		{
			QueryTask qt = new QueryTask();
			Thread t = new Thread(qt);
			t.start();
		}
		catch(Exception e)
		{
			
		}
	}
}
