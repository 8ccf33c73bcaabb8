/*
 * Lists the app's products with a non-zero stype and narrows them as the user types, using a
 * case-insensitive substring match on the name. Each edit of the search box rebuilds the adapter's
 * list from ATRecargaApp.GetProductList and refreshes the ListView. Tapping a row stores that
 * product in the application's selectedProduct and opens DoTransactActivity with the product's
 * opid as a String extra.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectServiceActivity extends Activity 
{
	ListView m_servicesListView;
	ServiciosAdapter m_serviciosAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_service);
			
		m_serviciosAdapter = new ServiciosAdapter(this);
		m_serviciosAdapter.Update("");
		m_servicesListView = (ListView)findViewById(R.id.servicios_list_view);
		m_servicesListView.setAdapter(m_serviciosAdapter);
		
		final EditText textMessage = (EditText)findViewById(R.id.inputSearch);
		textMessage.addTextChangedListener(new TextWatcher() 
		{	
			@Override
			public void afterTextChanged(Editable s) 
			{
			     // Rebuilds the list on every edit. Before the first edit it holds every eligible product.
			     m_serviciosAdapter.Update(textMessage.getText().toString());
			     m_serviciosAdapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}    
		});
	}
	
	
	
	class ServiciosAdapter extends BaseAdapter 
	{
		/**
		 * Rebuilt in place by Update; the ListView reads it through getCount, getItem and getView.
		 */
		List<Product> m_list = new ArrayList<Product>();
		
		public ServiciosAdapter(Context context)
		{
			// The inflater is set once for each screen, from its own context.
			if (inflater == null)
				inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		
		public void Update(String filter)
		{
			// Lower-casing both the filter and each name makes the match case-insensitive: filter
			// rec keeps a product named Recarga.
			String s = filter.toLowerCase();
			m_list.clear();

			// If reading the product list throws, the exception is swallowed and the list keeps
			// whatever was added before it.
			try {
				for (Product p : ATRecargaApp.GetApp().GetProductList())
				{
					// Products with stype 0 never appear, whatever the filter.
					if (p.stype != 0)
					{
						if (p.name.toLowerCase().contains(s))
							m_list.add(p);
					}
				}
			} catch (Exception err){}
		}
		
		
		@Override
		public int getCount() {return m_list.size();}

		
		@Override
		public Object getItem(int i) {return m_list.get(i);}

		
		@Override
		public long getItemId(int i) {return i;}

		
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) 
		{
			View result = null;
			
			Product p = m_list.get(i);
			if(p!=null)
			{
			    View _view = view;
			    if (_view == null) 
			    {
			        _view = inflater.inflate(R.layout.select_service_row, null);
			    }
			    
			    // The tag is set on every bind, so the click listener reads the product now shown
			    // in this recycled row.
			    _view.setTag(p);

				TextView infoText = (TextView) _view.findViewById(R.id.selservice_info);
			    infoText.setText(p.info);

				TextView nameText = (TextView) _view.findViewById(R.id.selservice_name);
			    nameText.setText(p.name);
			    
			    
			    _view.setOnClickListener(new View.OnClickListener() 
			    {
					@Override
					public void onClick(View view) 
				    {
			    		ATRecargaApp.GetApp().selectedProduct = (Product)view.getTag();
			    	    Intent intent = new Intent(view.getContext(), DoTransactActivity.class);
			    	    // Only opid goes in the Intent, as a String; the full product is passed
			    	    // through the application object.
			    	    intent.putExtra("operator_id", ""+ATRecargaApp.GetApp().selectedProduct.opid);
			    	    startActivity(intent);
				    }
				}); 
			    
			    result = _view;
			}
			return result;
		}
	}

	
	
	/**
	 * Filled by the first ServiciosAdapter and used by its getView to inflate rows.
	 */
	private LayoutInflater inflater=null;
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_select, menu);
		return true;
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == R.id.action_settings) 
		{
			// The settings item is reported as handled but triggers nothing else.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	
	
	
}
