/*
 * Keeps a working copy of the line in item and redraws it through mostrarLinea whenever the units
 * field or the article changes. For a new line, choosing an article triggers two results in a row:
 * BuscarArticuloActivity returns a code, then ConnectionActivity returns the priced line built
 * from the client and order date received in the extras. Saving checks that an article exists and
 * that the units are above zero before returning; removing returns without an item. Leaving by
 * back returns no result, so the caller's line is untouched.
 */
package globalsystem.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.common.GssUtil;
import globalsystem.crm.items.DatosPreferencias;
import globalsystem.crm.items.ItemListaPedidosLin;
import globalsystem.crm.utils.BuscarArticuloActivity;
import globalsystem.crm.utils.ConnectionActivity;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits one order line for PedidoActivity. A new line (pos -1) picks its article in
 * BuscarArticuloActivity and gets price, discount and tax percentages from the client's tariff for
 * the order date. An existing line can change its units or be removed. The answer carries the same
 * "pos" plus either "item" or "eliminar".
 */
public class PedidoLineaActivity extends BaseActivity {

    /**
     * Two request codes tell the article search apart from the price read in onActivityResult.
     */
    private static final int MSG_BUSCAR_ARTICULO = 100;
    private static final int MSG_LEER_PRECIO_ARTICULO = 200;

    Button buttonBuscarArticulo, buttonGuardar, buttonEliminar;
    TextView textViewArticulo, textViewPrecio, textViewDto, textViewNeto, textViewTotal;
    EditText editTextUds;

