/*
 * Shows the user's orders in a collapsible list that is filtered on the device, and opens a single
 * order to view it or to create a new one. On create it reads the user from the intent extras and
 * wires up the list, buttons, filter fields and date pickers. It then asks ConnectionActivity for
 * the orders, and the JSON reply arrives in onActivityResult, which rebuilds items and
 * itemsFiltered and runs the filter. items holds every row from the last load, while itemsFiltered
 * is the list the adapter displays; filtrarPedidos refills it in place on each filter edit.
 * Returning with RESULT_OK from an opened order triggers a fresh load.
 */
package globalsystem.crm;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import globalsystem.crm.adapters.ItemListaPedidosAdapter;
import globalsystem.crm.common.GssUtil;
import globalsystem.crm.items.ItemListaPedidos;
import globalsystem.crm.utils.ConnectionActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class PedidosActivity extends BaseActivity {


    /**
     * Read from the "usuario" extra and left null when the intent has no extras. It is sent with
     * the load request and passed to each opened order.
     */
    String usuario;

    Button buttonPedidos;
    Button buttonNuevoPedido;
    LinearLayout layoutPedidos;
    EditText editTextNumPedido;
    EditText editTextClienteDeno;
    EditText editTextFechaDesde;
    EditText editTextFechaHasta;
    ListView listViewPedidos;
    /**
     * Every row from the most recent load. Only onActivityResult replaces it, and filtering never
     * changes it.
     */
    ArrayList<ItemListaPedidos> items;
    /**
     * Rows that pass the current filter. The adapter holds this exact list, so filtrarPedidos
     * clears and refills it instead of replacing it.
     */
    ArrayList<ItemListaPedidos> itemsFiltered;
    ItemListaPedidosAdapter adapter;


    /**
     * Request codes that let onActivityResult tell the list load (100) apart from a return from an
     * opened order (200).
     */
    private int MSG_PEDIDOS       = 100;
    private int MSG_VER_PEDIDO    = 200;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedidos);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            usuario = extras.getString("usuario");
        }

        listViewPedidos = (ListView) findViewById(R.id.listViewPedidos);
        AdapterView.OnItemClickListener pedidoClickedHandler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the displayed list, so it is looked up in itemsFiltered.
                // Looking it up in items would pick the wrong order once a filter hides rows.
                ItemListaPedidos item = itemsFiltered.get(position);

                AbrirPedido(item.cdpd);
            }
        };
        listViewPedidos.setOnItemClickListener(pedidoClickedHandler);

        items = new ArrayList<ItemListaPedidos>();
        itemsFiltered = new ArrayList<ItemListaPedidos>();
        adapter = new ItemListaPedidosAdapter(this, itemsFiltered);

        buttonNuevoPedido = (Button)findViewById(R.id.buttonNuevoPedido);
        buttonNuevoPedido.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes an empty code in place of a listed row's cdpd.
                AbrirPedido("");
            }
        });

        layoutPedidos = (LinearLayout)findViewById(R.id.layoutPedidos);
        layoutPedidos.setVisibility(View.GONE);

        buttonPedidos = (Button)findViewById(R.id.buttonPedidos);
        // items is still empty here, so the label shows a count of 0 until the first load
        // completes.
        buttonPedidos.setText("MOSTRAR PEDIDOS (" + items.size() + ")");
        buttonPedidos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(layoutPedidos.getVisibility() == View.VISIBLE) {
                    layoutPedidos.setVisibility(View.GONE);
                } else {
                    layoutPedidos.setVisibility(View.VISIBLE);
                }
                // The label depends on the new visibility, so this must run after the toggle.
                actualizarBotonPedidos();
            }
        });


        editTextNumPedido = (EditText) findViewById(R.id.editTextNumPedido);
        editTextClienteDeno = (EditText) findViewById(R.id.editTextClienteDeno);
        editTextFechaDesde = (EditText) findViewById(R.id.editTextFechaDesde);
        editTextFechaHasta = (EditText) findViewById(R.id.editTextFechaHasta);
        TextWatcher txwEventosBuscarChanged = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
            // Fires on every keystroke and also when a date picker writes its result with setText,
            // so picking a date re-filters at once.
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                filtrarPedidos();
            }
        };
        editTextNumPedido.addTextChangedListener(txwEventosBuscarChanged);
        editTextClienteDeno.addTextChangedListener(txwEventosBuscarChanged);
        editTextFechaDesde.addTextChangedListener(txwEventosBuscarChanged);
        editTextFechaHasta.addTextChangedListener(txwEventosBuscarChanged);

        editTextFechaDesde.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar mcurrentDate=Calendar.getInstance();
                int dia = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                int mes = mcurrentDate.get(Calendar.MONTH);
                int anio = mcurrentDate.get(Calendar.YEAR);

                // When the field has text, the picker opens on the stored day, month and year
                // instead of today. The text must have three slash-separated parts; with fewer,
                // da[1] or da[2] throws.
                if (editTextFechaDesde.getText().toString().compareTo("") != 0) {
                    String[] da = editTextFechaDesde.getText().toString().split("/", -1);
                    dia = GssUtil.CInt(da[0]);
                    // Calendar months count from 0 while the field shows them from 1, so month
                    // text 03 becomes 2 here and onDateSet adds 1 back.
                    mes = GssUtil.CInt(da[1]) - 1;
                    anio = GssUtil.CInt(da[2]);

                }

                DatePickerDialog mDatePicker = new DatePickerDialog(PedidosActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // Writes day, month and year padded with zfill to widths 2, 2 and 4, in
                        // the same slash order that the parsing above reads back.
                        editTextFechaDesde.setText(GssUtil.zfill(GssUtil.CStr(selectedday), 2) + "/" + GssUtil.zfill(GssUtil.CStr(selectedmonth + 1), 2) + "/" + GssUtil.zfill(GssUtil.CStr(selectedyear), 4));
                    }
                },anio, mes, dia);
                mDatePicker.show();
            }
        });


        editTextFechaHasta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar mcurrentDate=Calendar.getInstance();
                int dia = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                int mes = mcurrentDate.get(Calendar.MONTH);
                int anio = mcurrentDate.get(Calendar.YEAR);

                if (editTextFechaHasta.getText().toString().compareTo("") != 0) {
                    String[] da = editTextFechaHasta.getText().toString().split("/", -1);
                    dia = GssUtil.CInt(da[0]);
                    mes = GssUtil.CInt(da[1]) - 1;
                    anio = GssUtil.CInt(da[2]);

                }

                DatePickerDialog mDatePicker = new DatePickerDialog(PedidosActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        editTextFechaHasta.setText(GssUtil.zfill(GssUtil.CStr(selectedday), 2) + "/" + GssUtil.zfill(GssUtil.CStr(selectedmonth + 1), 2) + "/" + GssUtil.zfill(GssUtil.CStr(selectedyear), 4));
                    }
                },anio, mes, dia);
                mDatePicker.show();
            }
        });


        ejecutarAccionVerPedidos();
    }


    /**
     * Builds a JSON argument with the user and an empty cdcl and hands it to ConnectionActivity
     * along with the window and action names. The reply comes back through onActivityResult under
     * MSG_PEDIDOS.
     */
    private void ejecutarAccionVerPedidos() {
        try {

            JSONObject jsonarg = new JSONObject();
            // org.json removes a key whose value is put as null, so without a usuario extra the
            // request carries only cdcl.
            jsonarg.put("usuario", usuario);
            jsonarg.put("cdcl", "");

            final String arg = jsonarg.toString();

            Intent connectionintent = new Intent(this, ConnectionActivity.class);
            connectionintent.putExtra("ventana", "_android_pedidos_cl_new");
            connectionintent.putExtra("accion", "a_leer_pedidos_cl");
            connectionintent.putExtra("arg", arg);
            startActivityForResult(connectionintent, MSG_PEDIDOS);
        } catch (Exception ex) {
            // If building the request fails, only a toast is shown; no load starts and the list
            // stays as it was.
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens PedidoActivity for the given order code. A RESULT_OK return from it, handled under
     * MSG_VER_PEDIDO, reloads the whole list.
     */
    private void AbrirPedido(String cdpd) {
        Intent intent = new Intent(this, PedidoActivity.class);
        intent.putExtra("usuario", usuario);
        intent.putExtra("cdpd", cdpd);
        startActivityForResult(intent, MSG_VER_PEDIDO);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        try {
            if (requestCode == MSG_PEDIDOS) {
                if (resultCode == RESULT_OK) {

                    // If the "result" extra is empty or malformed, the JSONObject constructor
                    // throws, and the dialog below then finishes the activity.
                    String result = data.getExtras().getString("result", "");
                    JSONObject jsonrtdo = new JSONObject(result);

                    // New lists replace the old ones so rows are never duplicated across reloads.
                    items = new ArrayList<ItemListaPedidos>();
                    itemsFiltered = new ArrayList<ItemListaPedidos>();

                    // Any resultado other than "ok" leaves both lists empty, so the screen shows
                    // no rows and a count of 0.
                    if (jsonrtdo.get("resultado").toString().equals("ok")) {
                        JSONArray jsonlista = (JSONArray) jsonrtdo.get("datos");

                        for (int i = 0; i < jsonlista.length(); i++) {
                            // Each row is a positional array: 0 cdpd, 1 cdcl, 2 fecha, 3 importe
                            // (number), 4 nmcl, 5 estado.
                            JSONArray jsonlinea = (JSONArray) jsonlista.get(i);

                            String cdpd = jsonlinea.getString(0);
                            String cdcl = jsonlinea.getString(1);
                            String fecha = jsonlinea.getString(2);
                            double importe = jsonlinea.getDouble(3);
                            String nmcl = jsonlinea.getString(4);

                            ItemListaPedidos item = new ItemListaPedidos(cdpd, fecha, nmcl, importe, jsonlinea.getString(5));
                            items.add(item);
                            itemsFiltered.add(item);
                        }

                    }
                    // The old adapter still points at the itemsFiltered list that was replaced
                    // above, so a new adapter must be built and set here; notifying the old one
                    // would keep showing the old rows.
                    adapter = new ItemListaPedidosAdapter(this, itemsFiltered);
                    listViewPedidos.setAdapter(adapter);
                    // The filter fields keep their text across a reload, so the new rows are
                    // filtered by them.
                    filtrarPedidos();

                    // Refreshes the button label. The count comes from items, so it shows all
                    // loaded rows, not just the filtered ones.
                    actualizarBotonPedidos();
                }
            }
            else if (requestCode == MSG_VER_PEDIDO) {
                // Only RESULT_OK reloads; a cancelled or other result leaves the current list
                // untouched.
                if (resultCode == RESULT_OK) {
                    ejecutarAccionVerPedidos();
                }
            }
        }
        catch (Exception ex) {
            // Any exception while handling a result shows its text and closes this screen once the
            // user accepts. This covers a failed cast of datos and a missing field in a row.
            AlertDialog.Builder dialogo = new AlertDialog.Builder(this);

            dialogo.setMessage(ex.toString());
            dialogo.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo, int id) {
                    finish();
                }
            });
            dialogo.show();


        }
    }


    /**
     * Rebuilds itemsFiltered from items, keeping only rows that pass all four filter fields; an
     * empty field sets no condition. Example: with number 12 and client ana, cdpd A123 with
     * pd_nmcl BANANAS is kept, but cdpd 312 with pd_nmcl LUIS is dropped.
     */
    private void filtrarPedidos() {
        String numPedido = editTextNumPedido.getText().toString();
        String cliente = editTextClienteDeno.getText().toString();
        String fechaDesde = editTextFechaDesde.getText().toString();
        String fechaHasta = editTextFechaHasta.getText().toString();


        itemsFiltered.clear();
        for (int i = 0; i < items.size(); i++) {

            ItemListaPedidos item = items.get(i);

            Boolean bSelecionado = true;

            if (numPedido.compareTo("") != 0) {
                // The order number must appear as a case-sensitive substring, so 12 keeps both
                // 0120 and 1200.
                if (item.cdpd.indexOf(numPedido) < 0) {
                    bSelecionado = false;
                }
            }

            if (cliente.compareTo("") != 0) {
                // Both sides are upper-cased, so this is a case-insensitive substring test.
                if (item.pd_nmcl.toUpperCase().indexOf(cliente.toUpperCase()) < 0) {
                    bSelecionado = false;
                }
            }

            if (fechaDesde.compareTo("") != 0) {
                // Both date bounds are compared through GssUtil.Fecha_aNum and include their end
                // values: a row is dropped only when it is strictly before fechaDesde or strictly
                // after fechaHasta.
                if (GssUtil.Fecha_aNum(item.pd_fec) < GssUtil.Fecha_aNum(fechaDesde)) {
                    bSelecionado = false;
                }
            }

            if (fechaHasta.compareTo("") != 0) {
                if (GssUtil.Fecha_aNum(item.pd_fec) > GssUtil.Fecha_aNum(fechaHasta)) {
                    bSelecionado = false;
                }
            }

            if (bSelecionado) {
                itemsFiltered.add(item);
            }

        }

        // itemsFiltered was changed in place, so the adapter holding it only needs this
        // notification to redraw.
        adapter.notifyDataSetChanged();

    }


    /**
     * Sets the toggle label from the panel's current visibility. While the panel is hidden, the
     * label shows how many rows items holds.
     */
    private void actualizarBotonPedidos() {

        if(layoutPedidos.getVisibility() == View.VISIBLE) {
            buttonPedidos.setText("OCULTAR PEDIDOS");
        }
        else {
            buttonPedidos.setText("MOSTRAR PEDIDOS (" + items.size() + ")");
        }

    }


}
