/*
 * Loads the product catalogue from every platform into the app. InitProductList starts a
 * GetSkuListTask thread. The task calls GetSkuListFromPlatform for each platform in declaration
 * order, appends each non-null result and stores the merged list on the app. Each platform call
 * sends a ksoap2 GetSkuList request with the app's credentials and takes the string form of the
 * response as an XML document. parse walks that document's root element and turns each product
 * child into a Product through the per-field read helpers.
 */
package brisabex.ganemas;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Product {
	public String name;
	public String sku;
	public float monto;
	public String info;	
	public int opid;	
	public String regex = "^[0-9]{10}$";
	public float costo = 0.0f;
	public int stype = 0;
	
	private static final String namespace = null;
	
		
	public Product(String product_name, String product_sku, String product_monto, String product_info, int operator_id, String regex, float costo, int stype) {
		this.name = product_name;
		this.sku = product_sku;
		// Parsed here rather than in readMonto. A missing monto (null) throws NullPointerException
		// and a non-numeric one throws NumberFormatException; either ends the parse of that
		// platform's whole reply.
		this.monto = Float.parseFloat(product_monto);
		this.info = product_info;
		this.opid = operator_id;
		this.regex = regex;
		this.costo = costo;
		this.stype = stype;
	}

	
	private static final String SOAP_ACTION = "http://tempuri.org/GetSkuList";
	private static final String METHOD_NAME = "GetSkuList";
	private static final String NAMESPACE = "http://tempuri.org/";

	/**
	 * Any failure, whether network, SOAP fault or parsing, is logged and gives null instead of a
	 * partial list.
	 */
	private static List<Product> GetSkuListFromPlatform(ATRecargaApp.Platform platform)
	{
		List<Product> list = null;
		try
		{
			ATRecargaApp app = ATRecargaApp.GetApp();
			
			String TRANSACT_URL = app.WS_transactUrl(platform);
	    	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	 
			String username = app.username;
			String password = app.password;
	    	
	    	request.addProperty("username", username);
	   		request.addProperty("password", password);
	    	
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			// Sets ksoap2's .NET compatibility mode for how the request is serialised.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
	    	
    		HttpTransportSE ht;
	 
	    	ht = new HttpTransportSE(TRANSACT_URL);
	 
	    	ht.call(SOAP_ACTION, envelope);
	    	// The response text must be a whole XML document whose outer element is root.
	    	String str = envelope.getResponse().toString();
	    	
	    	list = parse(str);
		}
		catch(Exception e)
		{
			Log.d("Products", String.valueOf(e.getMessage()));
		}
    	
    	return list;

	}

	/**
	 * Returns at once; the list replaces the app's product list only after every platform has been
	 * asked.
	 */
	public static void InitProductList()
	{
		GetSkuListTask qt = new GetSkuListTask();
		Thread t = new Thread(qt);
		t.start();
	}
	
	
	/**
	 * Null lists from failing platforms are left out, so the stored list holds the products of
	 * whichever platforms answered. An exception elsewhere leaves the app's list unchanged.
	 */
	private static final class GetSkuListTask implements Runnable {
		
		@Override
		public void run() {
			try
			{
				List<Product> p = new ArrayList<Product>();
				
				for(ATRecargaApp.Platform platform : ATRecargaApp.Platform.values())
				{
					List<Product> p1 = GetSkuListFromPlatform(platform);
					if (p1 != null)
						p.addAll(p1);
				}
				
				ATRecargaApp.GetApp().SetProductList(p);
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	private static List<Product> parse(String in) throws XmlPullParserException, IOException {
		InputStream stream = new ByteArrayInputStream(in.getBytes("UTF-8"));

		return parse(stream);
	}
	
	private static List<Product> parse(InputStream in) throws XmlPullParserException, IOException {
		

		try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves past the XML declaration and whitespace to the first element, so readRoot
			// starts on its START_TAG.
			parser.nextTag();
			
			return readRoot(parser);

		} finally {
			in.close();
		}

	}
	// Handles and extracts the root parent tag
	private static List<Product> readRoot(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Null results from readProduct are left out, and children other than product are skipped
		// whole.
		List<Product> entries = new ArrayList<Product>();

		parser.require(XmlPullParser.START_TAG, namespace, "root");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("product")) {
				Product product = readProduct(parser);				
				if (product != null)
					entries.add(product);
			} else {
				skip(parser);
			}
		}  
		return entries;
	}

	private static Product readProduct(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "product");
		String pname = null;
		String sku = null;
		String monto = null;
		String info = null;
		// These defaults apply when the product element lacks the matching child; regex falls back
		// to exactly ten digits.
		String regex = "^[0-9]{10}$";
		int opid = 0;
		int stype = 0;
		float costo = 0.00f;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("name")) {
				pname = readName(parser);
			} else if (name.equals("sku")) {
				sku = readSku(parser);
			} else if (name.equals("monto")) {
				monto = readMonto(parser);					
			} else if (name.equals("info")) {
				info = readInfo(parser);					
			} else if (name.equals("costo")) {
				costo = readCosto(parser);					
			} else if (name.equals("regex")) {
				regex = readRegex(parser);					
			} else if (name.equals("stype")) {
				stype = readSType(parser);					
			} else if (name.equals("opid")) {
				opid = readOpID(parser);					
			} else {
				skip(parser);
			}
		}
		
		if (opid == 3)
		{
			// Products of operator 3 are skipped
			return null;
		}
		
		return new Product(pname,sku,monto,info,opid,regex,costo,stype);
	}

	private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "name");
		String name = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, "name");
		return name;
	}

	private static String readInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "info");
		String info = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, "info");
		return info;
	}

	private static String readRegex(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "regex");
		String regex = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, "regex");
		return regex;
	}

	
	private static String readMonto(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "monto");
		String monto = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, "monto");
		return monto;
	}

	private static float readCosto(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "costo");
		// An empty or non-numeric costo throws NumberFormatException and ends the whole parse. A
		// missing costo keeps 0.
		float costo = Float.parseFloat(readText(parser));
		parser.require(XmlPullParser.END_TAG, namespace, "costo");
		return costo;
	}

	private static int readSType(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "stype");
		// Same failure rule as costo: empty or non-numeric text throws, while a missing element
		// keeps 0.
		int stype = Integer.parseInt(readText(parser));
		parser.require(XmlPullParser.END_TAG, namespace, "stype");
		return stype;
	}

	
	private static int readOpID(XmlPullParser parser) throws IOException, XmlPullParserException {
		int opid = 0;
		parser.require(XmlPullParser.START_TAG, namespace, "opid");
		try{
			// Unlike costo and stype, an empty or non-numeric opid is tolerated and becomes 0. The
			// product is then kept, and the list screen shows it only when all operators are
			// listed.
			opid = Integer.parseInt(readText(parser));
		}catch(NumberFormatException e) {

		}
		parser.require(XmlPullParser.END_TAG, namespace, "opid");
		return opid;
	}

	private static String readSku(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "sku");
		String sku = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, "sku");
		return sku;
	}

	// Extracts text values from XML tags
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Returns "" for an empty element. After text, nextTag leaves the parser on the END_TAG
		// that the caller requires.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	//  Skips tags
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts open elements until the one skip started on is closed; for <a><b/></a> depth goes
		// 1, 2, 1, 0.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
