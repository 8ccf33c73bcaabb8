/*
 * Shows one day's transactions in a list. The chosen day lives in m_day, m_month and m_year; it is
 * shown on the date button and can be changed with the date picker or the today and yesterday
 * buttons. Each query empties the list, shows the progress bar and starts a QueryTask on a new
 * thread. The task sends one SOAP request per platform for that date and parses each XML reply
 * into TR records. It reports back through m_handler with what 1 when at least one platform
 * answered and 0 otherwise, and the handler, on the UI thread, refills the shared adapter or shows
 * the error text.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TransactionsActivity extends Activity {

	/**
	 * m_month is zero-based as Calendar returns it (0 is January); it is shifted to one-based only
	 * when QueryTask builds the request string.
	 */
	private int m_day, m_month, m_year;
	static final int DATE_DIALOG_ID = 999;
	/**
	 * Created in onCreate on the UI thread's looper, so messages the worker sends are handled on
	 * the UI thread; it must exist before any query starts because QueryTask posts through it.
	 */
	Handler m_handler = null;
	/**
	 * One adapter serves the activity's whole life; each successful query clears and refills its
	 * list in place instead of creating a new adapter.
	 */
	private tAdapter m_adapter;
	/**
	 * It stays true here, so HideProgressBar always brings the date button back as well.
	 */
	private boolean m_btnDateVisible = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transactions);
		
		setCurrentDate();
		ActualizarFechaEnBoton();
		
		// This list becomes the adapter's data and is changed in place by clearData and
		// AddElements.
		List<TR> m_trl = new ArrayList<TR>();
		m_adapter = new tAdapter(getApplicationContext(), m_trl);
		// Looper.myLooper() is the main looper here because onCreate runs on the UI thread.
		m_handler = new Handler(Looper.myLooper()) {
		    @Override
		    public void handleMessage(Message inputMessage) {
		    	QueryTask queryTask = (QueryTask) inputMessage.obj;
		    	// what 1 means at least one platform returned a parsed reply; what 0 means none
		    	// did, and error_desc holds the text of the last failure.
		    	if (inputMessage.what == 1) {
		    		// The task's transactions replace the list here, on the UI thread.
		    		m_adapter.clearData();
		    		m_adapter.AddElements(queryTask.m_trl);
		    		OnSuccessGettingTransactions();
		    	}
		    	else if (inputMessage.what == 0)
		    		OnErrorGettingTransactions(queryTask.error_desc);
		    }
		};

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.transactions, menu);
		return true;
	}

	/**
	 * Returning to the screen shows the stored date again and reruns the query for it, so the list
	 * is not left stale.
	 */
	public void onRestart() {
		super.onRestart();
		//Hay que refrescar la interfaz
    	ActualizarFechaEnBoton();
    	OnClickDoQuery(findViewById(R.id.QueryTransactions));
	}	

	/**
	 * Loads today's date from the device's default calendar; onCreate calls this before the first
	 * button update.
	 */
	public void setCurrentDate() {
		final Calendar c = Calendar.getInstance();
		m_year = c.get(Calendar.YEAR);
		m_month = c.get(Calendar.MONTH);
		m_day = c.get(Calendar.DAY_OF_MONTH);
		
	}
	
	/**
	 * Builds a Calendar from the stored fields only to get the short month name in the default
	 * locale, then labels the button as month name, day and year joined by hyphens with a trailing
	 * space; the day is not zero-padded.
	 */
	public void ActualizarFechaEnBoton() {
		Calendar cal = Calendar.getInstance();
		cal.set( m_year, m_month, m_day );
		   
		String monthName = new SimpleDateFormat("MMM").format(cal.getTime());
		
		Button tvDisplayDate = (Button) findViewById(R.id.btnChangeDate);
		tvDisplayDate.setText(new StringBuilder()
		.append(monthName).append("-").append(m_day)
		.append("-").append(m_year).append(" "));			
	}
	
	/**
	 * Managed dialog: Android calls onCreateDialog with this id to build the picker, starting it
	 * at the stored date.
	 */
	public void OnClickSetDate(View v) {
		showDialog(DATE_DIALOG_ID);
	}
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Any id other than DATE_DIALOG_ID yields null, so no dialog is shown.
    	switch (id) {
    	case DATE_DIALOG_ID:
    	    // set date picker as current date
    	    return new DatePickerDialog(this, datePickerListener, m_year,
    	    m_month, m_day);
	    }
	    return null;
    }

    /**
     * Copies the picked date into the fields, relabels the button and queries at once; it passes
     * null because OnClickDoQuery does not read its view argument.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener 
    = new DatePickerDialog.OnDateSetListener() 
    {
	    // called when a date is chosen in the dialog
	    public void onDateSet(DatePicker view, int selectedYear,
	    int selectedMonth, int selectedDay) {
		    m_year = selectedYear;
		    m_month = selectedMonth;
		    m_day = selectedDay;
		    ActualizarFechaEnBoton();
		    OnClickDoQuery(null);
	    }
    };
	
    /**
     * Restores the two query buttons, and the date button when m_btnDateVisible is set. INVISIBLE
     * is used on the spinner so it keeps its layout space and the screen does not shift.
     */
    private void HideProgressBar() {
		View v = findViewById(R.id.progressBar1);
	    v.setVisibility(View.INVISIBLE);
		findViewById(R.id.QueryTransactions).setVisibility(View.VISIBLE);
		findViewById(R.id.QueryTransactionsAyer).setVisibility(View.VISIBLE);
		if (m_btnDateVisible) {
			findViewById(R.id.btnChangeDate).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * All three buttons are hidden while a query runs, so a second query cannot be started from
	 * them until the handler calls HideProgressBar.
	 */
	private void ShowProgressBar() {
		View v = findViewById(R.id.progressBar1);
	    v.setVisibility(View.VISIBLE);
	    findViewById(R.id.QueryTransactions).setVisibility(View.INVISIBLE);
	    findViewById(R.id.QueryTransactionsAyer).setVisibility(View.INVISIBLE);
	    findViewById(R.id.btnChangeDate).setVisibility(View.INVISIBLE);
	}
	
	public void OnClickDoQuery(View v) {
		
		//Limpia el adaptador hay que bloquear la vista mientras se realiza la descarga
		ListView lv = (ListView) findViewById(R.id.TransactionsListView);

		// Detaching the adapter empties the visible list; OnSuccessGettingTransactions later finds
		// a null adapter and attaches m_adapter again.
		lv.setAdapter(null);
		
		ShowProgressBar();
		try {
			// The task reads m_day, m_month and m_year when it runs, so the date stored before
			// this call is the one queried.
			Thread t = new Thread(new QueryTask(this));
			t.start();
		} catch (Exception ex) {
			HideProgressBar();
		}
	}

	/**
	 * Same as setCurrentDate, followed by a relabel and a query for today.
	 */
	public void OnClickDoQueryHoy(View v) {
		final Calendar c = Calendar.getInstance();
		m_year = c.get(Calendar.YEAR);
		m_month = c.get(Calendar.MONTH);
		m_day = c.get(Calendar.DAY_OF_MONTH);
	    
	    ActualizarFechaEnBoton();
		OnClickDoQuery(v);
	}

	public void OnClickDoQueryAyer(View v) {
		final Calendar c = Calendar.getInstance();
		// Calendar.add carries into month and year, so on the first day of a month the result is
		// the last day of the previous month.
		c.add(Calendar.DAY_OF_MONTH, -1);
		m_year = c.get(Calendar.YEAR);
		m_month = c.get(Calendar.MONTH);
		m_day = c.get(Calendar.DAY_OF_MONTH);
	    
	    ActualizarFechaEnBoton();
		OnClickDoQuery(v);		
	}
	
	/**
	 * Called from the handler with the task's error_desc, which holds the last platform's
	 * exception message or the invalid-account text.
	 */
	public void OnErrorGettingTransactions(String errorMsg) {
	    HideProgressBar();
	    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Parses one whole XML reply and shows it through a new adapter. When parsing throws, the
	 * exception is caught and the list keeps whatever adapter it had.
	 */
	private void OnSuccessGettingTransactions(String xmlResponse) {

		HideProgressBar();
		try {
			List<TR> trl = TR.parse(xmlResponse);
			
			tAdapter adapter = new tAdapter(getApplicationContext(), trl);

			ListView lv = (ListView) findViewById(R.id.TransactionsListView);

			lv.setAdapter(adapter);
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Runs on the UI thread through m_handler after it has filled m_adapter.
	 */
	private void OnSuccessGettingTransactions() {
		HideProgressBar();
		ListView lv = (ListView) findViewById(R.id.TransactionsListView);
		// After OnClickDoQuery the adapter is null, so the first branch reattaches m_adapter; the
		// else branch covers a list that still has it attached and only needs a redraw.
		if (lv.getAdapter() == null)
			lv.setAdapter(m_adapter);
		else
			m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Adapter over a list of TR, drawn with the transaction_row layout; the row position doubles
	 * as the item id.
	 */
	static class tAdapter extends BaseAdapter {
		/**
		 * Static, so each new tAdapter replaces the inflater shared by all instances.
		 */
		private static LayoutInflater inflater = null;
		
		Context context;
		List<TR> data;

		public tAdapter(Context context, List<TR> data) {
			this.context = context;
			this.data = data;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Appends without removing duplicates; the handler calls clearData first so one query's
		 * results do not pile onto the previous one's.
		 */
		public void AddElements(List<TR> moreData) {
			data.addAll(moreData);
		}
		
		public int getCount() {
			return data.size();
		}
		
		public void clearData() {
			data.clear();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		/**
		 * Reuses convertView when one is given, so only new rows are inflated. Every text is set
		 * on each call because a recycled row still holds the previous item's values.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			TR tr = data.get(position);

			View vi = convertView;

			if (vi == null) {
				vi = inflater.inflate(R.layout.transaction_row, null);
			}

			int bkcolor;
			
			// The background follows the result text: FRACASO gives dark red, EXITO dark green,
			// and any other value, including the default "", blue.
			if (tr.res.equals("FRACASO"))
				bkcolor = Color.rgb(86, 13, 13);
			else if (tr.res.equals("EXITO"))
				bkcolor = Color.rgb(30, 71, 26);
			else
				bkcolor = Color.rgb(9, 102, 173);
						
			vi.setBackgroundColor(bkcolor);

			TextView tvCia;
			tvCia = ((TextView) vi.findViewById(R.id.tr_cia));
			tvCia.setText(tr.cia);

			TextView tvCel;
			tvCel = ((TextView) vi.findViewById(R.id.tr_cel));
			tvCel.setText(tr.cel);

			TextView tvAmount;
			tvAmount = ((TextView) vi.findViewById(R.id.tr_amount));
			// amount is a float, so a value of 50 is shown as "$50.0".
			tvAmount.setText("$" + tr.amount);

			TextView tvAut;
			tvAut = ((TextView) vi.findViewById(R.id.tr_aut));
			tvAut.setText("Aut:" + tr.aut);

			TextView tvComments;
			tvComments = ((TextView) vi.findViewById(R.id.tr_comments));
			tvComments.setText(tr.comments);

			TextView tvDate;
			tvDate = ((TextView) vi.findViewById(R.id.tr_date));
			tvDate.setText(tr.date);

			TextView tvId;
			tvId = ((TextView) vi.findViewById(R.id.tr_id));
			tvId.setText("ID de transaccion:" + tr.id);

			return vi;
		}
	}
	
	/**
	 * One transaction record. The constructor sets every field to 0 or "", so any element missing
	 * from the XML leaves that default in place.
	 */
	static class TR {
		public long id;
		public String date;
		public String cia;
		public String cel;
		public float amount;
		public String res;
		public String aut;
		public String usr;
		public String comments;
		/**
		 * With namespace processing off, a null namespace lets require match on the element name
		 * alone.
		 */
		private static final String namespace = null;

		public TR() {
			this.id = 0;
			this.date = "";
			this.cia = "";
			this.cel = "";
			this.amount = 0;
			this.res = "";
			this.aut = "";
			this.usr = "";
			this.comments = "";
		}

		public static List<TR> parse(String in) throws XmlPullParserException,
				IOException {
			InputStream stream;

			// The string is encoded as UTF-8 bytes, and the null encoding given to setInput lets
			// the parser take the encoding from the XML declaration.
			stream = new ByteArrayInputStream(in.getBytes("UTF-8"));

			return parse(stream);
		}

		private static List<TR> parse(InputStream in)
				throws XmlPullParserException, IOException {

			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(in, null);
				// nextTag moves to the first start tag, which readRoot requires to be root;
				// anything else makes require throw XmlPullParserException.
				parser.nextTag();
				return readRoot(parser);
			} finally {
				in.close();
			}
		}

		/**
		 * Reads root's children until root's end tag: each tr becomes a TR, any other element is
		 * skipped with everything inside it, and text between elements is ignored.
		 */
		private static List<TR> readRoot(XmlPullParser parser)
				throws XmlPullParserException, IOException {

			List<TR> entries = new ArrayList<TR>();
			parser.require(XmlPullParser.START_TAG, namespace, "root");

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("tr")) {
					entries.add(readTR(parser));
				
				} else {
					skip(parser);
				}
			}

			return entries;
		}
		
		/**
		 * Same loop one level down. Known child names fill fields, and a repeated child overwrites
		 * the earlier value. id and amount are parsed as numbers, so non-numeric or empty text
		 * throws NumberFormatException to the caller. Unknown children are skipped.
		 */
		private static TR readTR(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			
			parser.require(XmlPullParser.START_TAG, namespace, "tr");
			
			TR tr = new TR();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("id")) {
					tr.id = Long.parseLong(readGeneralString(parser, "id"));
				} else if (name.equals("date")) {
					tr.date = readGeneralString(parser, "date");
				} else if (name.equals("cia")) {
					tr.cia = readGeneralString(parser, "cia");
				} else if (name.equals("cel")) {
					tr.cel = readGeneralString(parser, "cel");
				} else if (name.equals("amount")) {
					tr.amount = Float.parseFloat(readGeneralString(parser, "amount"));
				} else if (name.equals("res")) {
					tr.res = readGeneralString(parser, "res");
				} else if (name.equals("aut")) {
					tr.aut = readGeneralString(parser, "aut");
				} else if (name.equals("usr")) {
					tr.usr = readGeneralString(parser, "usr");
				} else if (name.equals("comments")) {
					tr.comments = readGeneralString(parser, "comments");
				} else {
					skip(parser);
				}
			}
			return tr;
		}

		/**
		 * The element must hold plain text only: after readText the parser has to sit on the
		 * matching end tag, so a nested element makes require throw.
		 */
		private static String readGeneralString(XmlPullParser parser,
				String xmlElementName) throws IOException,
				XmlPullParserException {

			parser.require(XmlPullParser.START_TAG, namespace, xmlElementName);
			String value = readText(parser);
			parser.require(XmlPullParser.END_TAG, namespace, xmlElementName);
			return value;
		}

		/**
		 * For <cia></cia> or <cia/>, next() returns END_TAG at once, so the result stays "" and
		 * the parser is already on the end tag. For <amount>12.5</amount> the text "12.5" is read,
		 * and nextTag moves on to the end tag.
		 */
		private static String readText(XmlPullParser parser) throws IOException,
				XmlPullParserException {

			String result = "";
			if (parser.next() == XmlPullParser.TEXT) {
				result = parser.getText();
				parser.nextTag();
			}
			return result;
		}

		private static void skip(XmlPullParser parser)
				throws XmlPullParserException, IOException {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			// depth counts open elements, starting at 1 for the current start tag. For <x><y/></x>
			// the events are start y (2), end y (1) and end x (0), which leaves the parser on x's
			// end tag as the calling loops expect.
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

	/**
	 * Runs on a worker thread, reads the outer activity's date fields and collects the
	 * transactions of every platform in its own m_trl.
	 */
	class QueryTask implements Runnable {
		private static final String METHOD_NAME = "GetTransactions";
		private static final String NAMESPACE = "http://recargas.example/";
		private static final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

		/**
		 * Each failing platform overwrites this, so only the last failure is reported.
		 */
		public String error_desc;
		/**
		 * Filled on the worker thread and read by the handler only after the completion message
		 * arrives; that message is what hands the list from one thread to the other.
		 */
		List<TR> m_trl = new ArrayList<TR>();
		private TransactionsActivity m_a;
		public QueryTask(TransactionsActivity la) {
			m_a = la;
			error_desc = "";
		}
		
		/**
		 * Returns true only when the reply contains "<root>" and parses. Any other reply, or any
		 * exception from the URL lookup, the call, the cast or parsing, sets error_desc and
		 * returns false.
		 */
		private boolean GetTransactionFromPlatform(ATRecargaApp.Platform platform) {
			try {
				final String URL = ATRecargaApp.GetApp().WS_machinesUrl(platform);
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				String username = ((ATRecargaApp) m_a.getApplication()).username;
				String password = ((ATRecargaApp) m_a.getApplication()).password;
							
				// Day and month are padded to two digits, and the month is shifted up by one from
				// Calendar's zero-based value, so January is sent as 01.
				String ddMMyyyy = String.format("%02d/%02d/%04d", m_day, m_month+1, m_year);
				
				request.addProperty("user", username);
				request.addProperty("password", password);
				request.addProperty("ddMMyyyy", ddMMyyyy);
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
				// dotNet makes ksoap2 serialize the request in the style .NET web services expect.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
				androidHttpTransport.call(SOAP_ACTION, envelope);

				// The reply is expected as one primitive holding the XML text; any other response
				// type throws ClassCastException, which the catch below turns into an error.
				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
				String xml = response.toString();
				if (xml.contains("<root>")) {
					
					List<TR> trl = TR.parse(xml);
					
					m_trl.addAll(trl);
					
					return true;
				}
				else
					error_desc = "Cuenta de usuario invalida";
			}
			catch (Exception ex) {
				error_desc = ex.getMessage();
			}
			return false;
		}
		
		public void run() {
			
			boolean atleastone = false;
			
			//for para realizar la llamada de cada plataforma....
			for (ATRecargaApp.Platform platform : ATRecargaApp.Platform.values()) {
				if (GetTransactionFromPlatform(platform))
					atleastone = true;
			}
			// The task itself travels as the message object, so the handler can read m_trl or
			// error_desc from it.
			Message completeMessage = m_a.m_handler.obtainMessage(atleastone ? 1 : 0, this);
            completeMessage.sendToTarget();
		}
	}
}
