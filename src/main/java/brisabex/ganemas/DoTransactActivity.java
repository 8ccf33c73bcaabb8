/*
 * Runs a sales transaction screen: the user enters an account twice, an amount when the selected
 * product has none, and a sale code, and after validation and a confirmation dialog a
 * TransactionTask runs on a worker thread. The task calls three SOAP methods in order:
 * GetTRequestID for a request id, DoT to submit the sale, and CheckTransaction, which it repeats
 * while the result is still pending. The worker thread never touches the views; it stores its
 * progress text and results in the task's public fields and posts the task to m_handler, which
 * updates the screen on the main thread. When a transaction finishes, the handler clears the
 * inputs, relabels the button "OK", and may offer to print a ticket over a Bluetooth printer on
 * another background thread.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import brisabex.tools.BluetoothPrinter;

import brisabex.tools.PartialRegexInputFilter;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity to apply transaction and show results
 */
public class DoTransactActivity extends Activity {
 
	/**
	 * Resolved in onCreate from the selected product's opid; it supplies the account hint, the
	 * account regex used for filtering and validation, and the operator name printed on the
	 * ticket.
	 */
	private Operator m_operador;
	private ATRecargaApp m_app;
	private int m_bgcolor_acc;
	/**
	 * Built in onCreate on the UI thread's looper; background threads post to it with what set to
	 * a MessageCode ordinal and obj set to the TransactionTask whose fields describe the update.
	 */
	private Handler m_handler;

	
	private EditText m_passwordET;

