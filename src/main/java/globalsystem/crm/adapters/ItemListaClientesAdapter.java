package globalsystem.crm.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import globalsystem.crm.R;
import globalsystem.crm.items.ItemListaClientes;

import java.util.ArrayList;

/**
 * Shows one row per client with cdcl and cl_nom. It keeps the caller's list reference, not a copy.
 */
public class ItemListaClientesAdapter
		extends BaseAdapter{

    public Activity activity;
    public ArrayList<ItemListaClientes> items;
    
    public ItemListaClientesAdapter(Activity activity, ArrayList<ItemListaClientes> items){
        this.activity = activity;
        this.items = items;
    }

    /**
     * Linear search by exact cdcl. On duplicates the first match wins; -1 if absent. A null code
     * throws NullPointerException.
     */
    public int getItemPositionCodigo(String codigo) {
        for (int i = 0; i < items.size(); i++) {
        	if ( items.get(i).cdcl.compareTo(codigo)==0 ){
                return i;
        	}
        }
        return -1;
    }
    
    @Override
    public int getCount(){
        return items.size();
    }
 
    @Override
    public Object getItem(int position){
        return items.get(position);
    }
 
    @Override
    public long getItemId(int position){
        return position;
    }

    public String getItemCodigo(int position) {
        return items.get(position).cdcl;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fila_lista_clientes, null);
        }
 
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fila_lista_clientes, null);
        }
 
        // Rellenar el listview
        // Alternar los colores cada dos registros
        convertView.setBackgroundResource((position%2 == 1) ? R.drawable.custom_listview_odd : R.drawable.custom_listview_even);

        ItemListaClientes item = items.get(position);

        TextView field_codigo = (TextView)convertView.findViewById(R.id.codigo);
        field_codigo.setText( item.cdcl );

        TextView field_denominacion = (TextView)convertView.findViewById(R.id.denominacion);
        field_denominacion.setText( item.cl_nom );

        return convertView;
    }



    //*******************************************
    // Ordenar los objetos según el código del cliente por inserción.
    //*******************************************
    public ArrayList<ItemListaClientes> OrdenarPorCodigo() {
        // Insertion sort into a new list, ascending by String.compareTo on cdcl, which is
        // case-sensitive. O(n²) comparisons. For example, codes B, A, C give [B], then [A,B], then
        // [A,B,C].
        ArrayList<ItemListaClientes> copia = new ArrayList<ItemListaClientes>();
    	ItemListaClientes item1 = null;
        ItemListaClientes item2 = null;

        //------- La idea para ordenar la lista es ir añadiendo los items
        //------- de tal forma que vayan quedando ordenados por código
        //------- del cliente.
        for (int i = 0; i < items.size(); i++){

        	item1 = items.get(i);

        	if (copia.size() != 0){
	        	int j = 0;
	        	boolean bAnadido = false;

	        	//-- recorrer la copia buscando hasta donde debe colocarse el item actual.
	        	while (j < copia.size()){
	        		item2 = copia.get(j);

	        		// Strict < puts an item after any existing equal codes, so ties keep their
	        		// original order.
	        		if (item1.cdcl.compareTo(item2.cdcl) < 0){
	        			copia.add(j, item1);
	        			bAnadido = true;
	        			break;
	        		} else {
	        			j = j + 1;
	        		}

	        	}//--- FIN while

	        	//--- Si el item es alfabeticamente el ultimo se coloca al final
	        	//--- de la copia.
	        	if (!bAnadido)
	        		copia.add(item1);

        	} else {
        		copia.add(item1);
        	}

        }//---- FIN for

        //---- asignar a items la copia ordenada.
        this.items = copia;

        // items now points to the sorted copy, and the caller's list keeps its order. The view is
        // not notified here.
        return copia;

    }

}
