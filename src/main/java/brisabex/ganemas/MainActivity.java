/*
 * Shows the main menu after login and sends each button to another activity, sometimes with a
 * platform chosen first. A balance tap starts GetBalanceTask on a worker thread. The task calls
 * the ksoap2 GetBalance method on each platform and parses the reply text into CarrierBalance rows
 * or an error string. Results come back through m_handler: what 1 puts the text in
 * balanceTextView, and what 2 opens a dialog whose ListView is filled by CarrierBalanceAdapter.
 * The options menu can start the location service once GPS is enabled. The Bluetooth printer lives
 * on the application object and is shared across screens.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import brisabex.tools.BluetoothPrinter;
import brisabex.tools.locationService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends Activity {
		
	Handler m_handler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
    	if(intent.getBooleanExtra("EXIT",false)){
    		// Closes the shared printer before finishing when the screen is reopened with EXIT
    		// true.
    		ATRecargaApp.GetApp().m_printer.Close();
    		this.finish();
    	}
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	setContentView(R.layout.main_menu);
    	
    	// The ticket printer is created once, and only on a device with Bluetooth
    	if(ATRecargaApp.GetApp().m_printer == null && BluetoothAdapter.getDefaultAdapter() != null)
    		ATRecargaApp.GetApp().m_printer = new BluetoothPrinter(BluetoothAdapter.getDefaultAdapter());
    	
        // Hides the progress bar for every outcome. The dialog is shown only while the activity is
        // alive, because showing a Dialog on a finishing or destroyed activity fails.
        m_handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
            	HideProgressBar();
            	GetBalanceTask t = (GetBalanceTask)inputMessage.obj;

            	if(inputMessage.what == 1)
            	{
            		TextView tv = (TextView)findViewById(R.id.balanceTextView);
        			tv.setText(t.error_desc);
            	}
            	else if(inputMessage.what == 2 && !isFinishing() && !isDestroyed())
            	{
            		showBalanceDialog(t.m_carrierBalance);
        			TextView tv = (TextView)findViewById(R.id.balanceTextView);
        			tv.setText("");
        		}
            }
        };
	    
    	try{
    		// A client id of 1 hides the payment notification button.
    		if(ATRecargaApp.GetApp().m_clientId == 1)
    			((Button)findViewById(R.id.notificar_pago)).setVisibility(View.GONE);	
    	}
    	catch(Exception exc)
    	{
    		//todo: determinar por que se llega a esta parte
    	}
    	// The transfer button is hidden in every case.
    	try{((Button)findViewById(R.id.traspaso_saldo)	).setVisibility(View.GONE);}catch(Exception exc){}
    	
    	//Si hay mas de una plataforma ocultamos la opcion de NOTIFICACION DE PAGO
    	if(ATRecargaApp.Platform.values().length > 1)
    	{
    		try{((Button)findViewById(R.id.notificar_pago)	).setVisibility(View.GONE);		}catch(Exception exc){}
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
    
    public void OnClickRecarga(View view)
    {
			Intent intent = new Intent(getApplicationContext(), CarriersListActivity.class);
			startActivity(intent);    	
    }
    public void OnClickTraspaso(View view)
    {
    	if(ATRecargaApp.Platform.values().length > 1)
    	{
    		// Item i is built from Platform.values()[i] in the same order, so the index given to
    		// the click listener maps straight back to the enum constant.
    		CharSequence items[] = new CharSequence[ATRecargaApp.Platform.values().length];
    		int item = 0;
		
	    	for(ATRecargaApp.Platform p : ATRecargaApp.Platform.values())
    			items[item++] = " " + p.toString();
	    		
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Seleccione plataforma");
	    	builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int item) {
	    	    	// The chosen platform is stored on the application object before
	    	    	// SelectClientActivity starts.
	    	    	ATRecargaApp.GetApp().m_plataforma = ATRecargaApp.Platform.values()[item];
	    	    	
	    	    	Intent intent = new Intent(getApplicationContext(), SelectClientActivity.class);
	    	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	    	    	
	    			startActivity(intent);    	
	    			dialog.dismiss();
	    	    }
	    	});
	    	builder.show(); 	
	    }
    	else    	
    	{
	    	Intent intent = new Intent(getApplicationContext(), SelectClientActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	    	    	
			startActivity(intent);    			
    	}
    }
    public void OnClickNotificarPago(View view)
    {
			Intent intent = new Intent(getApplicationContext(), NotificacionPagoActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);    	
    }    
    public void OnClickCambioPassword(View view)
    {
			Intent intent = new Intent(getApplicationContext(), ChangePassword.class);
			startActivity(intent);    	
    }    
	private void HideProgressBar()
	{
		((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
	}
	private void ShowProgressBar()
	{
		((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
	}
		
	/**
	 * Background query of the balance on every platform; it fills m_carrierBalance and error_desc
	 * and sends a single message at the end.
	 */
	class GetBalanceTask implements Runnable
	{			
		public MainActivity m_a = null;


		public GetBalanceTask(MainActivity la)
		{
			m_a = la;
		}
		
		public String error_desc = "";
		private double m_balance = -1.0;	
		/**
		 * Filled on the worker thread and read by the handler after the message; whether it is
		 * empty decides what 1 or 2.
		 */
		public List<CarrierBalance> m_carrierBalance = new ArrayList<CarrierBalance>();
	    private static final String METHOD_NAME = "GetBalance";
	    private static final String NAMESPACE = "http://soap-service.example/";
	    private static final String SOAP_ACTION = "http://soap-service.example/GetBalance";	
		public void run() {
			// Used only to label a global balance: "Balance" when there is one platform, the
			// platform name when there are several.
			int NumPlataformas =ATRecargaApp.Platform.values().length; 
			for(ATRecargaApp.Platform platform : ATRecargaApp.Platform.values()){
				try
				{
					String url = ATRecargaApp.GetApp().WS_machinesUrl(platform);
			        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			        String username = ATRecargaApp.GetApp().username;
			        String password = ATRecargaApp.GetApp().password;
			        request.addProperty("user",username);
			        request.addProperty("password",password);
			        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			        envelope.dotNet = true;
			        envelope.setOutputSoapObject(request);
			        
			        HttpTransportSE ht = new HttpTransportSE(url);
	                ht.call(SOAP_ACTION, envelope);
	                String str =((SoapPrimitive)envelope.getResponse()).toString();	                
				
	                // Formats as US dollars, so 12.5 becomes "$12.50".
	                NumberFormat n = NumberFormat.getCurrencyInstance(Locale.US);
	                
	                //si no se pudo identificar el saldo por cia, mostramos el valor como global
	            	int ix = str.indexOf("<global>");
	                if(ix >= 0)
	                {
						// An offset of 8 skips "<global>", so "<global>12.5</global>" gives
						// "12.5", the value 12.5 and the text "Balance $12.50".
						str = str.substring(ix + 8);
						ix = str.indexOf("</global>");
						double balance = Double.parseDouble(str.substring(0,ix));
						error_desc = "Balance "+n.format(balance);
						if(NumPlataformas == 1)
							m_carrierBalance.add(new CarrierBalance("Balance",balance));
						else
							m_carrierBalance.add(new CarrierBalance(platform.toString(),balance));
	                }
	                else
	                {
	                	//se pudo identificar el saldo x cia lo que se muestra en un dialog de saldos
	                	ix = str.indexOf("<root>");
	    				if(ix >= 0)
	    				{
	    					error_desc = "";
		    				str = str.substring(ix + 6);	    					
		    				while(true)
		    				{
		    					ix = str.indexOf("<carrier>");
		    					if(ix<0)
		    						break;
		    					try
		    					{
		    						// The offsets 9, 6, 7, 9 and 10 are the lengths of
		    						// "<carrier>", "<name>", "</name>", "<balance>" and
		    						// "</balance>" or "</carrier>", so str always starts just
		    						// after the tag it consumed.
		    						str= str.substring(ix + 9);
			    					String cia = "";
			    					double balance = 0.0;		    					
		    						ix= str.indexOf("<name>");
			    					if(ix>=0){
			    						str= str.substring(ix + 6);
			    						ix= str.indexOf("</name>");
					    				cia += str.substring(0,ix);
					    				str= str.substring(ix + 7);
			    					}
			    					ix= str.indexOf("<balance>");
			    					if(ix >=0){
			    						str= str.substring(ix + 9);
			    						ix= str.indexOf("</balance>");
			    						balance = Double.parseDouble(str.substring(0,ix));
			    						str= str.substring(ix + 10);
			    					}
					    			ix= str.indexOf("</carrier>");
					    			str= str.substring(ix + 10);
					    			m_carrierBalance.add(new CarrierBalance(cia,balance));
			    					// Names under 16 characters get (16 - length) / 2 + 1 tabs: a
			    					// 4-character name gets 7 and a 15-character name gets 1.
			    					// Names of 16 or more get none.
			    					if(cia.length()<16)
			    					{
			    						for(int i=(16-cia.length())/2 + 1;i>0;i--)
			    							cia += '\t';
			    					}
					    			error_desc += cia+n.format(balance)+"\n";
		    					}
		    					catch(Exception exc)
		    					{
		    						// A malformed carrier block ends the loop, but rows already
		    						// added stay in the list.
		    						break;
		    					}
		    				}
	    				}
	    				else
		                	error_desc = str;
		    		}

		        }
				catch(Exception ex)
				{
					// The failure is recorded and the loop goes on to the next platform, so
					// error_desc ends up describing the last platform that set it.
					error_desc = ex.getMessage();
				}
			}
			// With no balance read, the error text is shown instead of an empty dialog
			Message completeMessage = m_a.m_handler.obtainMessage(m_carrierBalance.isEmpty() ? 1 : 2, this);
            completeMessage.sendToTarget();			
		}
	}
	
	private void showMsgDialogSelectBalance()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("CONSULTAR SALDO");
		alert.setMessage("PIN");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		alert.setView(input);

		alert.setPositiveButton("MOVI-USSD", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String PIN = input.getText().toString();
				String encodedHash = Uri.encode("#");				
				String ussd="*109*1*"+PIN+encodedHash;
				startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ ussd) ), 1);				
			}
			});

		alert.setNegativeButton("NORMAL", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) { 
			  ShowProgressBar();
				((TextView)findViewById(R.id.balanceTextView)).setText("obteniendo balance...");
				
				try
				{
					Thread t = new Thread(new GetBalanceTask(MainActivity.this));
					t.start();
				}
				catch(Exception exc)
				{
					
				}
			}
			});
		alert.show();					
	}
	
	/**
	 * Each tap starts a new thread; the status text stays until the handler replaces it.
	 */
	public void OnClickGetBalance(View v){
		ShowProgressBar();
		((TextView)findViewById(R.id.balanceTextView)).setText("obteniendo balance...");
		
		try
		{
			Thread t = new Thread(new GetBalanceTask(this));
			t.start();
		}
		catch(Exception exc)
		{
			
		}
	}	
	
	/**
	 * Wraps the list in a CarrierBalanceAdapter inside a dialog whose apply button only dismisses
	 * it.
	 */
	private void showBalanceDialog(List<CarrierBalance> myListOfItems){
		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.balance_dialog,null);
		ListView lv     = (ListView)view.findViewById(R.id.BalancesListView);
		Button   okb    = (Button)  view.findViewById(R.id.applyButton);
		okb.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
		CarrierBalanceAdapter cba = new CarrierBalanceAdapter(this,myListOfItems);
		lv.setAdapter(cba);
		
	  dialog.setTitle("SALDO");
	  dialog.setContentView(view);
	  dialog.show();
	}
	public void OnClickGetTransactions(View v){
		Intent intent = new Intent(getApplicationContext(), TransactionsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT",true);
		startActivity(intent);			
	}
	public void OnClickSalir(View v){
		// Without FLAG_ACTIVITY_SINGLE_TOP, CLEAR_TOP finishes the LoginActivity already on the
		// stack and recreates it, so its onCreate sees EXIT and closes.
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT",true);
		startActivity(intent);			
	}
	/**
	 * One dialog row: a carrier or platform label and its balance.
	 */
	public static class CarrierBalance{
		public String m_carrierName;
		public Double m_balance;
		public CarrierBalance(String carrierName,Double balance){
			m_carrierName = carrierName;
			m_balance =  balance;
		}
	}
	
	static class CarrierBalanceAdapter extends BaseAdapter  {
		List<CarrierBalance> m_cb;
		Context m_context;

		public CarrierBalanceAdapter(Context context,List<CarrierBalance> data){
			m_cb = data;
			m_context = context;
		}
		@Override
		public int getCount() {
			return m_cb.size();
		}

		@Override
		public Object getItem(int position) {
			return m_cb.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row only when there is no convertView to reuse, then fills the name and the
		 * US-currency balance from the item at position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        View vi=convertView;
	        if(convertView==null)
	            vi = LayoutInflater.from(m_context).inflate(R.layout.carrier_balance_row, null);
	        
	        if(vi == null)
	        	return null;
	        
	        NumberFormat n = NumberFormat.getCurrencyInstance(Locale.US);
	        CarrierBalance b = (CarrierBalance)getItem(position);
	        TextView tv = (TextView)vi.findViewById(R.id.carrierNameTextView);	        
            tv.setText(b.m_carrierName);
	        TextView tv1 = (TextView)vi.findViewById(R.id.BalanceTextView);	        
            tv1.setText(n.format(b.m_balance));

	        return vi;
		}

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
	    // Handle item selection
	    switch (item.getItemId()) {
        case R.id.en_personal_gps:
    		try{
      	      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		  // The dialog does not block, so the check just below runs at once: with GPS off the
    		  // user sees the error toast, and the service starts only on a later selection after
    		  // GPS is turned on.
    		  if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
    			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			    builder.setMessage("Se requiere habilitar el GPS")
    			           .setCancelable(false)
    			           .setPositiveButton("Activar", new DialogInterface.OnClickListener() {
    			               public void onClick(final DialogInterface dialog, final int id) {
    					               Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    					               MainActivity.this.startActivity(i);
    			               }
    			           })
    			           .setNegativeButton("No", new DialogInterface.OnClickListener() {
    			               public void onClick(final DialogInterface dialog, final int id) {
    			                    dialog.cancel();
    			               }
    			           });
    			    final AlertDialog alert = builder.create();
    			    alert.show();
    			}
    		  
    		  if ( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
    			  startService(new Intent(this, locationService.class));	  
    			  new gps_personal_thread().Start();
    			  Toast.makeText(this, "Se mando habilitar el gps personal", Toast.LENGTH_SHORT).show();
    		  }
    		  else
    			  Toast.makeText(this, "Error: GPS requerido", Toast.LENGTH_SHORT).show();				  
    		  
    		  ret = true;
    		  break;
    	  }
          catch(Exception exc){
          }			    		
          // Reached only when the GPS handling threw; the item is still reported as handled.
          ret = true;
          break;
        default:
          ret = super.onOptionsItemSelected(item);
          break;
	    }	
	    return ret;
	}
	
}
