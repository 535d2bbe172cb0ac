/*
 * Lists the user's clients and opens one on request. onCreate reads usuario from the launching
 * intent and gives the searchable spinner a list holding only a placeholder, then asks
 * ConnectionActivity to run a_leer_clientes_cod_deno. The JSON reply arrives in onActivityResult,
 * which rebuilds items and gives one adapter to both the list and the spinner. Tapping a row or
 * choosing a spinner entry starts ClienteActivity with that entry's code, and a RESULT_OK return
 * from it fetches the list again. The listeners and the reload share the items field, so a
 * position indexes the list the current adapter was built from.
 */
package globalsystem.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import globalsystem.crm.adapters.ItemListaCodDenoAdapter;
import globalsystem.crm.items.ItemListaCodDeno;
import globalsystem.crm.utils.ConnectionActivity;
import globalsystem.crm.utils.SearchableSpinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientesActivity extends BaseActivity {

    ListView listViewClientes;
    SearchableSpinner searchableSpinnerClientes;
    ItemListaCodDenoAdapter adapter;
    /**
     * Row 0 holds the placeholder with an empty code, so a client's position here is one more than
     * its row in the server reply.
     */
    ArrayList<ItemListaCodDeno> items;

    /**
     * Stays null when the intent has no extras; it is sent with the list request and with each
     * client that is opened.
     */
    String usuario;

    /**
     * Request codes that let onActivityResult tell a return from the client screen apart from a
     * list reply.
     */
    private static final int MSG_VER_CLIENTE = 100;
    private static final int MSG_VER_CLIENTES = 200;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            usuario = extras.getString("usuario");
        }

        listViewClientes = findViewById(R.id.listViewClientes);

        searchableSpinnerClientes = findViewById(R.id.searchableSpinnerClientes);
        searchableSpinnerClientes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's adapter was built from items, so position indexes it directly;
                // picking the placeholder at 0 passes an empty code.
                ItemListaCodDeno item = items.get(position);
                AbrirCliente(item.codigo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listViewClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemListaCodDeno item = items.get(position);
                AbrirCliente(item.codigo);
            }
        });

        // Until the reply arrives, only the spinner has an adapter and it shows the placeholder
        // alone; the ListView stays empty.
        items = new ArrayList<>();
        items.add(0, new ItemListaCodDeno("", "SELECCIONE EL CLIENTE"));
        adapter = new ItemListaCodDenoAdapter(this, items);
        searchableSpinnerClientes.setAdapter(adapter);

        EjecutarAccionVerClientes();
    }

    private void EjecutarAccionVerClientes() {
        try {
            JSONObject oDatos = new JSONObject();
            oDatos.put("usuario", usuario);
            oDatos.put("cdcl", "");
            String datos = oDatos.toString();
            // ConnectionActivity performs the call: ventana and accion select it, and arg carries
            // the JSON text. The reply comes back to onActivityResult under MSG_VER_CLIENTES.
            Intent i = new Intent(this, ConnectionActivity.class);
            i.putExtra("ventana", "_android_crm_new");
            i.putExtra("accion", "a_leer_clientes_cod_deno");
            i.putExtra("arg", datos);
            startActivityForResult(i, MSG_VER_CLIENTES);
        }
        catch (Exception e){Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();}
    }

    private void AbrirCliente(String cdcl) {
        Intent i = new Intent(this, ClienteActivity.class);
        i.putExtra("usuario", usuario);
        i.putExtra("cdcl", cdcl);

        // Started for a result so that a RESULT_OK return reloads the list.
        startActivityForResult(i, MSG_VER_CLIENTE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String result;
        JSONObject oRes;

        if (requestCode == MSG_VER_CLIENTES)
        {
            try {
                if (resultCode == RESULT_OK) {
                    // Example: datos with rows ["7","A"] and ["9","B"] gives items [placeholder,
                    // 7/A, 9/B], so position 2 opens code 9.
                    result = data.getExtras().getString("result", "");
                    oRes = new JSONObject(result);
                    items = new ArrayList<>();
                    String resultado = oRes.get("resultado").toString();
                    // Any other resultado leaves only the placeholder, so the screen shows no
                    // clients instead of failing.
                    if (resultado.equals("ok")) {
                        JSONArray datos = (JSONArray) oRes.get("datos");
                        for (int i =0; i < datos.length(); i++) {
                            JSONArray fila= datos.getJSONArray(i);
                            ItemListaCodDeno item = new ItemListaCodDeno(fila.getString(0), fila.getString(1));
                            items.add(item);
                        }
                    }
                    items.add(0, new ItemListaCodDeno("", "SELECCIONE EL CLIENTE"));

                    // One fresh adapter is shared by both views so that their positions match
                    // items.
                    adapter = new ItemListaCodDenoAdapter(this, items);
                    listViewClientes.setAdapter(adapter);
                    searchableSpinnerClientes.setAdapter(adapter);
                }

            } catch (Exception e) {
                // A parse or cast failure, such as a missing resultado, a datos that is not an
                // array, or a null data intent, shows the message and closes the screen when
                // Aceptar is pressed.
                new AlertDialog.Builder(this)
                        .setMessage(e.toString())
                        .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                finish();
                            }
                        }).show();
            }
        }
        else {
            // Only a RESULT_OK return from the client screen triggers a reload; any other result
            // keeps the current list.
            if (requestCode == MSG_VER_CLIENTE) {
                if (resultCode == RESULT_OK) {
                    EjecutarAccionVerClientes();
                }
            }
        }
    }

    //Abre Whatsapp con el número correspondiente
    private void enviarWhatsApp(String phone) {

        Intent sendIntent = new Intent("android.intent.action.SENDTO", Uri.parse("content://com.android.contacts/data/" + phone));
        sendIntent.setType("text/plain");
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm the body.");
        startActivity(sendIntent);
    }
}
