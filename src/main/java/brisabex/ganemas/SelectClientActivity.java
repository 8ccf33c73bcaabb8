/*
 * Lets the user search clients by name through a SOAP web service, then pick one to open a
 * transfer screen with that client's name, phone and id. performSearch hides the search box, shows
 * a progress bar and starts a QueryTask on a new thread. The task posts either the raw response or
 * an error text back through m_handler, which runs on the thread that created the activity.
 * Process_xmlOfClients then parses the response with EntityData.parse and fills the list through
 * EntityAdapter, while Process_error shows a toast, and both show the search box again. A separate
 * dialog builds a USSD transfer code from typed fields and dials it.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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

public class SelectClientActivity extends Activity
{
	/**
	 * Receives QueryTask results on the UI thread; it is built in onCreate, so it exists before
	 * any search can start.
	 */
	Handler m_handler;
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_client);
		// The platform name appears in the title only when the Platform enum has more than one
		// value.
		if (ATRecargaApp.Platform.values().length > 1)
			this.setTitle(ATRecargaApp.GetApp().m_plataforma.toString() + ": Seleccion de cliente");
		else
			this.setTitle("Traspaso: Seleccion de cliente");
		
		// what 0 carries a finished response and 1 an error text; in both cases obj is the
		// QueryTask that sent the message, as every obtainMessage call in QueryTask.run passes
		// this.
		m_handler = new Handler(Looper.myLooper())
			    {
			        @Override
			        public void handleMessage(Message inputMessage) {
			            QueryTask task = (QueryTask) inputMessage.obj;
			            
			            if (inputMessage.what==0)
			            {
			            	Process_xmlOfClients(task.m_xmlResponse);
			            }
			            else if (inputMessage.what==1)
			            {
			            	Process_error(task.error_desc);
			            } 
			        }
			    };
			    
			    
		EditText et = ((EditText)findViewById(R.id.inputSearch));
		// Restores the last searched text, which performSearch saves on the application object, so
		// it survives leaving and reopening this screen.
		et.setText(((ATRecargaApp)getApplication()).traspaso_cliente);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                boolean handled = false;
                // Only the keyboard's search action starts a query; returning false for other
                // actions leaves them to the default handling.
                if (actionId==EditorInfo.IME_ACTION_SEARCH)
                {
                	performSearch();
                    handled = true;                    
                }
                return handled;
            }
        });
        
        
        try{
        	// The USSD transfer button is hidden at start; the catch keeps onCreate going if that
        	// view is absent or of another type.
        	Button b = (Button) findViewById(R.id.traspasoUssd);
        	b.setVisibility(View.INVISIBLE);
        } catch (Exception err){}
	}
	
	
	
    /**
     * Shows a dialog with phone, amount and PIN fields and, on accept, dials a USSD code built
     * from them. Its public signature with a View argument fits a layout onClick attribute.
     */
    public void OnClickOpenPopupTraspasarUssd(View v)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Traspaso USSD");
        alertDialogBuilder.setMessage("Ingrese datos");
 
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(parms);
        layout.setGravity(Gravity.CLIP_VERTICAL);
        layout.setPadding(2, 2, 2, 2);
 
        /// building layout parameters 
        InputFilter[] filters = new InputFilter [1]; 
        // Only the phone field gets this 10-character limit, which matches the exact length the
        // accept handler requires.
        int maxLength = 10;
        filters[0] = new InputFilter.LengthFilter(maxLength); 
    		
        // building elements of layout       
        TextView cellLabel = new TextView(this);
        cellLabel.setText("Celular");        
        final EditText cell = new EditText(this);
        // The phone input type brings up a numeric phone keypad for all three fields.
        cell.setInputType(InputType.TYPE_CLASS_PHONE);
        cell.setFilters(filters);
                
        TextView montoLabel = new TextView(this);
        montoLabel.setText("Monto");
        final EditText monto = new EditText(this);
        monto.setInputType(InputType.TYPE_CLASS_PHONE);
        
        TextView pinLabel = new TextView(this);
        pinLabel.setText("PIN");
        final EditText pin = new EditText(this);
        pin.setInputType(InputType.TYPE_CLASS_PHONE);
        
        // adding elements to the layout successively
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cellParams.bottomMargin = 5;
        layout.addView(cellLabel, cellParams);
        layout.addView(cell, cellParams);
        layout.addView(montoLabel, cellParams);
        layout.addView(monto, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(pinLabel, cellParams);
        layout.addView(pin, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
     
        // add layout to the dialogBox
        alertDialogBuilder.setView(layout);
 
                                // Set OK and Cancel Actions
        alertDialogBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() 
        {
                                 public void onClick(DialogInterface dialog,int which) 
                                 {
                                     try
                                     {	
                	                    // A blank or non-numeric amount makes parseInt throw; the
                	                    // catch below swallows it, the dialog closes and nothing
                	                    // is dialed.
                	                    int imonto = Integer.parseInt(monto.getText().toString());
                	                    // Dials only when the phone has exactly 10 characters, the
                	                    // PIN is not empty and the amount is positive; otherwise
                	                    // the dialog simply closes.
                	                    if ( ( cell.getText().length() == 10 ) && (pin.getText().length()!=0) && (imonto>0) )
                	                    {              	                    	
                	                    	// format: *109*4*<monto>*<celular>*<pin>#
                	                    	String encodedHash = Uri.encode("#");
                	                    	// Example: amount 50, phone 0123456789 and PIN 1234
                	                    	// give *109*4*50*0123456789*1234%23. Uri.encode turns
                	                    	// # into %23, because a raw # in a tel: URI would be
                	                    	// read as the start of a fragment.
                	                    	String ussd = "*109*4*" + imonto + "*" + cell.getText() + "*" + pin.getText() + encodedHash;
			 	        		            // ACTION_CALL places the call directly, without the
			 	        		            // dialer's confirmation step, and needs the CALL_PHONE
			 	        		            // permission.
			 	        		            startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
                	                    }
                                     } catch (Exception err){}
                                 }
        });
 
        //Set Negative Action
        alertDialogBuilder.setNegativeButton(R.string.cancelar,null);
          
        AlertDialog dialog = alertDialogBuilder.create();
 
        try{dialog.show();} catch(Exception e){}   	
    }
	
	
	
	
	
	/**
	 * The spinner is shown by performSearch and hidden by each path that ends a search, including
	 * a failed thread start.
	 */
	private void HideProgressBar()
	{
	   	ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
	   	pb.setVisibility(View.GONE);		
	}
	private void ShowProgressBar()
	{
	   	ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
	   	pb.setVisibility(View.VISIBLE);
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_client, menu);
		return true;
	}

	
	
	// this is the event handler of the EditText of the search of the page
	private void performSearch() 
	{	
		// The search box stays hidden until Process_xmlOfClients or Process_error shows it again.
		EditText et = ((EditText)findViewById(R.id.inputSearch));
		et.setVisibility(View.GONE);
		ShowProgressBar();
		
		try
		{
		QueryTask qt = new QueryTask(this);
		qt.m_clientToFind = et.getText().toString();
		// Page 0 and size 20 replace the QueryTask defaults of 1 and 10, so each search sends page
		// 0 with page size 20.
		qt.m_page = 0;
		qt.m_pageSize = 20;
		((ATRecargaApp)getApplication()).traspaso_cliente = qt.m_clientToFind;
		// Android forbids network calls on the UI thread, so the request runs on its own thread
		// and the result comes back through m_handler.
		Thread t = new Thread(qt);
		t.start();
		} catch (Exception err){
	    	HideProgressBar();
			et.setVisibility(View.VISIBLE);		
		}
	}	
	
	
	private void Process_xmlOfClients(String xml)
	{
	    // Runs on the UI thread with the raw response body.
	    HideProgressBar();
		EditText et = ((EditText)findViewById(R.id.inputSearch));
		et.setVisibility(View.VISIBLE);
	    
	    try
	    {
    	    // A fresh adapter replaces the previous list on every search. If parsing throws,
    	    // setAdapter is never reached, so the old list stays and the parser's message is shown
    	    // instead.
    	    List<EntityData> entities = EntityData.parse(xml);
	 	    EntityAdapter adapter = new EntityAdapter(getApplicationContext(), entities);
		    ListView lv = (ListView) findViewById(R.id.client_list_view);
		    lv.setAdapter(adapter);
		    lv.setOnItemClickListener(new ItemClickListener(this));
		    // The keyboard is dismissed only when there are results, so after an empty search it
		    // stays up for retyping.
		    if (adapter.getCount() > 0)
		    {
		        InputMethodManager imm = (InputMethodManager)getSystemService(
		        	      Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		    }
	    }
	    catch (XmlPullParserException xppe)
	    {
	    	Toast.makeText(this, xppe.getMessage(), Toast.LENGTH_SHORT).show();
	    }
	    catch (IOException | NumberFormatException ioe)
	    {
	    	Toast.makeText(this, ioe.getMessage(), Toast.LENGTH_SHORT).show();
	    } 
	}	
	
	
	/**
	 * Shows the error text built by QueryTask, which is prefixed with the exception type, and
	 * restores the search box.
	 */
	private void Process_error(String error)
	{
	   	HideProgressBar();
		EditText et = ((EditText)findViewById(R.id.inputSearch));
		et.setVisibility(View.VISIBLE);
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}	
	
	
	// escapes text placed inside the SOAP request
	private static String xmlEscape(String s)
	{
		if (s == null)
			return null;
		// & must be replaced first. With "a<b", this order gives "a&lt;b", while escaping & last
		// would turn it into "a&amp;lt;b".
		return s.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	
	
	/**
	 * Opens TraspasoActivity for the tapped client. The id is put in as a String extra, so the
	 * receiver has to read it with getStringExtra.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener 
	{
		SelectClientActivity m_a;
		
		public ItemClickListener(SelectClientActivity a)
		{
			m_a = a;
		}
	

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) 
		{
			// getItemAtPosition goes through EntityAdapter.getItem, which returns the EntityData
			// from the parsed list.
			EntityData ed = (EntityData)adapter.getItemAtPosition(position);
		    Intent intent = new Intent(m_a, TraspasoActivity.class);
		    intent.putExtra("name", ed.name);
		    intent.putExtra("phone", ed.phone);
		    intent.putExtra("id", ""+ed.id);
		    startActivity(intent);
		}
	}


	
	/**
	 * Binds parsed clients to client_item rows, reusing the recycled row view when the ListView
	 * passes one in.
	 */
	static class EntityAdapter extends BaseAdapter 
	{
		Context context;
		List<EntityData> data;
		/**
		 * Static, so all instances share it and each new adapter reassigns it;
		 * Process_xmlOfClients builds adapters from the application context.
		 */
		private static LayoutInflater inflater=null;
	    
		public EntityAdapter(Context context, List<EntityData> data) 
		{
		    this.context = context;
		    this.data = data;
		    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	    
		@Override
		public int getCount() 
		{
		    return data.size();
		}
	
		@Override
		public Object getItem(int position) 
		{
		    return data.get(position);
		}
	
		@Override
		public long getItemId(int position) {
		    // The row position doubles as the item id; the client's own id is EntityData.id.
		    return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
		    EntityData entity = data.get(position);
		    View view = convertView;
		    if (view == null) 
		    {
		        view = inflater.inflate(R.layout.client_item, null);
		    }
		    TextView nameText = (TextView) view.findViewById(R.id.client_name);
		    nameText.setText(entity.name);
		    
		    TextView balanceText = (TextView) view.findViewById(R.id.client_balance);
		    // balance is a Double and prints in Java's default form: 100 shows as Saldo $100.0 and
		    // 12.5 as Saldo $12.5.
		    balanceText.setText("Saldo $" + entity.balance);
		    
		    TextView phoneText = (TextView) view.findViewById(R.id.client_phone);
		    phoneText.setText("Telefono :"+ entity.phone);
		    
		    TextView idText = (TextView) view.findViewById(R.id.client_id);
		    idText.setText("ID cliente: "+ entity.id);
		    
		    return view;
		}
	}
	
	
	/**
	 * Holds one client entry from the service response and the pull-parser code that extracts a
	 * list of them.
	 */
	static class EntityData 
	{
	    private static final String namespace = null; // We don't use namespaces
	    
	    /**
	     * These defaults remain for any child element a Client lacks, so a client without balance
	     * shows 0.0.
	     */
	    public int id=0;
	    public String name="";
	    public Double balance=0.0;
	    public String phone="";
	    
	    public EntityData() 
	    {
	    }


	    // Parses the XML response, extracts the client entries
	    // and returns a list of entries.
	    public static List<EntityData> parse(String in) throws XmlPullParserException, IOException 
	    {
	        // The string is turned into UTF-8 bytes. Passing null as the encoding to setInput lets
	        // the parser detect the encoding itself.
	        InputStream stream = new ByteArrayInputStream(in.getBytes("UTF-8"));
	        return parse(stream);
	    }
	    
	    
	    private static List<EntityData> parse(InputStream in) throws XmlPullParserException, IOException 
	    {
	        //*********************
	        // this is what the content looks like in terms of xml
	        //
	        //    <xml>
	        //        <error>0</error>
	        //        <message>xxxxx</message>
	        //        <lista>
	        //             <number>2</number>
	        //             <Client>
	        //                 <ID>87582</ID>
	        //                 <nombre>name..</nombre>
	        //                 <telefono>xxxx</telefono>
	        //                 <balance>xxxx</balance>
	        //             </Client>
	        //             <Client>
	        //                 .
	        //                 .
	        //             </Client>
	        //        </lista>
	        //    </xml>           
	    	//
	    	//*********************

	    	List<EntityData> entries = new ArrayList<EntityData>();
	    	
	        try 
	    	{
	            XmlPullParser parser = Xml.newPullParser();
	            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(in, null);
                // depth works only as a loop flag. It rises for each start tag not handled below
                // and is forced negative to stop the loop.
                int depth = 0;
                // Because error starts at -1, a message element met before any error element also
                // ends parsing with an empty list.
                int error = -1;
                
                // The short-circuit means next() is not called once depth is negative. End tags
                // and text are ignored, so the SOAP envelope's nesting only raises depth.
                while ((depth > -1) && (parser.next() != XmlPullParser.END_DOCUMENT)) 
                {
                    if (parser.getEventType() == XmlPullParser.START_TAG)
                    {
    	            	depth++;
    	                String name = parser.getName();
    	                
    	                if ((name.equals("error")))
    	                {
    	                	// Consumes the element through its end tag; non-numeric text throws
    	                	// NumberFormatException to the caller.
    	                	error = Integer.parseInt(readGeneralString(parser, "error"));
    	                	depth--;
    	                }
    	                else if ((name.equals("message")))
    	                {
        	                // With error 1, depth becomes -1 and then -2, the loop ends and the
        	                // empty list is returned. With error 0, depth drops back and scanning
        	                // goes on to lista.
        	                if (error !=0)
        	                	depth = -1; // leave loop							
        			        depth--;
    	                }
    	                else if (name.equals("lista")) 
    	                {
   	                		// readList consumes everything through </lista>, and parsing then
   	                		// stops, ignoring the rest of the document.
   	                		entries = readList(parser);  
   	                		depth--;
   	                		depth = -1; // leave loop							
    	                }
    	            }
                }
	        } 
	    	finally 
	    	{
	            // The stream is closed whether parsing returns or throws.
	            in.close();
	        }
	        return entries;
	    }
	    
	    
	    /**
	     * Must be called with the parser on the <lista> start tag. depth counts only lista itself,
	     * because readClient and skip each consume a whole child element, including its end tag.
	     * The first end tag seen at this level is therefore </lista>. Children other than Client,
	     * such as number, are skipped.
	     */
	    private static List<EntityData> readList(XmlPullParser parser) throws XmlPullParserException, IOException 
	    {
	    	int depth=0;
	        List<EntityData> entries = new ArrayList<EntityData>();
	        parser.require(XmlPullParser.START_TAG, namespace, "lista");
    	    depth++;
	        while (depth>0)
	        {
	        	if (parser.next() == XmlPullParser.END_TAG)
	        	{
	        		depth--;
	        	}
	        	else if (parser.getEventType() == XmlPullParser.START_TAG) 
	        	{
		            if (parser.getName().equals("Client"))
		                entries.add(readClient(parser));
		            else
		            	skip(parser);
	        	}
	        }  
	        return entries;
	    }
	    
	    
	    /**
	     * Must be called on <Client>. Each child is read or skipped through its end tag, so each
	     * depth++ is cancelled by a depth--. depth reaches 0 only at </Client>, where the parser
	     * is left. Bad ID or balance numbers throw from parseInt or parseDouble.
	     */
	    private static EntityData readClient(XmlPullParser parser) throws XmlPullParserException, IOException 
	    {
	    	parser.require(XmlPullParser.START_TAG, namespace, "Client");
	    	EntityData entity = new EntityData();
	    	
	    	int depth = 1;
	    	while (depth>0)
	    	{
	        	if (parser.next() == XmlPullParser.END_TAG)
	        	{
	        		depth--;
	        	}
	    		else if (parser.getEventType() == XmlPullParser.START_TAG) 
	    		{
	    			depth++;
		            String name = parser.getName();
		            
		            if (name.equals("ID"))
		            {
		            	entity.id = Integer.parseInt(readGeneralString(parser, "ID"));
	    				depth--;
		            }
		            else if (name.equals("nombre"))
		              {entity.name = readGeneralString(parser, "nombre");depth--;}
		            else if (name.equals("telefono"))
		              {entity.phone = readGeneralString(parser, "telefono");depth--;}
		            else if (name.equals("balance"))
		              {entity.balance = Double.parseDouble(readGeneralString(parser, "balance"));depth--;}
		            else
	    				{skip(parser);depth--;}
	    		}
	    	}
	    	return entity;
	    }

	    
	    // short for reading xml elements like <item>Ex</item>
	    private static String readGeneralString(XmlPullParser parser, String xmlElementName) throws IOException, XmlPullParserException 
	    {
	        // Leaves the parser on the element's end tag; either require call throws
	        // XmlPullParserException on a mismatch.
	        parser.require(XmlPullParser.START_TAG, namespace, xmlElementName);
	        String value = readText(parser);
	        parser.require(XmlPullParser.END_TAG, namespace, xmlElementName);
	        return value;
	    }
	    
	    
	    // For the tags , extracts their text values.
	    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
	    {
	        String result = "";
	        // For an empty element such as <ID></ID>, next() is already the end tag, so the result
	        // stays empty and the parser does not move further. Otherwise nextTag steps past the
	        // text to the end tag, and throws if anything other than whitespace comes before it.
	        if (parser.next() == XmlPullParser.TEXT) {
	            result = parser.getText();
	            parser.nextTag();
	        }
	        return result;
	    }
	    
	    
	    
	    // Skips trash xml 
	    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
	    {
	        // Must start on a start tag. It counts nested start and end tags and returns with the
	        // parser on the matching end tag; for <a><b/></a>, depth goes 1, 2, 1, 0.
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
	 * Runs one GetClientList SOAP call on a worker thread and hands itself to m_handler with
	 * either the response body or an error text. performSearch sets the public fields before the
	 * thread starts, and the handler reads them after the message arrives.
	 */
	class QueryTask implements Runnable 
	{
		public String error_desc="";
		public String m_xmlResponse="";
		public String m_clientToFind="";
		public int m_pageSize=10;
		public int m_page=1;
		
		
		private SelectClientActivity m_a;
		
		public QueryTask(SelectClientActivity la) 
		{
		    m_a = la;
		}
		
		public void run()
		{			
		    try
			{			
				// The service URL depends on the currently selected platform.
				String url = ATRecargaApp.GetApp().WS_indexUrl(ATRecargaApp.GetApp().m_plataforma);

				HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(url);
	            
				try 
				{
			            // The user name, password and search text are escaped so characters like <
			            // or & cannot break the envelope; page and pageSize are ints and need no
			            // escaping.
			            StringEntity se = new StringEntity(
				   			"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
							"<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
							"<soap12:Body>" +
							"<GetClientList xmlns=\"http://brisabex.org/\">" + 
							"<req>" + 
							"<AuthenticationId>" + xmlEscape(((ATRecargaApp)m_a.getApplication()).username) +"</AuthenticationId>" +
							"<AuthenticationPassword>" + xmlEscape(((ATRecargaApp)m_a.getApplication()).password) +"</AuthenticationPassword>" +
							"<clientName>" + xmlEscape(m_clientToFind) +"</clientName>" +
							"<page>" + m_page +"</page>" +
							"<pageSize>" + m_pageSize +"</pageSize>" +
							"</req>" +
							"</GetClientList>" +
							"</soap12:Body>" +
							"</soap12:Envelope>",
							"UTF-8");
			            // application/soap+xml is the SOAP 1.2 media type, matching the soap12
			            // envelope namespace.
			            se.setContentType("application/soap+xml");
			            httppost.setEntity(se);
			            HttpResponse httpresponse = httpclient.execute(httppost);
			            HttpEntity resEntity = httpresponse.getEntity();
			            // The body is passed on as it is; EntityData.parse reads its error element
			            // to decide whether a list follows.
			            m_xmlResponse = EntityUtils.toString(resEntity);
			            // Pack the response data into a Message object.
			            Message completeMessage = m_a.m_handler.obtainMessage(0, this);
			            completeMessage.sendToTarget();
			        } 
					catch (ClientProtocolException e) 
			        {
						// Each error text is prefixed with the exception class, e.g. IOException:
						// followed by the exception's message.
						error_desc="ClientProtocolException:"+e.getMessage();
						Message completeMessage = m_a.m_handler.obtainMessage(1, this);
               	        completeMessage.sendToTarget();
			        } 
					catch (IOException e) 
			        {
						error_desc="IOException:"+e.getMessage();
						Message completeMessage = m_a.m_handler.obtainMessage(1, this);
               	        completeMessage.sendToTarget();
				    }
			} catch(Exception err){
				// Also catches failures outside the HTTP block, such as in the URL lookup or
				// client setup, so the UI still leaves its waiting state.
				error_desc="Exception:"+err.getMessage();
				Message completeMessage = m_a.m_handler.obtainMessage(1, this);
           	    completeMessage.sendToTarget();
			}
		}
	}

	
	
}
