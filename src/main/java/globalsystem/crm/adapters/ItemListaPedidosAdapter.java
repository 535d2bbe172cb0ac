/*
 * Feeds a list view with one row per order, showing its number, client name, date, formatted total
 * and a colored served status. It reads items directly, with no filtering or sorting, so positions
 * match the list passed to the constructor.
 */
package globalsystem.crm.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import globalsystem.crm.R;
import globalsystem.crm.common.GssUtil;
import globalsystem.crm.items.ItemListaPedidos;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ItemListaPedidosAdapter extends BaseAdapter {
	public Activity 				activity;
	public ArrayList<ItemListaPedidos>  items;
		
	public ItemListaPedidosAdapter( Activity activity, ArrayList<ItemListaPedidos> items ) {
		this.activity = activity;
		this.items    = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem( int location ) {
		return items.get(location);
	}

	public long getItemId( int position ) {
		return position;
	}

	public View getView( int position, View convertView, ViewGroup parent ) {
		View vi = convertView;
		
		// A recycled row is reused; only a missing one is inflated from fila_lista_pedidos.
		if( vi == null ){
			LayoutInflater inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			vi = inflater.inflate(R.layout.fila_lista_pedidos, null);
		}
			
		// Position 0 gets the even drawable, position 1 the odd one, and so on.
		vi.setBackgroundResource( (position%2 == 1) ? R.drawable.custom_listview_odd : R.drawable.custom_listview_even );

		ItemListaPedidos item = items.get( position );
		
		TextView cdped = (TextView) vi.findViewById( R.id.cdped );
		cdped.setText( "Pedido n\u00ba " + item.cdpd );

		TextView cliente = (TextView) vi.findViewById( R.id.cliente );
		cliente.setText( item.pd_nmcl );

		TextView f = (TextView) vi.findViewById( R.id.fecha );
		f.setText( item.pd_fec );
		
		TextView total = (TextView) vi.findViewById( R.id.total );
		double numero = GssUtil.Round( item.pd_ttt,2 );
		// The "#.00" pattern always prints two decimals and drops a zero integer part: 12.3
		// becomes "12.30" and 0.5 becomes ".50".
		DecimalFormat df 	= new DecimalFormat( "#.00" );
		total.setText( df.format( numero ) );
		
		TextView estado = (TextView) vi.findViewById( R.id.estado );
		String est = "Servido";
		int color = android.graphics.Color.GREEN;

		// Only the exact code "S" shows "Servido" in green; any other value shows "No servido" in
		// red, so both branches overwrite the defaults set above.
		if( item.pd_est.compareTo("S") == 0 ) {
			est = "Servido";
			color = android.graphics.Color.GREEN;
		}	
		else{
			est = "No servido";
			color = android.graphics.Color.RED;
		}	

		
		estado.setText( est );
		estado.setTextColor(color);

		return vi;
	}	
	
}