    /**
     * cdcl and pd_fec are only used as arguments of the price read; they are empty strings when
     * absent from the extras.
     */
    String cdcl;
    String pd_fec;
    /**
     * Index of the line in the caller's list, returned as is; -1 marks a new line and decides
     * which buttons are shown.
     */
    int pos = -1;
    /**
     * Null for a new line until a price answer arrives; guardarLinea refuses to save while it is
     * null.
     */
    ItemListaPedidosLin item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_linea);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cdcl = extras.getString("cdcl", "");
            pd_fec = extras.getString("pd_fec", "");
            pos = extras.getInt("pos", -1);
            item = copiarLinea((ItemListaPedidosLin) extras.getSerializable("item"));
        }

        buttonBuscarArticulo = (Button) findViewById(R.id.buttonBuscarArticulo);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        buttonEliminar = (Button) findViewById(R.id.buttonEliminar);
        textViewArticulo = (TextView) findViewById(R.id.textViewArticulo);
        textViewPrecio = (TextView) findViewById(R.id.textViewPrecio);
        textViewDto = (TextView) findViewById(R.id.textViewDto);
        textViewNeto = (TextView) findViewById(R.id.textViewNeto);
        textViewTotal = (TextView) findViewById(R.id.textViewTotal);
        editTextUds = (EditText) findViewById(R.id.editTextUds);

        // DatosPreferencias holds what MainActivity read at start; hidden views are still filled
        // by mostrarLinea, only not shown.
        if (!DatosPreferencias.mostrar_dto) {
            textViewPrecio.setVisibility(View.GONE);
            textViewDto.setVisibility(View.GONE);
        }
        if (!DatosPreferencias.mostrar_total_linea) {
            textViewTotal.setVisibility(View.GONE);
        }

        // An existing line keeps its article; only a new line searches one, and only an existing
        // line can be removed.
        if (pos != -1) {
            buttonBuscarArticulo.setVisibility(View.GONE);
        } else {
            buttonEliminar.setVisibility(View.GONE);
        }

        // Only an existing line starts with its units in the field; a new line's field starts as
        // the layout leaves it.
        if (item != null) {
            editTextUds.setText(String.valueOf(item.getUds()));
        }
        mostrarLinea();

        // Added after the initial setText, so filling the field doesn't fire it. Each change
        // rewrites the units and redraws; text that isn't a number, including an empty field,
        // counts as 0 through CInt, so clearing the field shows neto and total for 0 units until
        // digits are typed.
        editTextUds.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (item != null) {
                    item.setUds(GssUtil.CInt(s.toString()));
                    mostrarLinea();
                }
            }
        });

        // The search's answer comes back under MSG_BUSCAR_ARTICULO with the chosen code in the
        // codigo extra.
        buttonBuscarArticulo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PedidoLineaActivity.this, BuscarArticuloActivity.class);
                i.putExtra("tabla", "articulos");
                i.putExtra("codigo", "");
                i.putExtra("deno", "");
                i.putExtra("campo_codigo", "0");
                i.putExtra("campo_deno", "AR_DENO");
                i.putExtra("ventana", "_android_crm_new");
                i.putExtra("accion", "a_buscar_registro");
                startActivityForResult(i, MSG_BUSCAR_ARTICULO);
            }
        });

        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                guardarLinea();
            }
        });

        // This button is hidden for a new line, so the returned pos is always a real index here;
        // the caller gets eliminar and no item.
        buttonEliminar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("pos", pos);
                intent.putExtra("eliminar", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * The line is edited on a copy, so the caller's line stays unchanged when this screen is left
     * without saving, even where the extra was handed over without being serialized.
     */
    private ItemListaPedidosLin copiarLinea(ItemListaPedidosLin lin) {
        // A new line comes with no item extra, so getSerializable gives null and the screen starts
        // without an article.
        if (lin == null) {
            return null;
        }
        // Fields are copied one by one; a field added to ItemListaPedidosLin and not copied here
        // would be lost when the line is saved.
        ItemListaPedidosLin copia = new ItemListaPedidosLin();
        copia.cdar = lin.cdar;
        copia.uds_serv = lin.uds_serv;
        copia.ar_deno = lin.ar_deno;
        copia.setPrecio(lin.getPrecio());
        copia.setDto(lin.getDto());
        copia.setPorcIva(lin.getPorcIva());
        copia.setPorcReq(lin.getPorcReq());
        copia.setUds(lin.getUds());
        return copia;
    }

    private void guardarLinea() {
        // Checks run in order, article first and then units; e.g. "abc" or "0" gives 0, marks the
        // field with an error and returns nothing.
        int uds = GssUtil.CInt(editTextUds.getText().toString());
        if (item == null) {
            Toast.makeText(context, "Seleccione un artículo.", Toast.LENGTH_LONG).show();
        } else if (uds <= 0) {
            editTextUds.setError("Las unidades deben ser mayores que 0");
            Toast.makeText(context, "Las unidades deben ser mayores que 0.", Toast.LENGTH_LONG).show();
        } else {
            item.setUds(uds);
            Intent intent = new Intent();
            intent.putExtra("pos", pos);
            // The copy travels back as a Serializable extra together with the same pos it arrived
            // with.
            intent.putExtra("item", item);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Price and discount are shown as the adapter of the order lines shows them; neto and total
     * are the line's own computed values.
     */
    private void mostrarLinea() {
        if (item == null) {
            textViewArticulo.setText("Sin artículo");
            textViewPrecio.setText("");
            textViewDto.setText("");
            textViewNeto.setText("");
            textViewTotal.setText("");
            return;
        }
        // "#.00" keeps two decimals but drops a leading zero and grouping: 0.5 shows as ".50",
        // 1234.5 as "1234.50".
        DecimalFormat df = new DecimalFormat("#.00");
        textViewArticulo.setText(item.cdar + " - " + item.ar_deno);
        textViewPrecio.setText("Precio: " + df.format(item.getPrecio()));
        // The discount is printed raw with String.valueOf, not through df.
        textViewDto.setText("Dto.: " + String.valueOf(item.getDto()) + " %");
        textViewNeto.setText("Neto: " + df.format(item.getNeto()));
        textViewTotal.setText("Total: " + df.format(item.getTotal()));
    }

    /**
     * Uses a different ventana from the other reads; the request carries the client, the article
     * and the order date.
     */
    private void ejecutarAccionLeerPrecioArticulo(String cdar) {
        try {
            JSONObject j = new JSONObject();
            j.put("cdcl", cdcl);
            j.put("cdar", cdar);
            j.put("pd_fec", pd_fec);

            Intent i = new Intent(this, ConnectionActivity.class);
            i.putExtra("ventana", "_android_pedidos_cl_new");
            i.putExtra("accion", "a_leer_precio_articulo");
            i.putExtra("arg", j.toString());
            startActivityForResult(i, MSG_LEER_PRECIO_ARTICULO);
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == MSG_BUSCAR_ARTICULO) {
                // A cancelled search changes nothing; the current line, if any, stays.
                if (resultCode == RESULT_OK && data != null) {
                    // A result without codigo sends an empty code to the price read rather than
                    // stopping here.
                    String codigo = data.getExtras().getString("codigo", "");
                    ejecutarAccionLeerPrecioArticulo(codigo);
                }
            } else if (requestCode == MSG_LEER_PRECIO_ARTICULO) {
                if (resultCode == RESULT_OK) {
                    String result = data.getExtras().getString("result", "");
                    JSONObject res = new JSONObject(result);
                    if (res.get("resultado").toString().equals("ok")) {
                        // datos is one line in ItemListaPedidosLin's layout; the typed units are
                        // kept.
                        item = new ItemListaPedidosLin((JSONArray) res.get("datos"));
                        // If an article was already chosen, the whole previous line is replaced,
                        // price and discount included.
                        item.setUds(GssUtil.CInt(editTextUds.getText().toString()));
                        mostrarLinea();
                    } else {
                        // On failure the line as it was stays on screen, and datos carries the
                        // message shown.
                        Toast.makeText(context, res.get("datos").toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            // The dialog only dismisses; the screen and any line being edited stay as they were.
            new AlertDialog.Builder(this)
                    .setMessage(e.toString())
                    .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }
}
