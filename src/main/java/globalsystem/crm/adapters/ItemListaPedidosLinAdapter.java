/*
 * Feeds a list view with the lines of one order: article code and name, units ordered and served,
 * unit price, discount, net unit price, net amount and total. Money values pass through
 * GssUtil.Round with 2 places and the "#.00" pattern. Two static flags in DatosPreferencias, read
 * on every bind, hide the price and discount columns and the line total.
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
import globalsystem.crm.items.DatosPreferencias;
import globalsystem.crm.items.ItemListaPedidosLin;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ItemListaPedidosLinAdapter extends BaseAdapter {
	public Activity 		  		 			activity;
	public ArrayList<ItemListaPedidosLin>  	items;

	public ItemListaPedidosLinAdapter( Activity activity, ArrayList<ItemListaPedidosLin> items ) {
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
		
		// A recycled row is reused; only a missing one is inflated from fila_lista_pedidos_lin.
		if( vi == null ){
			LayoutInflater inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			 vi = inflater.inflate(R.layout.fila_lista_pedidos_lin, null);
		}
			
		vi.setBackgroundResource( (position%2 == 1) ? R.drawable.custom_listview_odd : R.drawable.custom_listview_even );
		
		// "#.00" gives two decimals and no leading zero below 1: 3.5 shows as "3.50", 0.25 as
		// ".25".
		DecimalFormat df = new DecimalFormat( "#.00" );

		ItemListaPedidosLin item = items.get(position);
		
		TextView cdar = (TextView) vi.findViewById( R.id.cdar );
		cdar.setText( item.cdar );

		TextView ar_deno = (TextView) vi.findViewById( R.id.ar_deno );
		ar_deno.setText( item.ar_deno );

		TextView uds = (TextView) vi.findViewById( R.id.uds );
		// Units and discount go through String.valueOf, so they keep their raw numeric form
		// instead of the two-decimal pattern.
		uds.setText( String.valueOf( item.getUds() ) ); 
		
		TextView uds_serv = (TextView) vi.findViewById( R.id.uds_serv );
		uds_serv.setText( String.valueOf( item.uds_serv ) );		

		TextView p = (TextView) vi.findViewById( R.id.precio );
		p.setText( df.format( item.getPrecio() ) );
		
		TextView dto = (TextView) vi.findViewById( R.id.dto );
		dto.setText( String.valueOf( item.getDto() ) );
		
		TextView pn = (TextView) vi.findViewById( R.id.precio_neto );
		pn.setText( df.format( GssUtil.Round(item.getPrecioNeto(), 2) ) );
		
		TextView neto = (TextView) vi.findViewById( R.id.neto );
		neto.setText( df.format( GssUtil.Round(item.getNeto(), 2) ) );		

		TextView tot = (TextView) vi.findViewById( R.id.total );
		tot.setText( df.format( GssUtil.Round(item.getTotal(), 2) ) );
		
		// The flags are read as they stand at each bind; when false, the matching columns are set
		// to GONE so they take no space.
		if( DatosPreferencias.mostrar_dto == false ){
			p.setVisibility(View.GONE);
			dto.setVisibility(View.GONE);
		}
		
		if( DatosPreferencias.mostrar_total_linea == false ){
			tot.setVisibility(View.GONE);
		}

		return vi;
	}	
	
}
