/*
 * Sends a transfer of an amount to one client, whose name and id arrive as intent extras.
 * OnClickTraspasar checks the amount and reference, hides the apply button, shows the spinner and
 * starts a QueryTask on a new thread. The task posts a hand-built SOAP 1.2 body over HTTP and
 * reports through m_handler with what 0 and the raw reply, or what 1 and an error text. The
 * handler, on the UI thread, brings the button back and shows the outcome in the message line.
 * When the application's bolsa is xCarrier, an operator spinner is shown and the chosen operator's
 * id is sent as well.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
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

public class TraspasoActivity extends Activity {

	Handler m_handler;
	/**
	 * Parsed from the "id" extra and sent as FK_entities; it stays 0 when the intent has no
	 * extras.
	 */
	public int m_eid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traspaso);
		setTitle("TRASPASO");
		
		AddItemsOnOperators();
		
		// The extras are read again when the screen is made again, as on a rotation.
		Bundle extras = getIntent().getExtras();
		if(extras !=null) {
			String name= extras.getString("name");
			m_eid = Integer.parseInt(extras.getString("id"));
			TextView t = (TextView)findViewById(R.id.traspaso_title);
			t.setText("Cliente:\n" + name);
		}
		
		// Bound to the UI thread's looper, so both result paths touch views on the UI thread.
		m_handler = new Handler(Looper.myLooper()) {
		    @Override
		    public void handleMessage(Message inputMessage) {
		    	QueryTask queryTask = (QueryTask) inputMessage.obj;
		    	if (inputMessage.what == 0)
		    		Process_xmlOfClients(queryTask.m_xmlResponse);
		    	else if (inputMessage.what == 1)
		    		Process_error(queryTask.error_desc);
		    	
		    }
		};		
		
	}

	/**
	 * Only for the xCarrier bolsa: it shows the operator spinner and fills it with operator names
	 * in the order GetOperatorsList returns them; the selected name is later mapped back to an id.
	 */
	private void AddItemsOnOperators() {
		ATRecargaApp app = (ATRecargaApp)getApplication();
		if(app.bolsa.equals("xCarrier")) {
			Spinner spinner2 = (Spinner) findViewById(R.id.traspaso_operator);
			spinner2.setVisibility(View.VISIBLE);
			List<String> list = new ArrayList<String>();
			for(int ix=0;ix < app.GetOperatorsList().size(); ix++) {
				Operator op = app.GetOperatorsList().get(ix);
				list.add(op.name);
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, list);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(dataAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.traspaso, menu);
		return true;
	}
	
	private void HideProgressBar() {
		View v = findViewById(R.id.progressBar1);
	    v.setVisibility(View.GONE);
	}
	
	private void ShowProgressBar() {
		View v = findViewById(R.id.progressBar1);
	    v.setVisibility(View.VISIBLE);
	}
	
	public void OnClickTraspasar(View v) {
		TextView monto = (TextView) findViewById(R.id.traspaso_monto);
		TextView referencia = (TextView) findViewById(R.id.traspaso_referencia);
		
		// The amount must parse as an int: "100" passes, while "10.5" or an empty field stop here
		// with an error.
		try {
			Integer.parseInt(monto.getText().toString());
		} catch (Exception ex) {
			monto.requestFocus();
			SetErrorMessage("Revise monto ingresado", 2);
			return;
		}

        try {
        	// The reference is trimmed and written back to the field, so a reference of only
        	// spaces counts as empty.
        	referencia.setText( referencia.getText().toString().trim() );
			if (referencia.getText().toString().length() == 0) {
				referencia.requestFocus();
				SetErrorMessage("Ingrese un valor en la referencia.", 2);
				return;
			}
        }
        catch (Exception ex) {
			referencia.requestFocus();
			SetErrorMessage("Revise referencia.", 2);
			return;
        }        
        final ATRecargaApp app = (ATRecargaApp)getApplication();

        // The apply button is hidden while the request runs so it cannot be pressed twice; both
        // handler paths and the catch below make it visible again.
        ShowProgressBar();
        SetErrorMessage("Procesando...", 0);
        Button applyButton = (Button)findViewById(R.id.traspaso_aplicar);
    	applyButton.setVisibility(View.GONE);
    	
		try { 
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.traspaso_referencia)).getWindowToken(), 0);
			imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.traspaso_monto)).getWindowToken(), 0);
		
			QueryTask qt = new QueryTask(this);
			qt.amount = Integer.parseInt(monto.getText().toString());
			qt.FK_banks = 0;
			qt.FK_entities = m_eid;
			qt.referencia = referencia.getText().toString();
			
			// The operator is looked up by the selected name; for any other bolsa operator_id
			// keeps its default of 0.
			if(app.bolsa.equals("xCarrier")) {
				Spinner spinner = (Spinner) findViewById(R.id.traspaso_operator);
				String op_name = spinner.getSelectedItem().toString();
				Operator op = app.GetOperator(op_name);
				qt.operator_id = op.operator_id;
			}
			
			Thread t = new Thread(qt);
			t.start();
		} catch (Exception ex) {
			HideProgressBar();
	    	applyButton.setVisibility(View.VISIBLE);
			SetErrorMessage("Error procesando solicitud. Revise datos ingresados.!", 2);
		}
	}

	//type 0 normal
	//type 1 success
	//type 2 error
	private void SetErrorMessage(String message, int messageType) {
		TextView tv = (TextView)findViewById(R.id.errorMessage);
		tv.setVisibility(View.VISIBLE);
		if (messageType==0)
			tv.setTextColor(Color.parseColor("#5C5E4E"));
		else if (messageType==2)
			tv.setTextColor(Color.parseColor("#471824"));
		else
			tv.setTextColor(Color.parseColor("#2D4D3C"));
		tv.setText(message);
	}

	/**
	 * Pulls returnCode and message out of the reply with tools.GetXMLContentForTag. Code 0 clears
	 * both inputs and reports success; any other code shows the server's message. If the code is
	 * not a number or the helper throws, the whole reply is shown in a long toast.
	 */
	private void Process_xmlOfClients(String xml) {
		HideProgressBar();
		Button applyButton = (Button)findViewById(R.id.traspaso_aplicar);
    	applyButton.setVisibility(View.VISIBLE);
		try {
			int returnCode = Integer.parseInt( tools.GetXMLContentForTag(xml, "returnCode") );
			String message = tools.GetXMLContentForTag(xml, "message");
			
			if (returnCode == 0) {
				
				TextView monto = (TextView) findViewById(R.id.traspaso_monto);
				monto.setText("");

				TextView referencia = (TextView) findViewById(R.id.traspaso_referencia);
				referencia.setText("");
				
				SetErrorMessage("Traspaso Exitoso.", 1);
			}
			else
				SetErrorMessage(message, 2);
			
		} catch (Exception e) {
			Toast.makeText(this, "Respuesta invalida: " + xml, Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * The error appears both in the message line and in a short toast.
	 */
	private void Process_error(String error) {
		HideProgressBar();
		Button applyButton = (Button)findViewById(R.id.traspaso_aplicar);
    	applyButton.setVisibility(View.VISIBLE);
		SetErrorMessage(error, 2);
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

	// escapes XML special characters; null stays null so it is concatenated as before
	private static String EscapeXml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * Worker whose request fields are set by OnClickTraspasar before start; the handler reads its
	 * results, m_xmlResponse and error_desc, after the message arrives.
	 */
	class QueryTask implements Runnable {
		public String error_desc;
		public String m_xmlResponse;
		
		//parameters
		public int FK_entities;
		public int amount;
		public String referencia;
		public int FK_banks;
		public int operator_id;
		
		private TraspasoActivity m_a;
		public QueryTask(TraspasoActivity la) {
			m_a = la;
			error_desc = "";
			m_xmlResponse = "";
			FK_entities = 0;
			amount = 0;
			referencia = "";
			FK_banks = 0;
			operator_id = 0;
		}
		public void run() {
		    try {
		    	final ATRecargaApp app = ATRecargaApp.GetApp();
		    	// The service URL depends on the platform currently selected in the application,
		    	// m_plataforma.
		    	final String WebServiceURL = app.WS_indexUrl(app.m_plataforma);

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(WebServiceURL);
				StringEntity se;
				try {
					// Numbers go in as decimal text, while the credentials and reference pass
					// through EscapeXml so characters such as < or & cannot break the envelope's
					// markup.
					String BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
							+ "<Traspaso xmlns=\"http://recargas.example/\"><req><AuthenticationId>"
							+ EscapeXml(((ATRecargaApp)m_a.getApplication()).username)
							+ "</AuthenticationId><AuthenticationPassword>"
							+ EscapeXml(((ATRecargaApp)m_a.getApplication()).password)
							+ "</AuthenticationPassword><FK_entities>" + FK_entities + "</FK_entities>"
							+ "<amount>" + amount + "</amount>"
							+ "<referencia>" + EscapeXml(referencia) + "</referencia>"
							+ "<FK_banks>" + FK_banks + "</FK_banks>"
							+ "<operator_id>" + operator_id + "</operator_id>"
							+ "</req>"
							+ "</Traspaso></soap12:Body></soap12:Envelope>";
					
					// Sent as UTF-8 with the application/soap+xml content type that the SOAP 1.2
					// binding uses.
					se = new StringEntity(BODY, HTTP.UTF_8);
					se.setContentType("application/soap+xml");
					httppost.setEntity(se);
					HttpResponse httpresponse = httpclient.execute(httppost);
					
					HttpEntity resEntity = httpresponse.getEntity();

					// The body is read as text whatever the HTTP status, so any reply, a server
					// fault included, reaches Process_xmlOfClients through what 0.
					m_xmlResponse = EntityUtils.toString(resEntity);
					
		            
		            Message completeMessage =
		                m_a.m_handler.obtainMessage(0, this);
		            completeMessage.sendToTarget();
		            
				} catch (ClientProtocolException e) {
					error_desc = "ClientProtocolException:" + e.getMessage();
		            Message completeMessage =
		                    m_a.m_handler.obtainMessage(1, this);
		                completeMessage.sendToTarget();
				} catch (IOException e) {
					error_desc = "IOException:" + e.getMessage();
		            Message completeMessage =
		                    m_a.m_handler.obtainMessage(1, this);
		                completeMessage.sendToTarget();
				}

				
		    }
			catch (Exception ex) {
				error_desc = "Exception:" + ex.getMessage();
	            Message completeMessage =
	                    m_a.m_handler.obtainMessage(1, this);
	                completeMessage.sendToTarget();
			}
			
				
		}
	}	
}
