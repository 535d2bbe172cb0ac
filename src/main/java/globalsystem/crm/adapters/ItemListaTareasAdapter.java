/*
 * Feeds a list view with task rows and lets them be searched and reordered. items keeps every task
 * and filteredItems the displayed ones; getView, getCount, getItem, both sorts and
 * getItemPositionCodigo read filteredItems through getItems. The filter rebuilds filteredItems
 * from items by a case-insensitive match on tac_asu, while OrdenarPorCodigo and OrdenarPorDeno
 * reorder the displayed tasks and store that order as the new displayed list. A filter pass after
 * a sort therefore brings back the order of items.
 */
package globalsystem.crm.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import globalsystem.crm.R;
import globalsystem.crm.common.GssUtil;
import globalsystem.crm.items.ItemListaTareas;

import java.util.ArrayList;

public class ItemListaTareasAdapter extends BaseAdapter implements Filterable {
	public Activity 					activity;
	private ArrayList<ItemListaTareas> 	items;
	public ArrayList<ItemListaTareas> 	filteredItems;

	public ArrayList<ItemListaTareas> getItems(){
		return filteredItems;
	}


	public ItemListaTareasAdapter( Activity activity, ArrayList<ItemListaTareas> items ) {
		this.activity = activity;
		this.items    = items;
		
		// Both fields share one list until a filter or sort replaces filteredItems.
		filteredItems = items;
	}

	public int getCount() {
		return getItems().size();
	}

	public Object getItem( int location ) {
		return getItems().get(location);
	}

	public long getItemId( int position ) {
		return position;
	}

	public View getView( int position, View convertView, ViewGroup parent ) {
		View vi = convertView;
		
		// A recycled row is reused; only a missing one is inflated from fila_lista_tareas.
		if( vi == null ){
			LayoutInflater inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			vi = inflater.inflate(R.layout.fila_lista_tareas, null);
		}
			
		vi.setBackgroundResource( (position % 2 == 1) ? R.drawable.custom_listview_odd : R.drawable.custom_listview_even );

		ItemListaTareas item = getItems().get(position);
		
		TextView texto = (TextView) vi.findViewById( R.id.fecha );
		texto.setText( item.tac_fini );
		
		texto = (TextView) vi.findViewById( R.id.hora );
		String hor = item.tac_dhor;
		// The time shows as a range only when tac_hhor is non-empty: "09:00" and "10:30" give
		// "09:00 - 10:30", while an empty end leaves "09:00".
		hor = item.tac_hhor.compareTo("") != 0 ? hor + " - " + item.tac_hhor : hor;			
		texto.setText(hor);
		
		texto = (TextView) vi.findViewById( R.id.hoy );

		// The today marker relies on exact string equality, so tac_fini must use the same date
		// format that GssUtil.obtenerFechaHoy returns.
		if( item.tac_fini.compareTo(GssUtil.obtenerFechaHoy()) != 0 )
			texto.setVisibility(View.GONE);
		else
			texto.setVisibility(View.VISIBLE);

		texto = (TextView) vi.findViewById( R.id.tipo );
		texto.setText(item.tac_tipcdeno);
		
		texto = (TextView) vi.findViewById( R.id.cliente );
		texto.setText(item.tac_cldeno);
		
		texto = (TextView) vi.findViewById( R.id.descripcion );
		texto.setText(item.tac_asu);
		
		ImageView img = (ImageView) vi.findViewById( R.id.imageViewPendiente );
		// Visibility is reset on every bind because a recycled row keeps the icon state of the
		// task it showed before.
		img.setVisibility(View.VISIBLE);

		// Status "F" or "X" hides the pending icon with INVISIBLE, so it still keeps its space in
		// the layout.
		if( (item.tac_est.compareTo("F") == 0) || (item.tac_est.compareTo("X") == 0) )
			img.setVisibility(View.INVISIBLE);		
	
		img = (ImageView) vi.findViewById( R.id.imageViewAsignada );
		// Reset first for the same recycling reason, then shown only when the condition below
		// holds.
		img.setVisibility(View.INVISIBLE);
		
		// Shown when the task was noted by someone other than its assignee
		String usr = item.tac_per;
		if( (item.tac_anot.compareTo("") != 0) && (usr.compareTo(item.tac_anot) != 0) ) 
			img.setVisibility(View.VISIBLE);

		return vi;
	}	
	
	
	// Insertion sort by cdtac; the sorted list becomes the displayed one
	public ArrayList<ItemListaTareas> OrdenarPorCodigo(){
		ArrayList<ItemListaTareas> lista = new ArrayList<ItemListaTareas>();
		
		for( int i=0; i<getItems().size(); i++ ){
			ItemListaTareas item1 = getItems().get(i);
			
			if( lista.size() != 0 ){
				boolean enc = false;
				
				for( int j=0; (j<lista.size()) && !enc ; j++ ){
					ItemListaTareas item2 = lista.get(j);
					// Codes compare as strings, so "10" sorts before "9"; equal codes keep their
					// input order because insertion happens only before a strictly greater entry.
					if( item1.cdtac.compareTo(item2.cdtac) < 0 ){
						lista.add(j, item1);
						enc = true;
					}
				}
				
				if( !enc )
					lista.add(item1);
			}
			else{
				lista.add(item1);
			}
		}
		
		// The new order reaches the screen only after notifyDataSetChanged runs, which this method
		// does not call.
		filteredItems = lista;
		
		return lista;
	}
	