	/**
	 * Doubles as a state flag: while the button shows this label the screen is ready for a new
	 * sale, and once the handler relabels it "OK" the click handlers treat it as finished.
	 */
	private String m_textForAplicarTransaccion="Aplicar Transacci\u00f3n";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_do_transact);
		setTitle("Realizar transaccion");

		// Selected product info
		m_app= (ATRecargaApp)this.getApplication();
		// Every later use of m_operador dereferences it, so this screen needs the lookup to return
		// an operator for the product's opid.
		m_operador= Operator.GetOperator(m_app.selectedProduct.opid);

		// Set hints
		final TextView accountEditText =(TextView)this.findViewById(R.id.accountEditText);
		accountEditText.setHint(m_operador.accountName);
		final TextView account2EditText =(TextView)this.findViewById(R.id.account2EditText);
		account2EditText.setHint("confirmar "+m_operador.accountName);		
		final TextView montoTV =(TextView)this.findViewById(R.id.montoEditText);
		

		// Set amount
		if(m_app.selectedProduct.monto==0)
			montoTV.setVisibility(View.VISIBLE);
		else
			montoTV.setVisibility(View.GONE);
		
		final TextView producto =(TextView)this.findViewById(R.id.dt_product);
		producto.setText(m_app.selectedProduct.name);
		
		// Set button text
		final Button b= (Button)this.findViewById(R.id.applyButton);
		b.setText(m_textForAplicarTransaccion);		

		// Sets the regex
		final PartialRegexInputFilter input = new PartialRegexInputFilter(m_operador.accountRegex);
		
		accountEditText.setFilters(new InputFilter[] {input});
		accountEditText.addTextChangedListener(new TextWatcher()
		{
		    // Colors the text black only when the whole text matches the regex, so input that is
		    // still incomplete stays red.
		    public void afterTextChanged(Editable s)
		    {
		        String text = s.toString();
		        if (text.matches(m_operador.accountRegex))
		            accountEditText.setTextColor(Color.BLACK);
		        else
		        	accountEditText.setTextColor(Color.RED);
		    }

		    //unused
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		account2EditText.setFilters(new InputFilter[] {input});
		account2EditText.addTextChangedListener(new TextWatcher()
		{
		    public void afterTextChanged(Editable s)
		    {
		        String text = s.toString();
		        if (text.matches(m_operador.accountRegex))
		        	account2EditText.setTextColor(Color.BLACK);
		        else
		        	account2EditText.setTextColor(Color.RED);
		    }

		    //unused
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		account2EditText.setVisibility(View.VISIBLE);
		

		m_passwordET = (EditText)this.findViewById(R.id.passwordEditText);
		m_passwordET.setHint("C\u00f3digo de venta");
		// Numeric input masked like a password; OnClickAplicar later compares its text against the
		// local PIN or the login password.
		m_passwordET.setInputType(InputType.TYPE_CLASS_NUMBER);
		m_passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
		m_passwordET.setVisibility(View.VISIBLE);		
		
		// Creates the handler object
		m_handler=new Handler (Looper.myLooper()){
	        @Override
	        public void handleMessage(Message inputMessage) {
	           // Turns what back into a MessageCode by ordinal, so the enum order must stay the
	           // same for senders and this receiver.
	           TransactionTask.MessageCode mc= TransactionTask.MessageCode.values()[inputMessage.what];
	           TransactionTask t=(TransactionTask)inputMessage.obj;
	           switch(mc){
	           case Message:
	        	   SetErrorMsg(t.m_processMsg);
	        	   break;
	           case ErrorMessage:
	        	   SetErrorMsg(t.m_processMsg);
	        	   Toast.makeText(DoTransactActivity.this.getApplicationContext(), t.m_processMsg, Toast.LENGTH_SHORT).show();
	        	   break;
	           // Final state of a transaction, including failure or timeout: shows the result
	           // text, clears the inputs, relabels the button "OK" and hides the progress bar.
	           case TransactionDone:
	        	   SetErrorMsg(t.m_processMsg);
	        	   
	        	   // Each field is cleared in its own try block so that a failure on one does not
	        	   // skip the others.
	        	   try{
	        		    EditText accET=   (EditText)findViewById(R.id.accountEditText);
	        		    accET.setText("");
	        	   }catch(Exception ex){}
	        	   
	        	   try{
	        		    EditText account2ET=   (EditText)findViewById(R.id.account2EditText);
	        		    account2ET.setText("");
	        	   }catch(Exception ex){}
	        	   
	        	   try{
	        		    EditText passwordET=   (EditText)findViewById(R.id.passwordEditText);
	        		    passwordET.setText("");
	        	   }catch(Exception ex){}

	        	   try{
	        		    EditText montoET=   (EditText)findViewById(R.id.montoEditText);
	        		    montoET.setText("");
	        	   }catch(Exception ex){}
	        	   
	        	   
	        	   
	        	   Button b=(Button)findViewById(R.id.applyButton);
	        	   b.setText("OK");	        	   
	        	   
	        	   DoTransactActivity.this.HideProgressBar();
	        	   // ask to print, if wasn't printed and the screen is still there
	        	   if((t.m_rcode==0 || t.m_rcode==1) && t.m_wasPrinted==false && !isFinishing() && !isDestroyed())
	        	   {
	        		   DoTransactActivity.this.ShowPrintButton(t);
	        	   }
	        	   break;
	           }
	        }
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.do_transact, menu);
		return true;
	}
	
	/**
	 * Asks whether to print the ticket of a transaction that wasn't printed yet
	 * @param t the finished transaction
	 */
	protected void ShowPrintButton(final DoTransactActivity.TransactionTask t)
	{
		// Printing goes through the same handler: the print thread reposts TransactionDone, so a
		// failed print reopens this dialog and a successful one does not.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	try{
				    		 // Runs on its own thread because it may sleep for up to 30 seconds
				    		 // waiting for the printer and then perform a blocking write.
				    		 Thread th  = new Thread(new Runnable(){
				    				public void run(){
					    		    // BLUETOOTH PRINT IT        			    
					        	    String oldMessage=t.m_processMsg;
									// When the printer is not connected, shows a waiting message
									// and polls once a second for up to 30 tries, stopping early
									// on connection.
									if(ATRecargaApp.GetApp().m_printer.getStatus()!=BluetoothPrinter.Status.connected)
									{
										t.m_processMsg="La impresora no esta lista; esperando 30 segundos para conexion con esta...";
										final Message completeMessage = m_handler.obtainMessage(DoTransactActivity.TransactionTask.MessageCode.ErrorMessage.ordinal(), t);
										completeMessage.sendToTarget();
										for(int cantidad=30;cantidad>0;cantidad--)
										{
											try{
												Thread.sleep(1000);
											}catch(InterruptedException ex){}
											if(ATRecargaApp.GetApp().m_printer.getStatus()==BluetoothPrinter.Status.connected)
												break;
										}
										
									}
									// Checks the status again because the wait loop can end
									// without a connection.
									if(ATRecargaApp.GetApp().m_printer.getStatus()==BluetoothPrinter.Status.connected)
									{
										
										// gets the printer
									    try{
										    // Builds the ticket as CRLF-separated lines with blank
										    // padding at the top and bottom, taking fields from
										    // the finished task and its activity plus the current
										    // device date.
										    String msg="\r\n\r\n\r\n";
									    	msg=msg+"\r\n" +t.m_a.m_app.m_clientName;
									    	msg=msg+"\r\n";
								    		msg=msg+"\r\n" + t.m_rcode_description;
								    		msg=msg+"\r\n";
								    		msg=msg+"\r\n" + t.m_a.m_operador.accountName +": "+t.m_op_account;
								    		msg=msg+"\r\n";
								    		msg=msg+"\r\n" +"Id transaccion: "+t.m_transaction_id;
								    		msg=msg+"\r\n" +"Codigo:         "+ t.m_rcode ;
								    		msg=msg+"\r\n" +"Autorizacion:   "+t.m_op_authorization ;
								    		msg=msg+"\r\n" +"Operador:       "+ t.m_a.m_operador.name;
								    		msg=msg+"\r\n" +"Cajero:         "+ ATRecargaApp.GetApp().username;
								    		msg=msg+"\r\n";
								    		Date d=new Date();
								    		msg=msg+"\r\n" + d.toString();
								    		msg=msg+"\r\n\r\n\r\n\r\n";
								    		
									    	ATRecargaApp.GetApp().m_printer.Write(msg);
				
								    		// Set only after Write returns without an exception; a
								    		// failed write leaves it false so the handler offers
								    		// printing again.
								    		t.m_wasPrinted=true;
									    }catch(Exception ex){}
									    
									}else
									{
						        	    // After the error message, pauses 5 seconds so it stays
						        	    // visible before the TransactionDone below replaces it.
						        	    t.m_processMsg="No se pudo detectar impresora conectada";
										final Message completeMessage = m_handler.obtainMessage(DoTransactActivity.TransactionTask.MessageCode.ErrorMessage.ordinal(), t);
										completeMessage.sendToTarget();
										try{
											Thread.sleep(5000);
										}catch(Exception ex){}
										
									}
									
									// Restores the transaction summary so the final
									// TransactionDone shows the result again instead of a printer
									// message.
									t.m_processMsg=oldMessage;
									final Message completeMessage = m_handler.obtainMessage(DoTransactActivity.TransactionTask.MessageCode.TransactionDone.ordinal(), t);
									completeMessage.sendToTarget();
				    			}
				    		  });		        		
				    		  th.start();		         	
					        
					    	}catch(Exception ex){}
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }
			    }
			};
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
			String msg="Imprimir ticket";
			// The message reflects the printer status when the dialog opens; the print thread
			// still waits for a connection if the user chooses to print.
			if(ATRecargaApp.GetApp().m_printer.getStatus()!=BluetoothPrinter.Status.connected)
				msg="La impresora no esta conectada, por favor conecte la impresora antes de imprimir, o cancelar la impresion";
						
			builder.setTitle("Confirmar").setMessage(msg).setPositiveButton("Imprimir", dialogClickListener)
			    .setNegativeButton("Cerrar", dialogClickListener).show();

	}

	/**
	 * Sets the text on the errorMsg textview 
	 * @param msg
	 */
	private void SetErrorMsg(String msg)
	{
		// Failures while updating the view are swallowed, so a missing view leaves the message
		// unchanged.
		try{
		final TextView em= (TextView)findViewById(R.id.errorMsg);
		em.setText(msg);
		}catch(Exception ex)
		{}
	}

	/**
	 * Hides the progressBar and Shows the "OK" button
	 */
	private void HideProgressBar()
	{
		// The progress bar and the apply button are shown one at a time: the bar while a request
		// runs, the button otherwise.
		try{
			final ProgressBar pb= (ProgressBar)findViewById(R.id.progressBar1);
			pb.setVisibility(View.GONE);
			final Button b=(Button)findViewById(R.id.applyButton);
			b.setVisibility(View.VISIBLE);
		}catch(Exception ex)
		{}
	}
	
	/**
	 * Shows the progressBar and Hides the "OK" button
	 */
	private void ShowProgressBar()
	{
		try{
			final ProgressBar pb= (ProgressBar)findViewById(R.id.progressBar1);
			pb.setVisibility(ProgressBar.VISIBLE);
			final Button b=(Button)findViewById(R.id.applyButton);
			b.setVisibility(View.GONE);
		}catch(Exception ex)
		{}
	}	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 gives feedback; any other result is ignored.
        if (resultCode == 1) 
        {
            Toast.makeText(this, "Pass", Toast.LENGTH_LONG).show();
         }
    }    
    
    private void VentaMoviConUSSD(String DN, int monto, String PIN)
    {
    	// USSD code: *108*1*amount*number*PIN#
		final String encodedHash = Uri.encode("#");
		// The '#' is percent-encoded so the tel: URI keeps it as part of the number; for monto 50
		// and DN 5551234 the dialed text is *108*1*50*5551234*PIN%23.
		String ussd="*108*1*"+monto+"*"+DN+"*"+PIN+encodedHash;
		
    	final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +ussd ));
		startActivityForResult(intent, 1);
    }	 
	/**
	 * Callback method by click on "Aplicar"
	 */
	@SuppressWarnings("unused")
	public void OnClickAplicar(View v)
	{
		final EditText acc =(EditText)this.findViewById(R.id.accountEditText);
		final EditText acc2 =(EditText)this.findViewById(R.id.account2EditText);
		final EditText monto =(EditText)this.findViewById(R.id.montoEditText);
		
		
		// Check if account matches regex
		try{
			// The account is tinted as invalid first and set back to black only after the regex
			// and amount checks pass.
			acc.setTextColor(Color.rgb(219, 182, 182));
			// Writes the trimmed text back so that the confirmation dialog and the task's account
			// property both use the trimmed value.
			acc.setText(acc.getText().toString().trim());
			final String account = acc.getText().toString();
			// When the amount is entered by the user, an empty or non-numeric value makes
			// parseFloat throw. The catch below then asks to check the amount.
			if(account==null || !account.matches(m_operador.accountRegex) 
					||( m_app.selectedProduct.monto==0	&& Float.parseFloat(((EditText)this.findViewById(R.id.montoEditText)).getText().toString())<=0)	)
			{ 
				// After a finished transaction the fields are cleared, so when an empty account
				// fails the regex this branch makes the "OK" button return to MainActivity; before
				// a transaction, invalid input only returns.
				final Button b= (Button)this.findViewById(R.id.applyButton);
	       	   	if(b.getText().equals("OK"))
	       	   	{
	       	   		// Send to main Activity
	           		b.setText(m_textForAplicarTransaccion);
	               	SetErrorMsg("");
	               	Intent intent = new Intent(this, MainActivity.class);
	               	startActivity(intent);
	       	   	}
				return;
			}
		}catch(Exception ex){
			// Reached when parseFloat throws, for example on an empty amount field for a
			// variable-amount product.
			SetErrorMsg("Revise monto ingresado");
			return;
		}
		
		// check if accounts does match
		acc.setTextColor(Color.BLACK);
		// The confirmation must equal the trimmed account exactly; the confirmation field itself
		// is not trimmed, so a trailing space makes it fail.
		if(acc2.getText().toString().equals(acc.getText().toString()) )
		{
			acc2.setTextColor(Color.BLACK);
		}
		else
		{
			acc2.setTextColor(Color.rgb(219, 182, 182));
			return;
		}
		
		// check if password does match (local PIN or user password)
		final ATRecargaApp app= ATRecargaApp.GetApp();
		// Either the locally configured PIN or the login password lets the sale go ahead; any
		// other value tints the field and stops.
		if(m_passwordET.getText().toString().equals(ATRecargaApp.GetConfig().getLocalPin()) )
		{
			m_passwordET.setTextColor(Color.BLACK);
		}
		else if(m_passwordET.getText().toString().equals(m_app.password) )
		{
			m_passwordET.setTextColor(Color.BLACK);
		}
		else
		{
			m_passwordET.setTextColor(Color.rgb(219, 182, 182));
			return;
		}
		
		final DoTransactActivity activity=this;
		// Hides the keyboard so the confirmation dialog and the results are not covered.
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(acc.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(acc2.getWindowToken(), 0);
		
		
		// Create the Dialog
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which){
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	try{
		        		// FIRST, SHOW A PROGRESS BAR
		        		DoTransactActivity.this.SetErrorMsg("Realizando solicitud...");
		        		DoTransactActivity.this.ShowProgressBar();
		        		
		        		// ANDA PA LA CANCHA
		        		Thread t= new Thread(new TransactionTask(activity));
		        		t.start();
		        	}catch(Exception ex){
		    		    // If the thread cannot be started, the inputs are cleared and the screen
		    		    // is left as it is.
		    		    acc.setText("");
		    		    acc2.setText("");
		    		    monto.setText(""); 
		        	}
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};
		String msg="Producto:"+m_app.selectedProduct.name+"\n\r";
		msg+=m_operador.accountName+": "+acc.getText();
		// The amount text here was already checked to parse and to be positive, so this parseFloat
		// does not throw; an entry of "20" shows as 20.0.
		if(app.selectedProduct.monto>0)
		{
			msg+="\n\rMonto: "+app.selectedProduct.monto;
		}
		else
		{			
			EditText montoET=(EditText)findViewById(R.id.montoEditText);
			Float m = Float.parseFloat(montoET.getText().toString());
			msg+="\n\rMonto: "+m.toString();
		}
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Confirmar")
	    	   .setMessage(msg)

	    	   .setPositiveButton("OK", dialogClickListener)
	    	   .setNegativeButton("Cerrar", dialogClickListener)
	           .show();
		
		
	}
	
	public void OnClickCatalogoProductos(View v)
	{
			
    	final Button b= (Button)this.findViewById(R.id.applyButton);
       	   // Navigation to the product list only happens while the button still shows the apply
       	   // label, not after a transaction has relabeled it "OK".
       	   if(b.getText().equals(m_textForAplicarTransaccion))
       	   {
           		// Go to the product list
           		Intent intent;
           		intent = new Intent(this, ProductListActivity.class);
           		startActivity(intent);
       	   }
		
	}
	
	
	/**
	 * Class to do the transaction
	 */
	static class TransactionTask implements Runnable{

	    private static final String NAMESPACE = "http://tempuri.org/";
	    /**
	     * The SOAP action is this prefix plus METHOD_NAME; METHOD_NAME is a static field that
	     * run() reassigns before each call, so the request name and the action stay paired only
	     * when the reassignment happens right before each call.
	     */
	    private static String  SOAP_ACTION = "http://tempuri.org/";
	    private static String METHOD_NAME = "";

	    private static String get_SoapAction() {
	    	return SOAP_ACTION + METHOD_NAME;
	    }
	    /**
	     * These public fields are written by the worker thread and read on the UI thread by the
	     * handler and by the print thread when they receive this task.
	     */
	    public long m_transaction_id =0;
		public int m_rcode=-1;
		public String m_rcode_description="";
		public String m_op_account="";
		public String m_op_authorization="";
		public Boolean m_wasPrinted=false;
		public String m_trquestId="";
		public String m_processMsg="";
		public String m_monto="";
		
		private DoTransactActivity m_a;
		
		/**
		 * The list of possible messages
		 */
		public enum MessageCode{
			/**
			 * Posted as Message.what by ordinal: Message only updates the status text,
			 * ErrorMessage also shows a toast, and TransactionDone ends the flow on screen.
			 */
			Message,
			ErrorMessage,
			TransactionDone
		}
		
		/**
		 * Constructor
		 * @param a
		 */
		public TransactionTask(DoTransactActivity a)
		{
			m_a=a;
			// When no printer object exists, the ticket counts as already printed, so the handler
			// never offers printing.
			if(ATRecargaApp.GetApp().m_printer==null)
				m_wasPrinted=true;
		}
		
		
		
		@Override
		public void run()
		{
			final EditText acc =(EditText)m_a.findViewById(R.id.accountEditText);
			final ATRecargaApp app= (ATRecargaApp)m_a.getApplication();
			// The endpoint URL depends on the product's operator; all three SOAP calls use it.
			String url=app.WS_transactUrl(app.selectedProduct.opid);
			
			// GET TRANSACTION ID
			m_processMsg="Solicitando TRequestId";
			final Message completeMessage =
			        m_a.m_handler.obtainMessage(TransactionTask.MessageCode.Message.ordinal(), this);
			completeMessage.sendToTarget();
			
			m_trquestId="";
			try{
			    METHOD_NAME="GetTRequestID";
			    SoapObject request = new SoapObject (NAMESPACE, METHOD_NAME);
			    request.addProperty("username", app.username);
			    request.addProperty("password", app.password);
			    request.addProperty("licence", "YOUR_LICENCE_KEY");
			    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
			            SoapEnvelope.VER12);
			    envelope.dotNet = true;
			    envelope.setOutputSoapObject(request);
			    
			    // The timeouts are 5 s here, 20 s for DoT and 10 s for each CheckTransaction.
			    HttpTransportSE ht = new  HttpTransportSE(url,5000);
			    ht.call(get_SoapAction(), envelope);
			    SoapPrimitive response = (SoapPrimitive)envelope.getResponse();		        
			    m_trquestId=response.toString();		
			}
			catch(Exception ex){
			}
			// Any failure of GetTRequestID, whether an exception or an empty reply, leaves the id
			// empty, so the task ends here without submitting the sale.
			if(m_trquestId.length()==0)
			{
				m_processMsg="Transaccion No Realizada. No se pudo obtener TRequestID. Account : "+acc.getText().toString();
				m_a.m_handler.obtainMessage(TransactionTask.MessageCode.TransactionDone.ordinal(),this).sendToTarget();
			}					
			else
			{
				// DO TRANSACTION
				m_processMsg="Realizando la transaccion. Cuenta "+acc.getText().toString();
				m_a.m_handler.obtainMessage(TransactionTask.MessageCode.Message.ordinal(),this).sendToTarget();
			
				SoapObject soapResponse=null;
				try{
				    METHOD_NAME="DoT";
				    SoapObject request = new SoapObject (NAMESPACE, METHOD_NAME);
				    request.addProperty("TRequestID", m_trquestId);
				    request.addProperty("username",	app.username);
				    request.addProperty("skuCode",	app.selectedProduct.sku);
				    request.addProperty("op_account",	acc.getText().toString());
				    if(app.selectedProduct.monto>0)
				    {
					    // m_monto keeps the sent amount for the result summary; a fixed 50 is sent
					    // as "50", while a typed "20" goes through Float and is sent as "20.0".
					    request.addProperty("monto",	m_monto=""+app.selectedProduct.monto);
				    }
				    else
				    {			
						EditText montoET=(EditText)m_a.findViewById(R.id.montoEditText);
						Float m = Float.parseFloat(montoET.getText().toString());
					    request.addProperty("monto",	m_monto=m.toString());
				    }
				    
				    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				            SoapEnvelope.VER12);
				    envelope.dotNet = true;
				    envelope.setOutputSoapObject(request);
				    
				    HttpTransportSE ht = new  HttpTransportSE(url,20000);
				    ht.call(get_SoapAction(), envelope);
				    
			        // The reply data is the first property of the response body; a failure here
			        // leaves soapResponse null.
			        SoapObject body = (SoapObject)envelope.bodyIn;
			        soapResponse = (SoapObject)body.getProperty(0);
				}catch(Exception ex){
					// The loop below then skips parsing on its first pass and goes straight to
					// polling with CheckTransaction.
					m_processMsg=ex.getMessage();
					m_a.m_handler.obtainMessage(TransactionTask.MessageCode.ErrorMessage.ordinal(), this).sendToTarget();
				}
				
				// PROCESS THE RESULT (after a failed DoT its error text stays for the handler)
				if(soapResponse!=null)
					m_processMsg="Consultando resultado de la transaccion";
				m_a.m_handler.obtainMessage(TransactionTask.MessageCode.Message.ordinal(),this).sendToTarget();
				
			    // Makes at most 60 passes, each parsing the last reply and then sleeping 2 s and
			    // calling CheckTransaction; a pending result keeps looping, so the worst case is
			    // about 60 × (2 s + 10 s timeout) = 720 s before giving up.
			    int intento=0;
		        do{
		        	if(soapResponse!=null)
		        	{
		            	try{
			    			m_transaction_id = Long.parseLong(soapResponse.getProperty("transaction_id").toString());
			    			m_rcode_description = soapResponse.getProperty("rcode_description").toString();
                            // BEGIN HandMade HTML Entities parsing
                            m_rcode_description = m_rcode_description.replaceAll("&#xC1;", "Á");
                            m_rcode_description = m_rcode_description.replaceAll("&#xE1;", "á");
                            m_rcode_description = m_rcode_description.replaceAll("&#xC9;", "É");
                            m_rcode_description = m_rcode_description.replaceAll("&#xE9;", "é");
                            m_rcode_description = m_rcode_description.replaceAll("&#xCD;", "Í");
                            m_rcode_description = m_rcode_description.replaceAll("&#xED;", "í");
                            m_rcode_description = m_rcode_description.replaceAll("&#xD3;", "Ó");
                            m_rcode_description = m_rcode_description.replaceAll("&#xF3;", "ó");
                            m_rcode_description = m_rcode_description.replaceAll("&#xDA;", "Ú");
                            m_rcode_description = m_rcode_description.replaceAll("&#xFA;", "ú");
                            m_rcode_description = m_rcode_description.replaceAll("&#xD1;", "Ñ");
                            m_rcode_description = m_rcode_description.replaceAll("&#xF1;", "ñ");
                            // END HandMade HTML Entities parsing
			    			m_op_account = soapResponse.getProperty("op_account").toString();
			    			m_op_authorization = soapResponse.getProperty("op_authorization").toString();
			    			m_rcode = Integer.parseInt(soapResponse.getProperty("rcode").toString());    		    			
			    			// rcode 2 means still in process and keeps the loop going; any other
			    			// code, for example 0, is final and ends the task with a summary.
			    			if(m_rcode!=2)
			    			{
								// The literal "anyType{}" stands for an empty value in the reply
								// and is blanked so it does not appear in the summary or on the
								// ticket.
								if(m_op_authorization.equalsIgnoreCase("anyType{}"))
									m_op_authorization="";
								if(m_op_account.equalsIgnoreCase("anyType{}"))
									m_op_account="";
								
			    				m_processMsg=m_rcode_description+
        								  "\nAutorizacion:\t\t"+m_op_authorization+
        								  "\nrcode:\t\t\t\t\t\t"+m_rcode+
        								  "\nTransactionID:\t\t"+m_transaction_id+
        								  "\nCuenta:\t\t\t\t\t"+m_op_account+
        								  "\nMonto:\t\t\t\t\t"+m_monto;
        						
        						m_a.m_handler.obtainMessage(DoTransactActivity.TransactionTask.MessageCode.TransactionDone.ordinal(), this).sendToTarget();
        						return;
			    			}
			                else						
			                {
			                	m_processMsg="Transaccion EN PROCESO: "+"["+m_rcode+"].";
			    				m_a.m_handler.obtainMessage(TransactionTask.MessageCode.Message.ordinal(), this).sendToTarget();
			                }
			        	}
			        	catch(Exception ex)
			            {
			    			// A reply that cannot be parsed is reported and the loop goes on
			    			// polling rather than ending.
			    			m_processMsg="Transaccion EN PROCESO: "+"["+ex.getMessage()+"].";
							m_a.m_handler.obtainMessage(DoTransactActivity.TransactionTask.MessageCode.ErrorMessage.ordinal(),this).sendToTarget();
			            }
		        	}
		        	
		        	// ESPERA 2 segundos
		        	try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}

		        	// VUELTA A COMPROBAR OOTRO RATITO
			        soapResponse=null;
			    	try{
			    	    METHOD_NAME="CheckTransaction";
			    	    SoapObject request = new SoapObject (NAMESPACE, METHOD_NAME);
			    	    request.addProperty("TRequestID", m_trquestId);
					    request.addProperty("username",	app.username);
			    	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
			    	            SoapEnvelope.VER12);
			    	    envelope.dotNet = true;
			    	    envelope.setOutputSoapObject(request);
			    	    
			    	    HttpTransportSE ht = new  HttpTransportSE(url,10000);
			    	    ht.call(get_SoapAction(), envelope);

				        SoapObject body = (SoapObject)envelope.bodyIn;
				        soapResponse = (SoapObject)body.getProperty(0);
			    	}catch(Exception ex){
			        	m_processMsg=ex.getMessage();
						m_a.m_handler.obtainMessage(TransactionTask.MessageCode.ErrorMessage.ordinal(), this).sendToTarget();		    	    
			    	}
			    	
		        }while(++intento<60);	    	
		        

		        // TIMEOUT REACHED
	        	m_processMsg="No se pudo comprobar el resultado de la transaccion "+m_trquestId;
				// Reached only after 60 passes without a final rcode; the request id is included
				// so the transaction can be looked up later.
				m_a.m_handler.obtainMessage(TransactionTask.MessageCode.TransactionDone.ordinal(), this).sendToTarget();		    	    
				return;
				
			}
		}
	}
}
