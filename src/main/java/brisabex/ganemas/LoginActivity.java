/*
 * Runs the login screen: a tap on the login button copies the typed username and password into the
 * application object and starts a LoginTask on a worker thread. The task posts a SOAP GetDataSet
 * request to every platform in ATRecargaApp.Platform order and stops at the first platform that
 * rejects the account or throws. It reports back through m_handler on the main thread, with what 1
 * for success and 0 for failure and the task itself as obj. On success the product and operator
 * lists are built and MainActivity is started. On failure error_desc is shown in a toast.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;

import brisabex.tools.tools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoginActivity extends Activity {
	
	/**
	 * Built in onCreate on the main looper; LoginTask.run posts its result here, so it must exist
	 * before OnClickLogin starts a task.
	 */
	Handler m_handler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	Intent intent = getIntent();
    	// MainActivity.OnClickSalir comes back here with EXIT true and CLEAR_TOP, which recreates
    	// this activity, so the login screen closes instead of showing.
    	if(intent.getBooleanExtra("EXIT",false)){
    		this.finish();
    	}

    	setContentView(R.layout.login);
		setTitle(R.string.app_name);
		
		
        m_handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
            	
            	// obj is always the LoginTask that sent the message, so a failure can read its
            	// error_desc.
            	LoginTask lt = (LoginTask)inputMessage.obj;

            	if(inputMessage.what == 1)
            	{
            		OnLoginSuccess();
            	}
            	else if(inputMessage.what == 0)
            	{
                    OnLoginFail(lt.error_desc);
            	}
            }
        };
    	
    	try{
    		// Any exception here, such as a SecurityException when phone-state permission is
    		// missing, is swallowed and m_deviceId keeps its earlier value.
    		TelephonyManager tMgr =(TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    		ATRecargaApp.GetApp().m_deviceId  = tMgr.getDeviceId();
    	}
    	catch(Exception sexc){}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	private void HideProgressBar()
	{
		((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
   		// While a request runs, gotoRecargaImageButton is GONE; both outcomes call
   		// HideProgressBar, so it returns once the task answers.
   		findViewById(R.id.gotoRecargaImageButton).setVisibility(View.VISIBLE);		
	}
	private void ShowProgressBar()
	{
		((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
   		findViewById(R.id.gotoRecargaImageButton).setVisibility(View.GONE);		
	}
	
	public void OnLoginFail(String errMsg){
		HideProgressBar();
        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();

	}
	public void OnLoginSuccess(){
		HideProgressBar();
		// The lists are initialised before MainActivity is started, so the next screen can use
		// them.
		Product.InitProductList();
		Operator.InitOperatorsList();
		Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("varname", "varvalue");
        startActivity(intent);
		
	}
	
	public void OnClickLogin(View v){
		EditText uname = (EditText)findViewById(R.id.accountEditText);
		EditText pass  = (EditText)findViewById(R.id.claveDeAcceso);
		
		((ATRecargaApp)getApplication()).username = uname.getText().toString();
		((ATRecargaApp)getApplication()).password = pass.getText().toString();
		
		ShowProgressBar();
		//hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(uname.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
		
		try
		{
			// The HTTP calls must run off the main thread, because Android throws
			// NetworkOnMainThreadException for network access there.
			Thread t = new Thread(new LoginTask(this));
			t.start();
		}
		catch(Exception exc)
		{
			
		}

	}
	
	/**
	 * Worker that logs in on each platform in turn and sends one message to the activity's handler
	 * when it finishes.
	 */
	class LoginTask implements Runnable
	{
		private LoginActivity m_la = null;
		private boolean m_login_successfully = false;
		public LoginTask(LoginActivity la)
		{
			m_la = la;
		}
		
		/**
		 * Written on the worker thread and read by the handler only after the completion message,
		 * so it holds the text of the last failure.
		 */
		public String error_desc = "";
		
		// Escapes XML special characters so user input cannot alter the SOAP envelope
		private String EscapeXml(String value)
		{
			return value == null ? null : TextUtils.htmlEncode(value);
		}
		
		/**
		 * Sends one SOAP POST with the escaped credentials and a sql_sentence of "fa_users|" plus
		 * the username, then judges success by plain text search in the reply.
		 */
		private boolean DoLoginInPlatform(ATRecargaApp.Platform platform)
		{
			boolean login_exitoso = false;
			try {

				ATRecargaApp app = ATRecargaApp.GetApp();
		    	String url = ATRecargaApp.GetApp().WS_indexUrl(platform);
		    	HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				httppost.addHeader("SOAPAction","http://soap-service.example/GetDataSet" );
				StringEntity se = 
						  new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
						    "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"+
						      "<soap:Body>"+
						        "<GetDataSet xmlns=\"http://soap-service.example/\">"+
						          "<request>"+
						            "<username>"+EscapeXml(app.username)+"</username>"+
						            "<password>"+EscapeXml(app.password)+"</password>"+
						            "<licence></licence>"+
						            "<sql_sentence>fa_users|"+EscapeXml(app.username)+"</sql_sentence>"+
						            "<srcTable>any</srcTable>"+
						          "</request>"+
						        "</GetDataSet>"+
						      "</soap:Body>"+
						    "</soap:Envelope>"
						  
						  , "UTF-8");
				se.setContentType("text/xml");
				httppost.setEntity(se);

				HttpResponse httpresponse = httpclient.execute(httppost);
				HttpEntity resEntity = httpresponse.getEntity();
				String str = EntityUtils.toString(resEntity);

				// For example, a reply containing <usertype>1</usertype> passes. A non-numeric
				// fk_entities, id or parentid then throws NumberFormatException, which is not
				// caught here and reaches run's catch.
				if(str.contains("<usertype>8</usertype>") || str.contains("<usertype>1</usertype>"))
				{
					ATRecargaApp.GetApp().m_clientId   = Integer.parseInt(tools.GetXMLContentForTag(str,"fk_entities"));
					ATRecargaApp.GetApp().m_userId     = Integer.parseInt(tools.GetXMLContentForTag(str,"id"));
					ATRecargaApp.GetApp().m_parentId   = Integer.parseInt(tools.GetXMLContentForTag(str,"parentid"));
					ATRecargaApp.GetApp().m_clientName = tools.GetXMLContentForTag(str,"cliente");
					try{
						// A failure while loading the configuration is ignored, and the login
						// still counts as successful.
						ATRecargaApp.GetConfig();	//Get configuration items
					}
					catch(Exception ex){}
					login_exitoso = true;
				}
				else
					error_desc = "Cuenta no válida";
			}
	        catch (ClientProtocolException e) 
	        {
	        	error_desc = "ClientProtocolException:"+e.getMessage();
	        } 
	        catch (IOException e) 
	        {
	        	error_desc = "IOException:"+e.getMessage();
	        }
			return login_exitoso;			
		}
		public void run()
		{
			try{
				// Starts as true so the loop only has to clear it. An empty Platform enum runs no
				// iterations and counts as success.
				m_login_successfully = true;
				for(ATRecargaApp.Platform platform : ATRecargaApp.Platform.values()){
					if(!DoLoginInPlatform(platform)){
						m_login_successfully = false;
						break;
					}						
			     }
			}
			catch(Exception ex)
			{
				m_login_successfully = false;
				error_desc = ex.getMessage();
			}

			
			// Sends what 1 or 0 with this task as obj, so the handler can read error_desc on the
			// main thread.
			Message completeMessage = m_la.m_handler.obtainMessage(m_login_successfully ? 1 : 0, this);
            completeMessage.sendToTarget();			
        }	
	}	
}