	// Insertion sort by tac_asu; the sorted list becomes the displayed one
	public ArrayList<ItemListaTareas> OrdenarPorDeno(){
		ArrayList<ItemListaTareas> lista = new ArrayList<ItemListaTareas>();
		
		for( int i=0; i<getItems().size(); i++ ){
			ItemListaTareas item1 = getItems().get(i);
			
			if( lista.size() != 0 ){
				boolean enc = false;
				
				for( int j=0; (j<lista.size()) && !enc ; j++ ){
					ItemListaTareas item2 = lista.get(j);
					// Same insertion on tac_asu, case-sensitive here, so "Zeta" sorts before
					// "alta".
					if( item1.tac_asu.compareTo(item2.tac_asu) < 0 ){
						lista.add(j, item1);
						enc = true;
					}
				}
				
				if( !enc )
					lista.add(item1);
			}
			else{
				lista.add(item1);
			}
		}
		
		filteredItems = lista;
		
		return lista;
	}	
	
	
	public Filter getFilter() {
		return new Filter() {     
		      protected void publishResults(CharSequence constraint, FilterResults results) {
		        filteredItems = (ArrayList<ItemListaTareas>) results.values;
		        notifyDataSetChanged();
		      }

		      protected FilterResults performFiltering( CharSequence constraint ) {
		        FilterResults res = new FilterResults();
		              
		        // A null or empty constraint shows every task again, in the order of items.
		        if( constraint == null || constraint.length() == 0 ){
		        	res.values 	= items;
		            res.count = items.size();
		        }
		        else{
		           ArrayList<ItemListaTareas> returnList = new ArrayList<ItemListaTareas>();
		          
		           for( ItemListaTareas element : items ) {
		              // Both sides are upper-cased, so "llam" matches "LLAMADA".
		              if( element.tac_asu.toUpperCase().contains(constraint.toString().toUpperCase()) )
		            	  returnList.add(element);
		           }
		        
		           res.values	= returnList;
		           res.count 	= returnList.size();
		        }

		        return res;
		      }
		};		
	}	
	

	public int getItemPositionCodigo(String codigo){
		// Index is in the displayed list; -1 when no shown task has exactly this cdtac, including
		// one hidden by the filter.
		for( int i=0; i<getItems().size(); i++ )
			if( getItems().get(i).cdtac.compareTo(codigo) == 0 )
					return i;			
		
		return -1;
	}	
	
	
}
