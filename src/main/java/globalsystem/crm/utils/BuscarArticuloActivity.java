/*
 * Runs as a narrow dialog that lets the user search records and pick one, with optional group and
 * family filters. On creation it asks ConnectionActivity for groups and families. onActivityResult
 * sorts that reply into the group spinner, the full family list and a per-group map, and
 * cargarFamilias refills the family spinner for the chosen group. The spinner listeners keep
 * ar_grp and ar_fam, which EjecutarAccionBuscarRegistro turns into filter triples in its query.
 * Both calls come back through onActivityResult, told apart by request code, with the reply body
 * taken from ConnectionResult.getResult(), and tapping a result returns its code and name to the
 * caller.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.R;
import globalsystem.crm.adapters.ItemListaCodDenoAdapter;
import globalsystem.crm.common.ConnectionResult;
import globalsystem.crm.items.ItemListaCodDeno;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuscarArticuloActivity extends AppCompatActivity
{

    EditText    editTextCodigo, editTextDenominacion;
    Button      buttonBuscar;
    ListView    listViewRegistros;
    TextView    textViewEmpty, textViewMensaje;
    ItemListaCodDenoAdapter adapter;
    ArrayList<ItemListaCodDeno> items;
    Context context;

    /**
     * Call settings copied from the launching intent's extras. tabla, campo_codigo and campo_deno
     * go unchanged into every search query, and ventana and accion choose the server call.
     */
    String ventana = "";
    String accion = "";
    String tabla = "";
    String codigo = "";
    String deno = "";
    String campo_codigo = "";
    String campo_deno = "";

    ItemListaCodDenoAdapter adapterFamilias, adapterGrupos;
    /**
     * itemsFamilias keeps every family from the last reply. itemsFamiliasFiltered is the list
     * behind the family spinner, rebuilt by cargarFamilias with a header at index 0.
     */
    ArrayList<ItemListaCodDeno> itemsFamilias, itemsFamiliasFiltered, itemsGrupos;
    Spinner spinnerGrupos, spinnerFamilias;

    /**
     * Request codes that let onActivityResult tell a search reply from the group and family reply.
     */
    private int MSG_BUSCAR_REGISTRO = 100;
    private int MSG_LEER_FAMILIAS = 200;

    /**
     * Codes of the selected group and family. An empty string means no filter, and it is also the
     * code of each spinner's header row.
     */
    String ar_grp = "", ar_fam = "";

    /**
     * Maps a group code to the families whose row named it as parent. It is rebuilt on each group
     * and family reply and read by cargarFamilias.
     */
    HashMap<String, ArrayList<ItemListaCodDeno>> dct_grp = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_articulo);

        // Keeps the dialog-styled window open when the user taps outside it, so a stray tap does
        // not cancel the search.
        this.setFinishOnTouchOutside(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;

        // The window takes 80% of the screen width, truncated to whole pixels: a 1080 px wide
        // screen gives 864 px. The height follows the content.
        int newWidth = (int) (screenWidth * 0.80);
        getWindow().setLayout(newWidth, LayoutParams.WRAP_CONTENT);

        context = getApplicationContext();


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
        {
            tabla = bundle.getString("tabla");
            codigo = bundle.getString("codigo");
            deno = bundle.getString("deno");
            campo_codigo = bundle.getString("campo_codigo");
            campo_deno = bundle.getString("campo_deno");
            ventana = bundle.getString("ventana");
            accion = bundle.getString("accion");
        }

        editTextCodigo = (EditText) findViewById(R.id.editTextCodigo);
        editTextDenominacion = (EditText) findViewById(R.id.editTextDenominacion);
        buttonBuscar = (Button) findViewById(R.id.buttonBuscar);
        listViewRegistros = (ListView) findViewById(R.id.listViewRegistros);
        textViewEmpty = (TextView) findViewById(R.id.textViewEmpty);
        spinnerGrupos = (Spinner)findViewById(R.id.spinnerGrupos);
        spinnerFamilias = (Spinner)findViewById(R.id.spinnerFamilias);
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
                // The caller reads the pick from the codigo and deno extras of the result intent.
                intent.putExtra("codigo", item.getCodigo());
                intent.putExtra("deno", item.getDenominacion());

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        spinnerGrupos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @SuppressWarnings("rawtypes")
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id)
            {
                // position indexes itemsGrupos, whose index 0 is the header with an empty code, so
                // picking the header clears the group filter. The family spinner is then refilled
                // for the new group.
                ItemListaCodDeno item = itemsGrupos.get(position);
                ar_grp = item.codigo;
                cargarFamilias();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });


        spinnerFamilias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @SuppressWarnings("rawtypes")
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id)
            {
                // Indexes the same list the family spinner shows, so the header at 0 gives an
                // empty family code and no family filter.
                ItemListaCodDeno item = itemsFamiliasFiltered.get(position);
                ar_fam = item.codigo;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });



        listViewRegistros.setEmptyView(textViewEmpty);
        // Shown before any search; onActivityResult swaps it for a no-results text once a search
        // reply arrives.
        textViewEmpty.setText("Todavía no ha realizado ninguna búsqueda.\nFiltre la búsqueda y pulse en \"Buscar\"");

        // Start with empty lists and adapters so both spinner lists exist until the group and
        // family reply replaces them.
        itemsGrupos = new ArrayList<>();
        itemsFamilias = new ArrayList<>();
        itemsFamiliasFiltered = new ArrayList<>();

        adapterGrupos = new ItemListaCodDenoAdapter(this, itemsGrupos);
        adapterFamilias = new ItemListaCodDenoAdapter(this, itemsFamiliasFiltered);

        textViewMensaje.setText("");

        // The group and family request starts at once; the spinners fill only when its reply
        // reaches onActivityResult.
        ejecutarAccionLeerFamilias();
    }


    private void EjecutarAccionBuscarRegistro()
    {
        try
        {
            JSONObject objJSON = new JSONObject();

            // The search uses whatever is typed now, empty fields included.
            codigo = editTextCodigo.getText().toString();
            deno = editTextDenominacion.getText().toString();

            objJSON.put("tabla", tabla);
            objJSON.put("codigo", codigo);
            objJSON.put("deno", deno);
            objJSON.put("campo_codigo", campo_codigo);
            objJSON.put("campo_deno", campo_deno);

            JSONArray pgs = new JSONArray();

            // Each selected filter adds one [field, "=", value] triple to pgs. With group G1
            // chosen and no family, pgs is [["AR_GRP","=","G1"]]; with neither chosen it is an
            // empty array.
            if (ar_grp.compareTo("") != 0)
            {
                JSONArray pg = new JSONArray();
                pg.put("AR_GRP");
                pg.put("=");
                pg.put(ar_grp);
                pgs.put(pg);
            }

            if (ar_fam.compareTo("") != 0)
            {
                JSONArray pg = new JSONArray();
                pg.put("AR_FAM");
                pg.put("=");
                pg.put(ar_fam);
                pgs.put(pg);
            }

            objJSON.put("pgs", pgs);

            String arg = objJSON.toString();

            Intent intent = new Intent(this, ConnectionActivity.class);
            intent.putExtra("ventana", ventana);
            intent.putExtra("accion", accion);
            intent.putExtra("arg", arg);
            intent.putExtra("serializar", true);
            // The reply arrives in onActivityResult under MSG_BUSCAR_REGISTRO.
            startActivityForResult(intent, MSG_BUSCAR_REGISTRO);
        }
        catch (Exception ex)
        {
            // Any failure while building or launching the request is shown as a toast, and no
            // search starts.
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
                // items is reset on every search result, so a cancel or a failed call shows "No se
                // han encontrado registros". A reply that fails to parse ends in the toast below and
                // leaves the earlier rows shown.
                items = new ArrayList<ItemListaCodDeno>();

                // The intent only signals success; the reply text itself is held by
                // ConnectionResult.
                if (resultCode == RESULT_OK && data != null)
                {
                    String result = ConnectionResult.getResult();

                    JSONObject rootObject = new JSONObject(result);

                    // A resultado other than ok leaves items empty, which then reads as no records
                    // found.
                    if (rootObject.getString("resultado").compareTo("ok") == 0)
                    {
                        JSONArray datos = rootObject.getJSONArray("datos");

                        for (int i = 0; i < datos.length(); i++)
                        {
                            JSONArray row = datos.getJSONArray(i);

                            // Only the first two entries of each row are used, as code and name. A
                            // shorter row throws and ends in the toast.
                            ItemListaCodDeno item = new ItemListaCodDeno(row.getString(0), row.getString(1));
                            items.add(item);
                        }
                    }

                }

                // A new adapter over the new list replaces the old one, and the empty text now
                // says the search found nothing.
                adapter = new ItemListaCodDenoAdapter(this, items);
                listViewRegistros.setAdapter(adapter);
                textViewEmpty.setText("La búsqueda no ha devuelto resultados");

                // For example, three rows show "3 registro/s encontrados".
                if (items.size() > 0)
                    textViewMensaje.setText(String.valueOf(items.size()) + " registro/s encontrados");
                else
                    textViewMensaje.setText("No se han encontrado registros");
            }
            else if (requestCode == MSG_LEER_FAMILIAS)
            {
                // All four group and family structures are rebuilt, so a repeated reply never
                // duplicates entries, and a failed call leaves only the headers.
                itemsGrupos = new ArrayList<ItemListaCodDeno>();
                itemsFamilias = new ArrayList<ItemListaCodDeno>();
                itemsFamiliasFiltered = new ArrayList<ItemListaCodDeno>();
                dct_grp = new HashMap<String, ArrayList<ItemListaCodDeno>>();

                if (resultCode == RESULT_OK && data != null)
                {
                    String result = ConnectionResult.getResult();

                    JSONObject rootObject = new JSONObject(result);

                    if (rootObject.getString("resultado").compareTo("ok") == 0)
                    {
                        JSONArray datos = rootObject.getJSONArray("datos");

                        // Each row is [code, name, type, parent group]. Type G rows become groups,
                        // and type F rows become families listed both in itemsFamilias and under
                        // their parent in dct_grp. Other types are skipped.
                        for (int i = 0; i < datos.length(); i++)
                        {
                            JSONArray row = datos.getJSONArray(i);
                            String codigo = row.getString(0);
                            String deno = row.getString(1);
                            String tipo = row.getString(2);
                            String grp = row.getString(3);

                            // Crear una lista para guardar las familias del grupo
                            if (!dct_grp.containsKey(grp))
                                dct_grp.put(grp, new ArrayList<ItemListaCodDeno>());


                            ItemListaCodDeno item = new ItemListaCodDeno(codigo, deno);

                            // A type F row with parent 1 goes into itemsFamilias and into
                            // dct_grp["1"]. A map entry exists for each parent value seen, even
                            // when it comes from a G row.
                            if (tipo.compareTo("G") == 0)
                                itemsGrupos.add(item);
                            else if (tipo.compareTo("F") == 0)
                            {
                                itemsFamilias.add(item);
                                dct_grp.get(grp).add(item);  // Guardar la familia al grupo padre
                            }

                        }
                    }

                }

                // The header goes in at index 0 with an empty code, so selecting it means no group
                // filter.
                itemsGrupos.add(0, new ItemListaCodDeno("", "SELECCIONE EL GRUPO"));
                // Families are refilled with the current ar_grp, which is empty until a group is
                // chosen, before the group spinner gets its new adapter.
                cargarFamilias();
                adapterGrupos = new ItemListaCodDenoAdapter(this, itemsGrupos);
                spinnerGrupos.setAdapter(adapterGrupos);
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(this.context, ex.toString(), Toast.LENGTH_LONG).show();
        }


    }



    /**
     * Sends an empty JSON object to a fixed ventana and accion, independent of the caller's
     * extras. Its reply is parsed in onActivityResult as rows of four strings.
     */
    private void ejecutarAccionLeerFamilias()
    {
        try
        {
            JSONObject objJSON = new JSONObject();


            String arg = objJSON.toString();

            Intent intent = new Intent(this, ConnectionActivity.class);
            intent.putExtra("ventana", "_android_pedidos_cl_new");
            intent.putExtra("accion", "a_leer_familias");
            intent.putExtra("arg", arg);
            intent.putExtra("serializar", true);
            startActivityForResult(intent, MSG_LEER_FAMILIAS);
        }
        catch (Exception ex)
        {
            Toast.makeText(this.context, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Rebuilds the family spinner from ar_grp. An empty code lists all families, a known group
     * lists a copy of its families, and an unknown group lists nothing but the header, which is
     * put at index 0 in every case.
     */
    private void cargarFamilias()
    {
        itemsFamiliasFiltered = new ArrayList<ItemListaCodDeno>();

        if (ar_grp.compareTo("") == 0)
            itemsFamiliasFiltered.addAll(itemsFamilias);
        else
        {
            // Copia, para no añadir la cabecera a la lista guardada del grupo
            if (dct_grp.containsKey(ar_grp))
                itemsFamiliasFiltered = new ArrayList<ItemListaCodDeno>(dct_grp.get(ar_grp));
        }

        itemsFamiliasFiltered.add(0, new ItemListaCodDeno("", "SELECCIONE LA FAMILIA"));
        adapterFamilias = new ItemListaCodDenoAdapter(this, itemsFamiliasFiltered);
        spinnerFamilias.setAdapter(adapterFamilias);
    }

}
