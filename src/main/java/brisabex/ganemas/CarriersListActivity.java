/*
 * Shows the carriers for which the app holds a loaded operator, plus a "SERVICIOS" row when the
 * product list contains service products. Each row opens the product list for that operator or the
 * service picker. onCreate first counts the rows so it can size the image and text arrays, then
 * fills them in a second pass that must check the same operators in the same way. When the only
 * row would be SERVICIOS, the screen goes straight to the service picker instead.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class CarriersListActivity extends Activity
{
    Context context;
    ListView lv;
    public static int[] prgmImages = {R.drawable.telcel, R.drawable.movistar, R.drawable.iusa_une, R.drawable.nextel};

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_carriers_list);
        context = this;
        lv = (ListView) findViewById (R.id.carrierlistView);
		
		ATRecargaApp app = ATRecargaApp.GetApp();
        
        // Verificar que el Server tenga servicios configurados
        boolean ServerHasServicesConfigurated=false;
        // A null product list throws inside the loop and is caught here, which leaves the flag
        // false.
        try {
        	List<Product> lp = app.GetProductList();
        	for (Product p:lp)
        	{
        		// Products with stype 0 are skipped. The first remaining product with opid above 7
        		// marks services as present.
        		if (p.stype==0) continue;
        		if (p.opid>7)
        		{
        			ServerHasServicesConfigurated=true;
        			break;
        		}
        	}
        }catch(Exception ex){}
		
		// Contar las entradas a mostrar (operadores configurados y servicios)
		int POS = ServerHasServicesConfigurated ? 1 : 0;
		// This counting pass must match the fill pass below. If it counts fewer rows than are
		// written there, an index goes out of bounds.
		if (app.GetOperator(1) != null) POS++;
		if (app.GetOperator(2) != null) POS++;
		if (app.GetOperator(4) != null) POS++;
		if (app.GetOperator(5) != null) POS++;
		if (app.GetOperator(6) != null) POS++;
		if (app.GetOperator(30) != null) POS++;
		if (app.GetOperator(900) != null) POS++;
		if (app.GetOperator(901) != null) POS++;
		if (app.GetOperator(902) != null) POS++;
		if (app.GetOperator(903) != null) POS++;
			
		// Example: with operators 1 and 4 loaded and services present, POS is 3. The arrays get
		// TELCEL, IUSACELL and SERVICIOS.
		int[] imagenes = new int[POS];
		String[] textos = new String[POS];
		// POS now becomes the write index for the fill pass.
		POS = 0;
		
		if (app.GetOperator(1) != null)
		{
			imagenes[POS]=R.drawable.telcel;
			textos[POS++]="TELCEL";
		}
		if (app.GetOperator(2) != null)
		{
			imagenes[POS]=R.drawable.movistar;
			textos[POS++]="MOVISTAR";
		}
		
		// Both ids 4 and 5 give two rows: IUSACELL with its own icon, then UNEFON. Only 5 gives
		// UNEFON alone, and only 4 gives IUSACELL with the combined icon. In each case the number
		// of rows matches the count for ids 4 and 5.
		if (app.GetOperator(5) != null)
		{
			if (app.GetOperator(4) != null)
			{
			imagenes[POS]=R.drawable.iusacell;
			textos[POS++]="IUSACELL";
			}
			imagenes[POS]=R.drawable.unefon;
			textos[POS++]="UNEFON";
		}
		else if (app.GetOperator(4) != null)
		{
			imagenes[POS]=R.drawable.iusa_une;
			textos[POS++]="IUSACELL";			
		}
		if (app.GetOperator(6) != null)
		{
			imagenes[POS]=R.drawable.nextel;
			textos[POS++]="NEXTEL";
		}
		if (app.GetOperator(30) != null)
		{
			imagenes[POS]=R.drawable.virgin_mobile;
			textos[POS++]="VIRGIN";
		}
		if (app.GetOperator(900) != null)
		{
			imagenes[POS]=R.drawable.cierto;
			textos[POS++]="CIERTO";
		}
		if (app.GetOperator(901) != null)
		{
			imagenes[POS]=R.drawable.tuenti;
			textos[POS++]="TUENTI";
		}
		if (app.GetOperator(902) != null)
		{
			imagenes[POS]=R.drawable.maztiempo;
			textos[POS++]="MAZTIEMPO";
		}
		if (app.GetOperator(903) != null)
		{
			imagenes[POS]=R.drawable.alo;
			textos[POS++]="ALO";
		}
		// SERVICIOS is always the last row, which is the slot reserved by the starting value of
		// POS.
		if (ServerHasServicesConfigurated)
		{
			imagenes[POS]=R.drawable.emerald;
			textos[POS++]="SERVICIOS";
		}

        CustomAdapter adapter = new CustomAdapter (this, textos, imagenes);
        lv.setAdapter (adapter);
		
		// finish removes this screen, so going back from the service picker does not return to a
		// list with one row.
		if (POS==1 && ServerHasServicesConfigurated)
		{
			Intent intent = new Intent (context, SelectServiceActivity.class);
            startActivity (intent);
            finish ();
		}
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate (R.menu.carriers_list, menu);
        return true;
    }

    /**
     * Binds the parallel label and icon arrays to rows. getItem and getItemId both return the
     * position itself.
     */
    public class CustomAdapter extends BaseAdapter
    {
        String[] result;
        Context context;
        int[]    imageId;
        private LayoutInflater inflater = null;

        public CustomAdapter (CarriersListActivity mainActivity, String[] prgmNameList, int[] prgmImages)
        {
            result = prgmNameList;
            context = mainActivity;
            imageId = prgmImages;
            inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override public
		int getCount ()
        {
            return result.length;
        }

        @Override public
		Object getItem (int position)
        {
            return position;
        }

        @Override public
		long getItemId (int position)
        {
            return position;
        }

        @Override public
		View getView (final int position
                    , final View convertView, ViewGroup parent)
        {
            // Each call inflates a fresh row and ignores convertView, so rows are never recycled.
            Holder holder = new Holder ();
            View   rowView;
            rowView = inflater.inflate (R.layout.carrier_list_item, null);
            holder.tv = (TextView) rowView.findViewById (R.id.textView1);
            holder.img = (ImageView) rowView.findViewById (R.id.imageView1);
            holder.tv.setText (result[position]);
            holder.img.setImageResource (imageId[position]);
            rowView.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
					// The label is mapped back to an operator id, so these strings must match the
					// labels written in onCreate. IUSACELL gives 4 whichever icon it shows.
					// SERVICIOS, or any label not listed, leaves 0 and opens
					// SelectServiceActivity.
					int operator_id = 0;
					if (result[position].equals("TELCEL"))
						operator_id=1;
					else if (result[position].equals("MOVISTAR"))
						operator_id=2;
					else if (result[position].equals("IUSACELL"))
						operator_id=4;
					else if (result[position].equals("UNEFON"))
						operator_id=5;
					else if (result[position].equals("NEXTEL"))
						operator_id=6;
					else if (result[position].equals("VIRGIN"))
						operator_id=30;
					else if (result[position].equals("CIERTO"))
						operator_id=900;
					else if (result[position].equals("TUENTI"))
						operator_id=901;
					else if (result[position].equals("MAZTIEMPO"))
						operator_id=902;
					else if (result[position].equals("ALO"))
						operator_id=903;
					else if (result[position].equals("SERVICIOS"))
						operator_id=0;
						Intent intent;
						if (operator_id==0)
							intent = new Intent (v.getContext (), SelectServiceActivity.class);
						else {
							intent = new Intent(v.getContext(), ProductListActivity.class);
							// The id is passed as a String extra, e.g. "901" for TUENTI.
							intent.putExtra("operator_id", "" + operator_id);
						}
                        startActivity (intent);
                    }
                });
            return rowView;
        }

        public
		class Holder
        {
            TextView  tv;
            ImageView img;
        }
		
    }
	
	
}
