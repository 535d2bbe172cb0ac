/*
 * Shows one client's record and its two sub-lists. onCreate takes usuario and cdcl from the
 * extras, binds the views and at once starts ConnectionActivity for a result. onActivityResult
 * parses the JSON answer and builds an ItemListaClientes from the first row of datos.
 * mostrarCliente then fills the text fields and the two list adapters. The screen sets no result
 * for its caller, and an error while reading the answer ends it.
 */
package globalsystem.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.adapters.ItemListaContactosAdapter;
import globalsystem.crm.adapters.ItemListaDelegacionesAdapter;
import globalsystem.crm.items.ItemListaClientes;
import globalsystem.crm.utils.ConnectionActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only view of one client, read with a_leer_clientes: its data, its contacts and its
 * delegations.
 */
public class ClienteActivity extends BaseActivity {

    /**
     * Request code that lets onActivityResult tell this screen's single read from any other
     * result; request codes are scoped per activity, so other screens using 100 don't clash with
     * it.
     */
    private static final int MSG_LEER_CLIENTE = 100;

    TextView textViewCodigo, textViewDenominacion, textViewNombre, textViewCif, textViewDomicilio,
            textViewPoblacion, textViewTelefono, textViewFax, textViewEmail, textViewWeb,
            textViewFormaPago, textViewTarifa, textViewObservaciones, textViewContactos, textViewDelegaciones;
    ListView listViewContactos, listViewDelegaciones;

    /**
     * Both stay null when the intent has no extras; with extras, a missing cdcl becomes an empty
     * string but a missing usuario stays null.
     */
    String usuario;
    String cdcl;
    /**
     * Last client read, kept after it has been displayed.
     */
    ItemListaClientes rg_cl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            usuario = extras.getString("usuario");
            cdcl = extras.getString("cdcl", "");
        }

        textViewCodigo = (TextView) findViewById(R.id.textViewCodigo);
        textViewDenominacion = (TextView) findViewById(R.id.textViewDenominacion);
        textViewNombre = (TextView) findViewById(R.id.textViewNombre);
        textViewCif = (TextView) findViewById(R.id.textViewCif);
        textViewDomicilio = (TextView) findViewById(R.id.textViewDomicilio);
        textViewPoblacion = (TextView) findViewById(R.id.textViewPoblacion);
        textViewTelefono = (TextView) findViewById(R.id.textViewTelefono);
        textViewFax = (TextView) findViewById(R.id.textViewFax);
        textViewEmail = (TextView) findViewById(R.id.textViewEmail);
        textViewWeb = (TextView) findViewById(R.id.textViewWeb);
        textViewFormaPago = (TextView) findViewById(R.id.textViewFormaPago);
        textViewTarifa = (TextView) findViewById(R.id.textViewTarifa);
        textViewObservaciones = (TextView) findViewById(R.id.textViewObservaciones);
        textViewContactos = (TextView) findViewById(R.id.textViewContactos);
        textViewDelegaciones = (TextView) findViewById(R.id.textViewDelegaciones);
        listViewContactos = (ListView) findViewById(R.id.listViewContactos);
        listViewDelegaciones = (ListView) findViewById(R.id.listViewDelegaciones);

        // The read starts before the user can do anything; until its answer arrives the views show
        // whatever the layout gives them.
        ejecutarAccionLeerCliente();
    }

    /**
     * Same arg as PedidoActivity's a_leer_clientes call; the client comes back as the first row of
     * datos.
     */
    private void ejecutarAccionLeerCliente() {
        // Building the JSON argument can throw; the failure is only shown as a toast and the
        // screen stays without data.
        try {
            JSONObject j = new JSONObject();
            j.put("usuario", usuario);
            j.put("cdcl", cdcl);

            Intent i = new Intent(this, ConnectionActivity.class);
            i.putExtra("ventana", "_android_crm_new");
            i.putExtra("accion", "a_leer_clientes");
            i.putExtra("arg", j.toString());
            startActivityForResult(i, MSG_LEER_CLIENTE);
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A result other than RESULT_OK, such as a cancelled ConnectionActivity, is ignored
            // silently and leaves the screen empty.
            if (requestCode == MSG_LEER_CLIENTE && resultCode == RESULT_OK) {
                String result = data.getExtras().getString("result", "");
                JSONObject res = new JSONObject(result);
                if (res.get("resultado").toString().equals("ok")) {
                    // datos is an array of rows and only row 0 is used, so a reply with an empty
                    // datos throws here and ends in the closing dialog below.
                    JSONArray datos = (JSONArray) ((JSONArray) res.get("datos")).get(0);
                    rg_cl = new ItemListaClientes(datos);
                    mostrarCliente(rg_cl);
                } else {
                    // When resultado isn't "ok", datos carries the message to show instead of
                    // rows.
                    Toast.makeText(context, res.get("datos").toString(), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // The dialog's only button calls finish(), since without a client there is nothing to
            // display; this also covers a null data intent or a malformed reply.
            new AlertDialog.Builder(this)
                    .setMessage(e.toString())
                    .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    private void mostrarCliente(ItemListaClientes cl) {
        textViewCodigo.setText("Código: " + cl.cdcl);
        textViewDenominacion.setText(cl.cl_deno);
        textViewNombre.setText("Nombre: " + cl.cl_nom);
        textViewCif.setText("CIF: " + cl.cl_cif);
        textViewDomicilio.setText("Domicilio: " + cl.cl_dom);
        // Joins five fields into one line, e.g. postal code 08001, town Barcelona, province
        // Barcelona and country España give "Población: 08001 Barcelona (Barcelona) España".
        textViewPoblacion.setText("Población: " + cl.cl_cdp + " " + cl.cl_pob + " (" + cl.cl_prov + ") " + cl.cl_pais);
        textViewTelefono.setText("Teléfono: " + cl.cl_tel);
        textViewFax.setText("Fax: " + cl.cl_fax);
        textViewEmail.setText("Email: " + cl.cl_ema);
        textViewWeb.setText("Web: " + cl.cl_web);
        textViewFormaPago.setText("Forma de pago: " + cl.cl_fpag + " " + cl.cl_denofp);
        textViewTarifa.setText("Tarifa: " + cl.cl_tcdeno);
        textViewObservaciones.setText("Observaciones: " + cl.cl_obs);

        // Header counts come from the same lists given to the adapters, so cl_car and cl_del must
        // not be null.
        textViewContactos.setText("Contactos (" + cl.cl_car.size() + ")");
        listViewContactos.setAdapter(new ItemListaContactosAdapter(this, cl.cl_car));

        textViewDelegaciones.setText("Delegaciones (" + cl.cl_del.size() + ")");
        listViewDelegaciones.setAdapter(new ItemListaDelegacionesAdapter(this, cl.cl_del));
    }
}
