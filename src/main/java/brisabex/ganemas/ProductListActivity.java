/*
 * Lists the products of one operator and opens DoTransactActivity for the one tapped. onCreate
 * reads the operator_id extra into m_operator_id, filters the app's product list by it into an
 * array of names, and gives that array to CustomAdapter. For each row, the adapter finds the
 * product again by name and operator and shows the name without numeric $ words, along with the
 * amount. A click stores that product as the app's selectedProduct and then starts the transaction
 * screen.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ProductListActivity extends Activity {

	ListView m_productlistView; 
	ATRecargaApp m_app;
	/**
	 * 0 means no filter. CustomAdapter's lookup reads this value too, so it must be set before the
	 * adapter is built.
	 */
	int m_operator_id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);
		setTitle("Seleccione producto");
				
		m_app = ATRecargaApp.GetApp();

		int operator_id=0;
		
		try
		{
			// A missing or non-numeric extra throws and is swallowed, which leaves 0, so every
			// product is listed.
			m_operator_id = operator_id = Integer.parseInt(getIntent().getStringExtra("operator_id"));
		}
		catch(Exception e)
		{
			
		}
		
		try
		{
			m_productlistView = (ListView) findViewById(R.id.productsListView);

			List<Product> pl = null;
			String[] values;
			
			// Without a product list, the only row is a message; no product matches it, so that
			// row's amount is not filled in.
			if (m_app == null || m_app.GetProductList() == null)
				values = new String[] { "No se pudo recuperar la lista de productos. La plataforma soporta transact?" };
			else
			{
				// Keep only the products of the selected operator (0 means all)
				pl = m_app.GetProductList();
				// Sized for the case where every product matches, then copied into an array of
				// exactly iy names so the adapter counts only matches. Example: five products with
				// two for the operator give iy = 2.
				String[] values_tmp = new String[pl.size()];
				Product p;
				int iy=0;
				for(int ix = 0; ix < pl.size(); ix++)
				{
					p = pl.get(ix);
					if (p.opid == operator_id || operator_id == 0)
					{
						values_tmp[iy++] = p.name;
					}
				}
				
				values = new String[iy];
				
				for(int ix=0; ix < iy;ix++)
				{
					values[ix] = values_tmp[ix];
				}

			}

			
			m_productlistView.setAdapter(new CustomAdapter(this,values,null));

		}
		catch(Exception e)
		{
			
		}
	}
	
    class ItemClickListener implements AdapterView.OnItemClickListener{
        ProductListActivity m_a;

        public ItemClickListener(ProductListActivity a) {
       
            m_a = a;                    
           
        }
       
        @SuppressWarnings("unchecked")
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) m_a.m_productlistView.getAdapter();
                String producName = adapter.getItem(position);
                Product p;
                // Takes the first product in the whole list with the tapped name, whatever its
                // operator.
                for(int ix = 0; ix < m_app.GetProductList().size(); ix++)
                {
                	p = m_app.GetProductList().get(ix);
                	if (p.name.equals(producName))
                	{
                		m_app.selectedProduct = p;
                		break;
                	}
                }
                
                Intent intent = new Intent(m_a, DoTransactActivity.class);
        		startActivity(intent);

        }
    }
	
	public class CustomAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		ProductListActivity context;
		public String[] namesOfProducts;

		public CustomAdapter(ProductListActivity mainActivity, String[] namesOfProducts, int[] imageIDs) {
			super();
			this.context = mainActivity;
			this.namesOfProducts = namesOfProducts;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return namesOfProducts.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Only products of the listed operator (or of all, for 0) match. The scan runs from the
		 * end, so when names repeat among them the last matching product in the list wins.
		 */
		private Product GetProductByName(String pn)
		{
			if (m_app == null || m_app.GetProductList() == null)
				return null;

			Product p;
			for(int ix = (m_app.GetProductList().size()-1); ix >= 0; ix--)
			{
				p = m_app.GetProductList().get(ix);
				if (p.name.equals(pn) && (p.opid == m_operator_id || m_operator_id == 0))
				{
					return p;
				}
			}
			
			return null;		
		}
		
		// Builds the display name, dropping "$<number>" parts
		public String GetProductName(int position)
		{
			// A word starting with $ is dropped when the rest parses as a number, and kept without
			// the $ otherwise. Each kept word gets a trailing space, so "Saldo $50 $VIP" becomes
			// "Saldo VIP ".
			String val="";
			String[] parts = namesOfProducts[position].split(" ");
            for(int ix=0; ix < parts.length; ix++)
            {
            	if (parts[ix].startsWith("$"))
            	{
            		parts[ix] = parts[ix].substring(1);
            		
            		try
            		{
            			Double.parseDouble(parts[ix]);
            		}
            		catch(Exception e)
            		{
        			
            			val = val + parts[ix] + " ";
            		}
            		
            	}
            	else
            	{
            		val = val + parts[ix] + " ";
            	}
            }
            
			return val;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View rowView;
			rowView = inflater.inflate(R.layout.product_list_item, null);
			
			Product p = GetProductByName(namesOfProducts[position]);
			
			TextView text = (TextView) rowView.findViewById(R.id.ciaName);
			
			text.setText(GetProductName(position));
			
			if (p != null)
			{
				text = (TextView) rowView.findViewById(R.id.amount);
				// The cast truncates the amount, so a monto of 49.9 is shown as 49.
				text.setText("" + ((int)p.monto));
			}
			
			rowView.setOnClickListener(new View.OnClickListener() {
                
	            @Override
	            public void onClick(View v) {
	            		// The product is looked up again at click time, so this stores whatever
	            		// GetProductByName finds then, which may be null.
	            		m_app.selectedProduct = GetProductByName(namesOfProducts[position]);
	                
	                    Intent intent = new Intent(CustomAdapter.this.context, DoTransactActivity.class);
	            		startActivity(intent);
	            }                
	        });

			return rowView;
		}

	}	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recarga, menu);
		return true;
	}

}
