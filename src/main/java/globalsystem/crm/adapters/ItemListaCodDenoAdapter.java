/*
 * Feeds a list view with code/description rows, keeping every row in items and the rows actually
 * shown in filteredItems, which all position-based methods read through getItems. The filter from
 * getFilter rebuilds filteredItems from items by a case-insensitive match on denominacion. The two
 * sort methods reorder whatever is currently shown and store the result as the new shown list.
 * Because filtering always starts from items, a sort is lost after the next filter pass, and a
 * sort made after a filter orders only the matching rows.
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
import android.widget.TextView;

import globalsystem.crm.R;
import globalsystem.crm.items.ItemListaCodDeno;

import java.util.ArrayList;

public class ItemListaCodDenoAdapter extends BaseAdapter  implements Filterable {
	public Activity 						activity;
	private ArrayList<ItemListaCodDeno> 	items;
	public ArrayList<ItemListaCodDeno> 		filteredItems;

	/**
	 * Searches the displayed list, so the index matches list view positions; returns -1 when no
	 * shown row has exactly this codigo, including a row hidden by the filter.
	 */
	public int getItemPositionCodigo(String codigo){
		for( int i=0; i<getItems().size(); i++ )
			if( getItems().get(i).codigo.compareTo(codigo) == 0 )
					return i;			
		
		return -1;
	}
	
	public int getItemPositionDenominacion(String denominacion){
		for( int i=0; i<getItems().size(); i++ )
			if( getItems().get(i).denominacion.compareTo(denominacion) == 0 )
					return i;			
		
		return -1;
	}

	public ArrayList<ItemListaCodDeno> getItems(){
		return filteredItems;
	}


	public ItemListaCodDenoAdapter( Activity activity, ArrayList<ItemListaCodDeno> items ) {
		this.activity = activity;
		this.items    = items;
		
		// Both fields point at the same list object until a filter or sort replaces filteredItems.
		filteredItems = items;
	}

	public int getCount() {
		return getItems().size();
	}

	public Object getItem( int location ) {
		return getItems().get(location);
	}
	
	public String getItemCodigo( int location ) {
		return getItems().get(location).codigo;
	}

	public long getItemId( int position ) {
		return position;
	}

	public View getView( int position, View convertView, ViewGroup parent ) {
		View vi = convertView;
		
		// convertView is a recycled row from the list view; a new row is inflated only when none
		// is offered.
		if( vi == null ){
			LayoutInflater inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			vi = inflater.inflate(R.layout.fila_lista_cod_deno, null);
		}
			
		// Striped rows: position 0 gets the even drawable, while position 3 gives 3 % 2 == 1 and
		// gets the odd one.
		vi.setBackgroundResource( (position % 2 == 1) ? R.drawable.custom_listview_odd : R.drawable.custom_listview_even );

		ItemListaCodDeno item = getItems().get(position);
		
		TextView texto = (TextView) vi.findViewById( R.id.codigo );
		texto.setText(item.getCodigo());
		
		texto = (TextView) vi.findViewById( R.id.denominacion );
		texto.setText(item.getDenominacion());

		return vi;
	}
	
	
	// Insertion sort by codigo; the sorted list becomes the displayed one
	public ArrayList<ItemListaCodDeno> OrdenarPorCodigo(){
		ArrayList<ItemListaCodDeno> lista = new ArrayList<ItemListaCodDeno>();
		
		for( int i=0; i<getItems().size(); i++ ){
			ItemListaCodDeno item1 = getItems().get(i);
			
			if( lista.size() != 0 ){
				boolean enc = false;
				
				// Inserts item1 before the first sorted entry that is strictly greater, so equal
				// codes keep their input order; e.g. B, A, C gives [B], then A goes to index 0 for
				// [A, B], then C beats nothing and is appended.
				for( int j=0; (j<lista.size()) && !enc ; j++ ){
					ItemListaCodDeno item2 = lista.get(j);
					if( item1.codigo.compareTo(item2.codigo) < 0 ){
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
		
		// The list view shows the new order only after notifyDataSetChanged runs, which this
		// method does not call.
		filteredItems = lista;
		
		return lista;
	}
	
	// Insertion sort by denominacion; the sorted list becomes the displayed one
	public ArrayList<ItemListaCodDeno> OrdenarPorDeno(){
		ArrayList<ItemListaCodDeno> lista = new ArrayList<ItemListaCodDeno>();
		
		for( int i=0; i<getItems().size(); i++ ){
			ItemListaCodDeno item1 = getItems().get(i);
			
			if( lista.size() != 0 ){
				boolean enc = false;
				
				for( int j=0; (j<lista.size()) && !enc ; j++ ){
					ItemListaCodDeno item2 = lista.get(j);
					// Same insertion as by code but on denominacion with String.compareTo, so
					// upper-case letters sort before lower-case ones.
					if( item1.denominacion.compareTo(item2.denominacion) < 0 ){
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
		        filteredItems = (ArrayList<ItemListaCodDeno>) results.values;
		        notifyDataSetChanged();
		      }

		      protected FilterResults performFiltering( CharSequence constraint ) {
		        FilterResults res = new FilterResults();
		              
		        // A null or empty constraint restores the full items list itself rather than a
		        // copy.
		        if( constraint == null || constraint.length() == 0 ){
		        	res.values 	= items;
		            res.count = items.size();
		        }
		        else{
		           ArrayList<ItemListaCodDeno> returnList = new ArrayList<ItemListaCodDeno>();
		          
		           for( ItemListaCodDeno element : items ) {
		              // Both sides are upper-cased, so "ana" matches "MARIANA".
		              if( element.denominacion.toUpperCase().contains(constraint.toString().toUpperCase()) )
		            	  returnList.add(element);
		           }
		        
		           res.values	= returnList;
		           res.count 	= returnList.size();
		        }

		        return res;
		      }
		};		
	}	
	
}
