package globalsystem.crm.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import globalsystem.crm.adapters.ItemListaCodDenoAdapter;
import globalsystem.crm.items.ItemListaCodDeno;

/**
 * Spinner sobre un ItemListaCodDenoAdapter que, al pulsarlo, abre un diálogo de búsqueda por denominación
 * en lugar de la lista desplegable. La fila elegida en el diálogo se selecciona en el spinner por su
 * posición en la lista completa.
 * El OnItemSelectedListener solo recibe lo que elige el usuario en el diálogo (cualquier fila, aunque ya
 * estuviera seleccionada); no recibe la fila inicial de un adapter nuevo ni los setSelection del código.
 */
public class SearchableSpinner extends Spinner {

    private OnItemSelectedListener listener;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        // Modo diálogo: así el spinner no abre su lista desplegable al arrastrar el dedo sobre él.
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // No se pasa al Spinner, para que no oiga sus selecciones automáticas.
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        final ItemListaCodDenoAdapter adapter = (ItemListaCodDenoAdapter) getAdapter();

        // El diálogo filtra su propio adapter sobre la misma lista; el del spinner queda sin filtrar.
        final ItemListaCodDenoAdapter adapterBusqueda = new ItemListaCodDenoAdapter(adapter.activity, adapter.getItems());
        final Filter filtro = adapterBusqueda.getFilter();

        EditText editTextBuscar = new EditText(getContext());
        editTextBuscar.setHint("Buscar...");
        editTextBuscar.setSingleLine(true);
        ListView listViewBusqueda = new ListView(getContext());
        listViewBusqueda.setAdapter(adapterBusqueda);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editTextBuscar);
        layout.addView(listViewBusqueda);

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(layout)
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        editTextBuscar.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filtro.filter(s);
            }
        });

        listViewBusqueda.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Posición de la fila elegida (de la lista filtrada) en la lista completa
                ItemListaCodDeno item = adapterBusqueda.getItems().get(position);
                int pos = adapter.getItems().indexOf(item);

                setSelection(pos);
                if (listener != null)
                    listener.onItemSelected(SearchableSpinner.this, getSelectedView(), pos, adapter.getItemId(pos));

                dialog.dismiss();
            }
        });

        return true;
    }
}
