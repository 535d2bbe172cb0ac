/*
 * Shows three buttons that open the client, order and task screens for the user passed in the
 * extras, and asks ConnectionActivity for the display preferences as soon as it is created. The
 * answer's datos array goes whole to DatosPreferencias, where later screens read it. An error
 * answer is shown as a toast, and a parsing failure appears in a dialog that leaves the menu open.
 */
package globalsystem.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import globalsystem.crm.items.DatosPreferencias;
import globalsystem.crm.utils.ConnectionActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main menu of the logged-in seller. It loads the seller's display preferences at start and opens
 * clients, orders and tasks. Closing it ends the session and returns to LoginActivity, which
 * empties its form.
 */
public class MainActivity extends BaseActivity {

    /**
     * Request code of the preferences read, the only result this screen waits for.
     */
    private static final int MSG_LEER_PREFERENCIAS = 100;

    Button buttonClientes;
    Button buttonPedidos;
    Button buttonTareas;

    /**
     * Forwarded unchanged to every screen opened from here; null when the intent has no extras.
     */
    String usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Back and the up arrow ask before closing the session (BaseActivity).
        preguntar_salir = true;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            usuario = extras.getString("usuario");
        }

        buttonClientes = (Button) findViewById(R.id.buttonClientes);
        buttonPedidos = (Button) findViewById(R.id.buttonPedidos);
        buttonTareas = (Button) findViewById(R.id.buttonTareas);

        buttonClientes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                abrirVentana(ClientesActivity.class);
            }
        });

        buttonPedidos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                abrirVentana(PedidosActivity.class);
            }
        });

        buttonTareas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                abrirVentana(TareasActivity.class);
            }
        });

        // The buttons are already active while this read runs; nothing waits for the answer.
        ejecutarAccionLeerPreferencias();
    }

    /**
     * Starts the given screen with the usuario extra and without asking for a result, so returning
     * here doesn't read the preferences again.
     */
    private void abrirVentana(Class<?> ventana) {
        Intent i = new Intent(this, ventana);
        i.putExtra("usuario", usuario);
        startActivity(i);
    }

    /**
     * The answer's datos is [mostrar_dto, mostrar_total_linea], read by PedidoActivity and the
     * order line screens.
     */
    private void ejecutarAccionLeerPreferencias() {
        try {
            JSONObject j = new JSONObject();
            j.put("usuario", usuario);

            Intent i = new Intent(this, ConnectionActivity.class);
            i.putExtra("ventana", "_android_crm_new");
            i.putExtra("accion", "a_leer_preferencias");
            i.putExtra("arg", j.toString());
            startActivityForResult(i, MSG_LEER_PREFERENCIAS);
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == MSG_LEER_PREFERENCIAS && resultCode == RESULT_OK) {
                // A null data intent or a reply that isn't JSON throws and ends in the dialog
                // below.
                String result = data.getExtras().getString("result", "");
                JSONObject res = new JSONObject(result);
                if (res.get("resultado").toString().equals("ok")) {
                    // Hands over the whole datos array; its layout is described on
                    // ejecutarAccionLeerPreferencias.
                    DatosPreferencias.setPreferencias((JSONArray) res.get("datos"));
                } else {
                    Toast.makeText(context, res.get("datos").toString(), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // Unlike ClienteActivity, the button only dismisses the dialog; the menu stays usable
            // without the preferences.
            new AlertDialog.Builder(this)
                    .setMessage(e.toString())
                    .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }
}
