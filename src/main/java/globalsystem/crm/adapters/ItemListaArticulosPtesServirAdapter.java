/*
 * Supplies list rows for articles still to be served on orders. Each row shows the order number,
 * article code and name, order date, and the ordered, served and pending units. The adapter keeps
 * the caller's list, uses the position as the id, and alternates the row background between odd
 * and even positions.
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
import globalsystem.crm.items.ItemListaArticulosPtesServir;

import java.util.ArrayList;

public class ItemListaArticulosPtesServirAdapter extends BaseAdapter {
    public Activity activity;
    public ArrayList<ItemListaArticulosPtesServir> items;

    public ItemListaArticulosPtesServirAdapter(Activity activity, ArrayList<ItemListaArticulosPtesServir> items) {
        this.activity = activity;
        this.items = items;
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
        return position;
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = null;
        ItemListaArticulosPtesServir item = null;
        
        View vi = convertView;
 
        // Inflate only when no recycled row is passed. A reused row keeps its old views, which is
        // why every field below is rewritten for the current item.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.fila_lista_articulos_ptes_servir, null);
        }
 
      // Rellenar el listview
      // Alternar los colores cada dos registros
      vi.setBackgroundResource((position%2 == 1) ? R.drawable.custom_listview_odd : R.drawable.custom_listview_even);

      item = items.get(position);
      
      tv = (TextView) vi.findViewById(R.id.cdpd);
      tv.setText( "Pedido nº "+ item.cdpd);

      tv = (TextView) vi.findViewById(R.id.cdar);
      tv.setText( item.cdar);
        
      tv = (TextView) vi.findViewById(R.id.ar_deno);
      tv.setText( item.ar_deno );

      tv = (TextView) vi.findViewById(R.id.pd_fec);
      tv.setText("del "+ item.pd_fec );

      tv = (TextView) vi.findViewById(R.id.uds_ped);
      // The counts are turned into Strings first, because an int passed to setText would be taken
      // as a string resource id rather than shown as a number.
      tv.setText( String.valueOf(item.uds_ped) );

      tv = (TextView) vi.findViewById(R.id.uds_ser);
      tv.setText( String.valueOf(item.uds_ser) );

      tv = (TextView) vi.findViewById(R.id.uds_ptes);
      tv.setText( String.valueOf(item.uds_ptes) );

      return vi;
    }
}
