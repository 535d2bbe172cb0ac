/*
 * Runs as a narrow dialog that searches records by code and name and returns the one tapped.
 * EjecutarAccionBuscarRegistro builds the query, either from the table and field extras or from a
 * caller-supplied JSON argument, and sends it through ConnectionActivity. onActivityResult reads
 * the reply from ConnectionResult.getResult() and refills the list. Tapping a row returns its code
 * and name to the caller and closes the activity.
 */
package globalsystem.crm.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.R;
import globalsystem.crm.adapters.ItemListaCodDenoAdapter;
import globalsystem.crm.common.ConnectionResult;
import globalsystem.crm.items.ItemListaCodDeno;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuscarRegistroActivity extends AppCompatActivity
{

    EditText    editTextCodigo, editTextDenominacion;
    Button      buttonBuscar;
    ListView    listViewRegistros;
    TextView    textViewEmpty, textViewMensaje;
    ItemListaCodDenoAdapter adapter;
    ArrayList<ItemListaCodDeno> items;
    Context context;

    String ventana = "";
    String accion = "";
    String tabla = "";
    String codigo = "";
    String deno = "";
    String campo_codigo = "";
    String campo_deno = "";
    /**
     * Optional JSON text from the caller. When it is not empty, it takes the place of the tabla,
     * campo_codigo and campo_deno part of the query.
     */
    String arg = "";

    /**
     * Request code matched in onActivityResult to recognise the search reply.
     */
    private int MSG_BUSCAR_REGISTRO = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_registro);

        this.setFinishOnTouchOutside(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;

        // The window takes 80% of the screen width, truncated: 720 px becomes 576 px.
        int newWidth = (int) (screenWidth * 0.80);
        getWindow().setLayout(newWidth, LayoutParams.WRAP_CONTENT);

        context = getApplicationContext();


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
        {
            // Missing table and field extras default to empty strings; ventana, accion and arg are
            // read without a default.
            tabla = bundle.getString("tabla", "");
            codigo = bundle.getString("codigo", "");
            deno = bundle.getString("deno", "");
            campo_codigo = bundle.getString("campo_codigo", "");
            campo_deno = bundle.getString("campo_deno", "");
            ventana = bundle.getString("ventana");
            accion = bundle.getString("accion");
            arg = bundle.getString("arg");
        }

        editTextCodigo = (EditText) findViewById(R.id.editTextCodigo);
        editTextDenominacion = (EditText) findViewById(R.id.editTextDenominacion);
        buttonBuscar = (Button) findViewById(R.id.buttonBuscar);
        listViewRegistros = (ListView) findViewById(R.id.listViewRegistros);
        textViewEmpty = (TextView) findViewById(R.id.textViewEmpty);
        textViewMensaje = (TextView) findViewById(R.id.textViewMensaje);

        buttonBuscar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EjecutarAccionBuscarRegistro();
            }
        });

        listViewRegistros.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Read from the adapter's list, the rows shown: a reply that fails to parse leaves
                // the earlier rows on screen while items is already a new list.
                ItemListaCodDeno item = adapter.getItems().get(position);

                Intent intent = new Intent();
                // Returned to the caller as the codigo and deno extras with RESULT_OK.
                intent.putExtra("codigo", item.getCodigo());
                intent.putExtra("deno", item.getDenominacion());

                setResult(RESULT_OK, intent);
                finish();
            }
        });


        textViewMensaje.setText("");
        // The placeholder text holds until the first search, after which it becomes the no-results
        // text.
        listViewRegistros.setEmptyView(textViewEmpty);
        textViewEmpty.setText("Todavía no ha realizado ninguna búsqueda.\nFiltre la búsqueda y pulse en \"Buscar\"");
    }


    private void EjecutarAccionBuscarRegistro()
    {
        try
        {
            JSONObject objJSON = new JSONObject();

            // The typed text, possibly empty, is always sent as codigo and deno.
            codigo = editTextCodigo.getText().toString();
            deno = editTextDenominacion.getText().toString();

            // With an empty arg, the query holds tabla and the two field names. Otherwise arg is
            // parsed as a JSON object, and a parse failure ends in the toast. Either way codigo
            // and deno are put in afterwards, replacing keys of the same names: arg
            // {"tabla":"T","x":1} with 5 typed as code gives tabla T, x 1, codigo "5" and deno "".
            if (arg.compareTo("") == 0)
            {
                objJSON.put("tabla", tabla);
                objJSON.put("campo_codigo", campo_codigo);
                objJSON.put("campo_deno", campo_deno);
            }
            else
                objJSON = new JSONObject(arg);

            objJSON.put("codigo", codigo);
            objJSON.put("deno", deno);

            String arguments = objJSON.toString();

            Intent intent = new Intent(this, ConnectionActivity.class);
            intent.putExtra("ventana", ventana);
            intent.putExtra("accion", accion);
            intent.putExtra("arg", arguments);
            intent.putExtra("serializar", true);
            // The reply comes back to onActivityResult under MSG_BUSCAR_REGISTRO.
            startActivityForResult(intent, MSG_BUSCAR_REGISTRO);
        }
        catch (Exception ex)
        {
            Toast.makeText(this.context, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            if (requestCode == MSG_BUSCAR_REGISTRO)
            {
                // items is reset on every result, so a cancel or a failed call leaves the list empty
                // with the "not found" message. A reply that fails to parse ends in the toast below
                // and leaves the earlier rows shown.
                items = new ArrayList<ItemListaCodDeno>();

                if (resultCode == RESULT_OK && data != null)
                {
                    // Only the success flag comes through the intent; the reply text is held by
                    // ConnectionResult.
                    String result = ConnectionResult.getResult();

                    JSONObject rootObject = new JSONObject(result);

                    // Any resultado other than ok leaves the list empty and shows the not-found
                    // message.
                    if (rootObject.getString("resultado").compareTo("ok") == 0)
                    {
                        JSONArray datos = rootObject.getJSONArray("datos");

                        for (int i = 0; i < datos.length(); i++)
                        {
                            JSONArray row = datos.getJSONArray(i);

                            // The first two entries of each row become code and name. Extra
                            // entries are ignored, and a short row throws into the toast.
                            ItemListaCodDeno item = new ItemListaCodDeno(row.getString(0), row.getString(1));
                            items.add(item);
                        }
                    }

                }

                // A new adapter is built for each result, so the list shows only the latest rows.
                adapter = new ItemListaCodDenoAdapter(this, items);
                listViewRegistros.setAdapter(adapter);
                textViewEmpty.setText("La búsqueda no ha devuelto resultados");

                // Two rows, for example, show "2 registro/s encontrados".
                if (items.size() > 0)
                    textViewMensaje.setText(String.valueOf(items.size()) + " registro/s encontrados");
                else
                    textViewMensaje.setText("No se han encontrado registros");

            }
        }
        catch (Exception ex)
        {
            Toast.makeText(this.context, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }


}
