/*
 * Lets the user report a bank deposit: they pick a receiving account from a list loaded from a
 * SOAP service, enter reference, amount, deposit date and time, confirm, and the payment is posted
 * as a PayNotification SOAP request. Both network calls run on worker threads. Results and account
 * picks come back as Message objects to one Handler on the UI thread, where arg1 picks the kind of
 * event and arg2 carries a status code or an account id. The selected account id lives in the
 * activity and is read by the validation, the adapter's row icons and the request builder.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import brisabex.tools.tools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificacionPagoActivity extends Activity {

	/**
	 * Shared by the adapter to inflate rows; the adapter's constructor fills it only when it is
	 * still null.
	 */
	private LayoutInflater inflater = null;
	EditText  m_reference;
	EditText m_amount;
	/**
	 * Id of the chosen bank account, with 0 meaning none chosen; only the handler's arg1=2 branch
	 * changes it after onCreate.
	 */
	int m_bank_acount_id;
	DatePicker m_fechaDeposito;
	TimePicker m_horaDeposito;
	ListView m_cuentasLV;
	CuentasBancariasAdapter m_cuentasAdapter;
	/**
	 * Built in onCreate without an explicit Looper, so it is bound to the UI thread and worker
	 * threads can send it messages that touch views.
	 */
	Handler m_handler;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificacion_pago);

		m_bank_acount_id=0;	
		m_reference = (EditText)findViewById(R.id.reference);
		m_amount = (EditText)findViewById(R.id.amount); 
		m_fechaDeposito= (DatePicker)findViewById(R.id.fechaDeposito); 
		m_horaDeposito= (TimePicker)findViewById(R.id.horaDeposito);

		m_cuentasLV = (ListView)findViewById(R.id.ListCuentas);

		final TextView label_cuenta = (TextView)findViewById(R.id.label_cuenta);

		final LinearLayout linear_cuenta 	= (LinearLayout)findViewById(R.id.linear_cuenta);

		// The account list panel starts hidden; tapping the account label toggles it, and choosing
		// an account hides it again.
		linear_cuenta.setVisibility(View.GONE);

		label_cuenta.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(linear_cuenta.getVisibility()==View.GONE)
					linear_cuenta.setVisibility(View.VISIBLE);
				else
					linear_cuenta.setVisibility(View.GONE);

			}
		});

		m_cuentasAdapter = new CuentasBancariasAdapter(this);

		// Starts the background download of accounts; the list shows empty until the worker hands
		// over the parsed result.
		m_cuentasAdapter.Update();

		m_cuentasLV.setAdapter(m_cuentasAdapter);

		final Button m_aceptarBtn=(Button)findViewById(R.id.AceptBtn);

		// Message protocol: arg1=1 updates the accept button with arg2 as status (1 sending, 2
		// success, 3 failure, anything else reset); arg1=2 selects the account whose id is in
		// arg2.
		m_handler = new Handler(new Handler.Callback() {	
			public boolean handleMessage(Message msg) {
				switch(msg.arg1)
				{
				case 1:
					switch(msg.arg2)
					{
					case 1:
						m_aceptarBtn.setText("*** Notificando..  ***");
						m_aceptarBtn.setBackgroundColor(Color.GREEN);
						m_aceptarBtn.setFocusable(true);
						m_aceptarBtn.requestFocus();
						break;
					// Success also clears reference and amount so the same deposit is not sent
					// twice by accident.
					case 2:
						m_aceptarBtn.setEnabled(true);
						m_aceptarBtn.setBackgroundColor(Color.LTGRAY);
						m_aceptarBtn.setText("Aceptar.");
						m_reference.setText("");
						m_amount.setText("");
						ShowModalMessage("Notificacion EXITOSA","La notificacion ha sido registrada con exito");
						break;
					case 3:
						m_aceptarBtn.setEnabled(true);
						m_aceptarBtn.setBackgroundColor(Color.LTGRAY);
						m_aceptarBtn.setText("Aceptar.");
						ShowModalMessage("Notificacion ERROR","No se pudo notificar\nEs probable que el numero de referencia este repetido.");
						break;
					// Code 4, sent by the NO, OK and cancel paths, lands here and only restores
					// the button.
					default:
						m_aceptarBtn.setEnabled(true);
						m_aceptarBtn.setBackgroundColor(Color.LTGRAY);
						m_aceptarBtn.setText("Aceptar.");
						break;
					}
					break;
				case 2:
					// Stores the new id first so GetSelectedAccount and the redrawn rows, which
					// compare against it, see the new choice.
					m_bank_acount_id = msg.arg2;
					Cuenta c = m_cuentasAdapter.GetSelectedAccount();
					m_cuentasAdapter.notifyDataSetChanged();
					label_cuenta.setText("Cuenta "+c.m_cuenta);
					linear_cuenta.setVisibility(View.GONE);
					break;
				default:
					break;
				} 
				return false;
			} 

		});

	}

	/**
	 * Shows a one-button dialog whose OK only dismisses it.
	 */
	private void ShowModalMessage(String title,String msg) {
		// A reply that comes after the screen was left has no window to show on.
		if(isFinishing() || isDestroyed())
			return;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_notificacion_pago, menu);
		return true;
	}

	/**
	 * Runs on a worker thread; builds the SOAP envelope from the form and the selected account,
	 * posts it, and returns true only when the reply's success tag text is exactly "true"; any
	 * exception yields false.
	 */
	private boolean NotificaPagoWS() { 
		try  
		{   
			Cuenta cuenta = m_cuentasAdapter.GetSelectedAccount();
			ATRecargaApp app = ATRecargaApp.GetApp();
			// DatePicker months are zero-based, hence +1; seconds are always 0. For example hour
			// 9, minute 7, month index 2 give "09:07:00" and month "03".
			String ddmmyyhhmmss =String.format("%02d/%02d/%02d %02d:%02d:%02d", 
					m_fechaDeposito.getDayOfMonth(),
					m_fechaDeposito.getMonth()+1,
					m_fechaDeposito.getYear(),
					m_horaDeposito.getCurrentHour(),
					m_horaDeposito.getCurrentMinute(),
					0);
			String url = app.WS_machinesUrl(ATRecargaApp.Platform.default_platform);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			try { 
				httppost.addHeader("SOAPAction", "http://brisabex.org/PayNotification");
				// Text values go through htmlEncode so characters such as < or & do not break the
				// XML; the amount is inserted as is because OnClickBtnAceptar has already
				// rewritten it as a plain integer.
				String body= "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><PayNotification"+
						" xmlns=\"http://brisabex.org/\"><user>"+
						TextUtils.htmlEncode(app.username)+
						"</user><password>"+
						TextUtils.htmlEncode(app.password)+
						"</password><ddMMyyyyHHmmss>"+
						ddmmyyhhmmss+
						"</ddMMyyyyHHmmss><bank>"+
						TextUtils.htmlEncode(cuenta.m_banco)+
						"</bank><reference>"+
						TextUtils.htmlEncode(m_reference.getText().toString())+
						"</reference><amount>"+
						m_amount.getText().toString()+
						"</amount><carrier>0</carrier><bank_account>"+
						TextUtils.htmlEncode(cuenta.m_cuenta)+
						"</bank_account></PayNotification></soap:Body></soap:Envelope>";

				StringEntity se;
				se = new StringEntity(body, HTTP.UTF_8);
				se.setContentType("text/xml");   
				httppost.setEntity(se);    // Execute HTTP Post Request   
				HttpResponse httpresponse = httpclient.execute(httppost);
				HttpEntity resEntity = httpresponse.getEntity(); 
				String recibido =EntityUtils.toString(resEntity);
				// tools.GetXMLContentForTag pulls the text of the success element out of the raw
				// reply.
				String success = tools.GetXMLContentForTag(recibido,"success");

				if(success.equals("true"))
				{  
					return true;
				}
				else
				{
					return false;
				}
			} 
			catch (ClientProtocolException e) 
			{ 
				return false;
			} 
			catch (IOException e) 
			{  
				return false;
			}
		} 
		catch (Exception e)  
		{   
			// Catches anything else, such as a failure while reading the selected account or the
			// widgets, and reports it as a failed notification.
			return false;
		} 

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Bound as the accept button's click handler; validates the form, collecting every problem
	 * into one message, then shows either an error dialog or a confirmation whose SI starts the
	 * upload.
	 */
	public void OnClickBtnAceptar(View view)
	{
		boolean confirmar	=true;
		int monto = 0;
		String msg="";

		// Id 0 means no row has been tapped yet.
		if(m_bank_acount_id==0)
		{
			msg+=">Falta indicar cuenta";
			confirmar=false;
		}
		try
		{
			monto = Integer.parseInt(m_amount.getText().toString());
			if(monto<100)
			{
				msg+="\n>Monto mínimo 100";
				confirmar=false;
			}
			m_amount.setText(""+monto);
		}
		catch(Exception e)
		{
			msg+="\n>Monto Invalido";
			confirmar=false;
		}

		String reference = m_reference.getText().toString();
		reference = reference.trim(); 
		// The reference is trimmed first, so it needs at least four non-space-edged characters;
		// "ab" or "  abc " is rejected.
		if(reference.length()<=3)
		{
			msg+="\n>Referencia invalida";
			confirmar=false;
		}
		m_reference.setText(reference);
		// Null when no loaded account has the stored id, for example before the list has arrived.
		final Cuenta cuenta = m_cuentasAdapter.GetSelectedAccount();
		if(cuenta==null)
		{
			msg+="\n>Cuenta no seleccionada";
			confirmar=false;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The button is disabled before the dialog opens, so every exit from the dialog (SI, NO,
		// cancel) must send a status message that re-enables it.
		if(confirmar)
		{
			((Button)view).setEnabled(false);
			((Button)view).setText("Espere..");

			// Echoes the values exactly as they will be sent, so the user can check them before
			// confirming.
			msg =		"Cuenta:\t" + cuenta.m_cuenta +
					"\nBanco\t" + cuenta.m_banco +
					"\nEmpresa:\t" + cuenta.m_cliente +
					"\nReferencia:\t" + reference +
					"\nMonto:\t" + monto +
					"\ndd/mm/yyyy:\t" + m_fechaDeposito.getDayOfMonth()+"/"+(m_fechaDeposito.getMonth()+1)+"/"+m_fechaDeposito.getYear() +
					"\nHora:\t" + m_horaDeposito.getCurrentHour()+":"+m_horaDeposito.getCurrentMinute();
			builder.setTitle("Confirmar notificar");
			builder.setMessage(msg);
			// Add the buttons
			builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					builder.setMessage("Notificando, espere un momento por favor....\n");

					// The network call cannot run on the UI thread; its result is sent back as
					// arg1=1 with arg2 2 on success or 3 on failure.
					new Thread(new Runnable() { 
						public void run() 
						{


							final boolean rc = NotificaPagoWS();

							Message myMessage = new Message();
							myMessage.arg1=1;
							myMessage.arg2=rc?2:3;
							m_handler.sendMessage(myMessage);

						} 
					}).start(); 
 

					// Sent from the UI thread right after the worker starts, switching the button
					// to its "Notificando" look while the request is in flight.
					Message myMessage = new Message();
					myMessage.arg1=1;
					myMessage.arg2=1;
					m_handler.sendMessage(myMessage);
					dialog.dismiss();
				}
			});
			// Backing out of the dialog resets the button, as NO does.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Message myMessage = new Message();
					myMessage.arg1=1;
					myMessage.arg2=4;
					m_handler.sendMessage(myMessage);
				}
			});
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Message myMessage = new Message();
					myMessage.arg1=1;
					myMessage.arg2=4;
					m_handler.sendMessage(myMessage);
					dialog.dismiss();
				}
			});
		}
		else
		{
			builder.setTitle("ERROR datos ingresados");
			builder.setMessage(msg);
			// Add the buttons 
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// The button was not disabled on this path, but the reset message is harmless
					// and keeps every dialog exit the same.
					Message myMessage = new Message();
					myMessage.arg1=1;
					myMessage.arg2=4;
					m_handler.sendMessage(myMessage);
					dialog.dismiss();
				}
			});
		}
		// Create the AlertDialog
		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Backs the account ListView; holds the downloaded accounts and turns row taps into arg1=2
	 * handler messages instead of changing selection itself.
	 */
	class CuentasBancariasAdapter extends BaseAdapter 
	{
		NotificacionPagoActivity m_a;
		List<Cuenta> m_list;

		public CuentasBancariasAdapter(Context context)
		{
			// The context must be the activity, since the adapter later reads its selected id and
			// handler through m_a.
			m_a = (NotificacionPagoActivity)context; 
			m_list = new ArrayList<Cuenta>();
			// The inflater is created once for each screen, from its own context.
			if(inflater==null)
				inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * Linear search of the loaded list for the activity's selected id; returns null when none
		 * matches, including when the id is 0 and no account carries id 0.
		 */
		public Cuenta GetSelectedAccount()
		{
			Cuenta cuenta =null;
			for (Cuenta  c: m_cuentasAdapter.m_list ) {
				if(c.m_bank_account_id==m_bank_acount_id)
				{
					cuenta = c;
					break;
				}
			}
			return cuenta;
		}
		/**
		 * Fetches the account list on a new thread; on any failure the list is left empty and
		 * nothing is shown to the user.
		 */
		public void Update()
		{
			try
			{
				new Thread(new Runnable() { 
					public void run() 
					{
						ATRecargaApp app = ATRecargaApp.GetApp();
						m_list.clear(); 
						try {
							String url = app.WS_indexUrl(ATRecargaApp.Platform.default_platform);
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(url);
							httppost.addHeader("SOAPAction", "http://brisabex.org/GetDataSet");
							// Asks the service for a data set, with the query naming a bank table
							// plus the parent id held by the application object.
							String body="<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope " +
									"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
									"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
									"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetDataSet " +
									"xmlns=\"http://lomax.org/\"><request><username>"+TextUtils.htmlEncode(app.username)+"</username><password>" +
									TextUtils.htmlEncode(app.password)+"</password><licence></licence><sql_sentence>fa_banks|"+app.m_parentId+"" +
									"</sql_sentence><srcTable>any</srcTable></request></GetDataSet></soap:Body></soap:Envelope>";


							StringEntity se = new StringEntity(body, HTTP.UTF_8);
							 
							se.setContentType("text/xml");   
							httppost.setEntity(se);    // Execute HTTP Post Request   
							HttpResponse httpresponse = httpclient.execute(httppost);
							HttpEntity resEntity = httpresponse.getEntity();
							String str = EntityUtils.toString(resEntity);
							try {
								// Cuts out the NewDataSet element; 13 is the length of
								// "</NewDataSet>", so end lands just past it. If the opening tag
								// is absent, start is -1 and substring throws, which the catch
								// below turns into an empty list.
								int start = str.indexOf("<NewDataSet");
								int end = str.indexOf("</NewDataSet>")+13;  
								str = str.substring(start, end); 
								final List<Cuenta> cuentas = XMLCuenta.parse(str);
								// The list is replaced on the UI thread, and the ListView is told.
								m_a.runOnUiThread(new Runnable() {
									public void run() { m_list = cuentas; notifyDataSetChanged(); }
								});

							} catch (XmlPullParserException | StringIndexOutOfBoundsException e) {

							}  
						} 
						catch (ClientProtocolException e) 
						{ 

						} 
						catch (IOException e) 
						{ 

						}
					} 
				}).start();



			} 
			catch (Exception e) 
			{   
			} 

		}
		@Override
		public int getCount() { 
			return m_list.size();
		}
		public Object getItem(int i) {
			return m_list.get(i);
		}

		/**
		 * Rows have no stable id of their own, so the position is used.
		 */
		public long getItemId(int i) { 
			return i;
		}

		/**
		 * Fills a row with account, client and bank text and marks the selected account with the
		 * accept icon.
		 */
		public View getView(int i, View view, ViewGroup viewgroup) {
			View vi = null;
			Cuenta cuenta = m_list.get(i);
			if(cuenta!=null)
			{
				// Reuses a recycled row when the ListView offers one instead of inflating a new
				// layout.
				if (view == null)
					vi = inflater.inflate(R.layout.cuenta_bancaria_row, null);
				else
					vi = view;
				// The tag carries the row's account to the click listener, which matters because
				// recycled views change account as they scroll.
				vi.setTag(cuenta);
				ImageView iv = (ImageView) vi.findViewById(R.id.imageView1);
				if(cuenta.m_bank_account_id==m_a.m_bank_acount_id)
					iv.setImageResource(R.drawable.ic_launcher_accept);
				else
					iv.setImageResource(R.drawable.ghex);

				TextView tv = (TextView)vi.findViewById(R.id.cuenta_tv);
				tv.setText(cuenta.m_cuenta);

				tv = (TextView)vi.findViewById(R.id.cliente_tv);
				tv.setText(cuenta.m_cliente);

				tv = (TextView)vi.findViewById(R.id.banco_tv);
				tv.setText(cuenta.m_banco);
				
				vi.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						Cuenta cuenta = (Cuenta)v.getTag();
						// Tapping the already selected account sends nothing, so the list is not
						// refreshed needlessly.
						if(cuenta.m_bank_account_id!=m_a.m_bank_acount_id)
						{
							Message myMessage = new Message();
							myMessage.arg1=2;
							myMessage.arg2=cuenta.m_bank_account_id;
							m_a.m_handler.sendMessage(myMessage);
						}
					}
				});
			}
			return vi;
		}
	}
	/**
	 * Pull parser for the data set reply: a NewDataSet root whose "any" children each become one
	 * Cuenta; unknown elements are skipped whole.
	 */
	static class XMLCuenta {

		/**
		 * With namespace processing off, a null namespace in require matches on the element name
		 * alone.
		 */
		private static final String namespace = null;


		// We don't use namespaces
		private static List<Cuenta> parse(String in) throws XmlPullParserException, IOException {
			// The string is turned into UTF-8 bytes so it can be fed to the stream-based parser.
			InputStream stream= new ByteArrayInputStream(in.getBytes("UTF-8"));
			return parse(stream);
		}
		private static List<Cuenta> parse(InputStream in) throws XmlPullParserException, IOException {
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect it from the input; nextTag moves to the
				// root start tag, which readRoot then requires to be NewDataSet.
				parser.setInput(in, null);
				parser.nextTag();
				return readRoot(parser);
			} finally {
				in.close();
			}
		}
		private static List<Cuenta> readRoot(XmlPullParser parser) throws XmlPullParserException, IOException {
			List<Cuenta> entries = new ArrayList<Cuenta>();

			parser.require(XmlPullParser.START_TAG, namespace, "NewDataSet");
			while (parser.next() != XmlPullParser.END_TAG) { 
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				// Only direct children of the root are seen here, since readCCuenta and skip each
				// consume a child up to its end tag.
				String name = parser.getName(); 
				// Starts by looking for the entry tag
				if (name.equals("any")) {
					Cuenta entry = readCCuenta(parser);
					if(entry!=null)
						entries.add(entry);
				} else {
					skip(parser);
				}
			}  
			return entries;
		}
		private static Cuenta readCCuenta(XmlPullParser parser) throws XmlPullParserException, IOException {
			parser.require(XmlPullParser.START_TAG, namespace, "any");
			String cuenta = null;
			String banco= null;
			String cliente= null;
			// Fields absent from an entry stay null, or 0 for the id, and the Cuenta is still
			// created; an id of 0 can never pass the account check in OnClickBtnAceptar.
			int bank_account_id= 0;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				} 
				String name = parser.getName();
				if (name.equals("cuenta_bancaria")) {
					cuenta = readCuenta(parser);
				} else if (name.equals("banco")) {
					banco = readBanco(parser);
				}else if (name.equals("cliente")) {
					cliente = readCliente(parser);
				}else if (name.equals("id")) {
					bank_account_id = readAccountId(parser);
				}else {
					skip(parser);
				}
			}
			return new Cuenta(cliente,cuenta,banco,bank_account_id); 
		}



		private static String readCuenta(XmlPullParser parser) throws IOException, XmlPullParserException {
			String name;
			parser.require(XmlPullParser.START_TAG, namespace, "cuenta_bancaria"); 
			name = readText(parser); 
			parser.require(XmlPullParser.END_TAG, namespace, "cuenta_bancaria");
			return name;
		}

		private static String readBanco(XmlPullParser parser) throws IOException, XmlPullParserException {
			String info;
			parser.require(XmlPullParser.START_TAG, namespace, "banco");
			info = readText(parser);
			parser.require(XmlPullParser.END_TAG, namespace, "banco");
			return info;
		}
		private static String readCliente(XmlPullParser parser) throws IOException, XmlPullParserException {
			String cliente;
			parser.require(XmlPullParser.START_TAG, namespace, "cliente");
			cliente = readText(parser);
			parser.require(XmlPullParser.END_TAG, namespace, "cliente");
			return cliente;
		}
		private static int readAccountId(XmlPullParser parser) throws IOException, XmlPullParserException {
			int id;
			parser.require(XmlPullParser.START_TAG, namespace, "id");
			// The element text is parsed as a decimal integer.
			id = Integer.parseInt( readText(parser) );
			parser.require(XmlPullParser.END_TAG, namespace, "id");
			return id;
		}

		/**
		 * Returns the element's text and leaves the parser on its end tag; for an empty element
		 * next already lands on the end tag and the result stays empty.
		 */
		private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			String result = "";
			if (parser.next() == XmlPullParser.TEXT) {
				result = parser.getText();
				parser.nextTag(); 
			}
			return result;
		}

		/**
		 * Skips the current element and all its children by counting depth. For <a><b/></a>
		 * starting on a: b's start gives 2, b's end 1, a's end 0, so it stops on a's end tag.
		 */
		private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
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
	 * Plain holder for one account row; the text fields may be null when the reply lacked them.
	 */
	static class Cuenta
	{ 
		public String m_cuenta;
		public String m_banco;
		public String m_cliente;
		public int m_bank_account_id;
		public Cuenta(String cliente,String cuenta, String banco,int bank_account_id)
		{
			m_bank_account_id = bank_account_id;
			m_cliente = cliente;
			m_cuenta = cuenta;
			m_banco =banco;
		} 
	}

}
