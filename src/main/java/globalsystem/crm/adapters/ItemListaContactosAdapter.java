/*
 * Feeds a list view with contact rows showing nombre, cargo, telefono and email. items holds every
 * contact and filteredItems the displayed ones, and all position-based methods read filteredItems
 * through getItems. The filter from getFilter rebuilds filteredItems from items, keeping contacts
 * whose nombre contains the typed text regardless of case, then tells the view to redraw.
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
import globalsystem.crm.items.ItemListaContactos;

import java.util.ArrayList;

public class ItemListaContactosAdapter extends BaseAdapter  implements Filterable {
	public Activity 						activity;
	private ArrayList<ItemListaContactos>	items;
	public ArrayList<ItemListaContactos> 	filteredItems;

	public ArrayList<ItemListaContactos> getItems(){
		return filteredItems;
	}
	
	public ItemListaContactosAdapter( Activity activity, ArrayList<ItemListaContactos> items ) {
		this.activity = activity;
		this.items    = items;
		
		// Until the first filter pass both fields point at the same list.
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
		
		// A recycled row is reused as is; only when none is offered is one inflated from
		// fila_lista_contactos.
		if( vi == null ){
			LayoutInflater inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			vi = inflater.inflate(R.layout.fila_lista_contactos, null);
		}
			
		// Even positions, starting at 0, get the even drawable and odd positions the odd one,
		// giving striped rows.
		vi.setBackgroundResource( (position % 2 == 1) ? R.drawable.custom_listview_odd : R.drawable.custom_listview_even );

		ItemListaContactos item = getItems().get(position);
		
		TextView texto = (TextView) vi.findViewById( R.id.nombre );
		texto.setText( item.nombre );
		
		texto = (TextView) vi.findViewById( R.id.cargo );
		texto.setText(item.cargo);

		texto = (TextView) vi.findViewById( R.id.telefono );
		texto.setText(item.telefono);
		
		texto = (TextView) vi.findViewById( R.id.email );
		texto.setText(item.email);		
		
		return vi;
	}
	
	public Filter getFilter() {
		return new Filter() {     
		      protected void publishResults(CharSequence constraint, FilterResults results) {
		        // Receives the list built in performFiltering; replacing filteredItems changes
		        // what getCount and getView return from then on.
		        filteredItems = (ArrayList<ItemListaContactos>) results.values;
		        notifyDataSetChanged();
		      }

		      protected FilterResults performFiltering( CharSequence constraint ) {
		        FilterResults res = new FilterResults();
		              
		        // A null or empty constraint shows every contact again.
		        if( constraint == null || constraint.length() == 0 ){
		        	res.values 	= items;
		            res.count = items.size();
		        }
		        else{
		           ArrayList<ItemListaContactos> returnList = new ArrayList<ItemListaContactos>();
		          
		           for( ItemListaContactos element : items ) {
		              // "pe" matches "Pedro" and "LOPEZ" because both sides are upper-cased before
		              // the contains test.
		              if( element.nombre.toUpperCase().contains(constraint.toString().toUpperCase()) )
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
