/*
 * Binds a list of pending actions to a list view, one inflated row per item showing its code,
 * action, argument, date, time, user, app version and GPS coordinates. The adapter keeps the list
 * reference the caller passes and reads it on every getCount and getView call, so later changes to
 * that list appear once the view is refreshed. The row position doubles as the item id, and two
 * helpers map between a position and the item's codigo.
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
import globalsystem.crm.items.ItemListaAccionesPtes;

import java.util.ArrayList;

public class ItemListaAccionesPtesAdapter extends BaseAdapter {

    public Activity activity;
    public ArrayList<ItemListaAccionesPtes> items;
    
    public ItemListaAccionesPtesAdapter(Activity activity, ArrayList<ItemListaAccionesPtes> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Linear scan that returns the first position whose codigo equals the argument (compareTo
     * gives 0), or -1 when nothing matches or the list is empty. For example, codes ["A7","B2"]
     * searched for "B2" give 1.
     */
    public int getItemPositionCodigo(String codigo) {
        for (int i = 0; i < items.size(); i++) {
        	if ( items.get(i).codigo.compareTo(codigo)==0 ){
                return i;
        	}
        }
        return -1;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
 
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id points to a different item once the list is
        // reordered or changed.
        return position;
    }

    public String getItemCodigo(int position) {
        return items.get(position).codigo;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
        // A recycled row is reused as it is; only when none is passed is the row layout inflated,
        // without attaching it to the parent.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fila_lista_acciones_ptes, null);
        }
 
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fila_lista_acciones_ptes, null);
        }
 
        // Rellenar el listview
        // Alternar los colores cada dos registros
        convertView.setBackgroundResource((position%2 == 1) ? R.drawable.custom_listview_odd : R.drawable.custom_listview_even);

        // Every text field below is overwritten on each call, so a recycled row never keeps text
        // from its previous item.
        ItemListaAccionesPtes item = items.get(position);

        TextView field_codigo = (TextView) convertView.findViewById(R.id.codigo);
        TextView field_accion = (TextView) convertView.findViewById(R.id.accion);
        TextView field_arg = (TextView) convertView.findViewById(R.id.arg);
        TextView field_fecha = (TextView) convertView.findViewById(R.id.fecha);
        TextView field_hora = (TextView) convertView.findViewById(R.id.hora);
        TextView field_usuario = (TextView) convertView.findViewById(R.id.usuario);
        TextView field_version_app = (TextView) convertView.findViewById(R.id.version_app);
        TextView field_coord_gps = (TextView) convertView.findViewById(R.id.coord_gps);

        field_codigo.setText( item.codigo );
        field_accion.setText( item.accion );
        field_arg.setText( item.arg );
        field_fecha.setText( item.fecha );
        field_hora.setText( item.hora );
        field_usuario.setText( item.usuario );
        field_version_app.setText( item.version_app );
        field_coord_gps.setText( item.coord_gps );
 
        return convertView;
    }

    
}
