/*
 * Creates a new customer order or shows an existing one, with header fields, a list of order
 * lines, totals, a delivery delegation and a signature, and saves it to a server through
 * ConnectionActivity. Server reads are chained through a first-in, first-out queue of action
 * codes, and each result handled in onActivityResult calls ejecutarPoolAcciones to launch the next
 * queued read, so queued reads run one at a time. Record pickers, the line editor and the
 * signature screen are also launched for a result, and all of these come back through the same
 * dispatch on request code. rg_pd holds the order and its line list, which the line adapter is
 * built on, and totals are summed again from that list after each line edit. Saving needs an
 * editable order, every mandatory field, at least one line and a signature.
 */
package globalsystem.crm;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.adapters.ItemListaCodDenoAdapter;
import globalsystem.crm.adapters.ItemListaPedidosLinAdapter;
import globalsystem.crm.common.GssUtil;
import globalsystem.crm.items.DatosPreferencias;
import globalsystem.crm.items.DatosUsuario;
import globalsystem.crm.items.ItemListaClientes;
import globalsystem.crm.items.ItemListaCodDeno;
import globalsystem.crm.items.ItemListaPedidos;
import globalsystem.crm.items.ItemListaPedidosLin;
import globalsystem.crm.utils.BuscarRegistroActivity;
import globalsystem.crm.utils.ConnectionActivity;
import globalsystem.crm.utils.SearchableSpinner;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is split between the form widgets and rg_pd: header values are read back from the
 * widgets when saving, while the lines come from rg_pd.
 */
public class PedidoActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult, and onActivityResult dispatches on them. The three
     * read codes (100, 700, 800) also serve as action ids in lstAccionesEjecutar, which
     * ejecutarPoolAcciones maps to the matching request.
     */
    private static final int MSG_LEER_PEDIDO = 100;
    private static final int MSG_VER_PEDIDO_LINEA = 200;
    private static final int MSG_BUSCAR_CLIENTES = 300;
    private static final int MSG_BUSCAR_ALMACENES = 400;
    private static final int MSG_BUSCAR_FORMA_PAGO = 500;
    private static final int MSG_A_GRABAR_PEDIDOS_CL = 600;
    private static final int MSG_LEER_CLIENTE = 700;
    private static final int MSG_LEER_DELEGACIONES_CLIENTE = 800;
    private static final int MSG_ABRIR_FIRMA = 900;

    Button buttonInsertarArticulo;
    Button buttonFirmar;
    Button buttonFinalizar;
    EditText editTextNumPedido, editTextFechaServir,editTextAlmacenCod,editTextAlmacenDeno,editTextClienteCod,editTextClienteDeno, editTextVendedorCod,editTextVendedorDeno,editTextFormaPagoCod,editTextFormaPagoDeno,editTextReferencia,editTextObservaciones,editTextNeto,editTextTotal;
    String usuario;
    String cdpd;
    ListView listViewlineasPedido;
    TextView textViewLineasPedidoEmpty;
    /**
     * Client code as it was when the client picker opened; the picker result compares it with the
     * new code to refuse a client change once the order has lines.
     */
    String cliente_anterior="";
    /**
     * Order being edited or shown. For an existing order it is null until the MSG_LEER_PEDIDO
     * result builds it. The line adapter is built on its pd_lna list, and notifyDataSetChanged is
     * called after each change to that list.
     */
    ItemListaPedidos rg_pd;
    ItemListaClientes rg_cl;
    ItemListaPedidosLinAdapter adapterLineas;
    Menu _menu;
    TextView textViewCoordenadasGPS;
    SearchableSpinner searchableSpinnerDelegaciones;
    ArrayList<ItemListaCodDeno> itemsDelegaciones;
    ItemListaCodDenoAdapter adapterDelegaciones;
    /**
     * False for an existing order; it blocks line edits and saving, and it is passed to the
     * signature screen.
     */
    boolean modificable=true;
    /**
     * Must be true before finalizarPedido saves. It is set from the signature screen's result, or
     * forced true for an existing order.
     */
    boolean firmado=false;
    /**
     * Pending read actions; ejecutarPoolAcciones takes and removes the oldest one on each call.
     */
    ArrayList<Integer> lstAccionesEjecutar=new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido);

        // usuario identifies the user in every server argument, and an empty cdpd means a new
        // order.
        Bundle parametros = getIntent().getExtras();
        if (parametros != null) {
            usuario =parametros.getString("usuario");
            cdpd =parametros.getString("cdpd","");
        }

        preguntar_salir=true;//para indicar que debe preguntar para confirmar que sale de la pantalla.

        editTextNumPedido =(EditText)findViewById(R.id.editTextNumPedido);
        editTextFechaServir =(EditText)findViewById(R.id.editTextFechaServir);
        editTextClienteCod =(EditText)findViewById(R.id.editTextClienteCod);
        editTextClienteDeno =(EditText)findViewById(R.id.editTextClienteDeno);
        editTextVendedorCod =(EditText)findViewById(R.id.editTextVendedorCod);
        editTextVendedorDeno =(EditText)findViewById(R.id.editTextVendedorDeno);
        editTextAlmacenCod =(EditText)findViewById(R.id.editTextAlmacenCod);
        editTextAlmacenDeno =(EditText)findViewById(R.id.editTextAlmacenDeno);
        editTextFormaPagoCod =(EditText)findViewById(R.id.editTextFormaPagoCod);
        editTextFormaPagoDeno =(EditText)findViewById(R.id.editTextFormaPagoDeno);
        editTextReferencia =(EditText)findViewById(R.id.editTextReferencia);
        editTextObservaciones =(EditText)findViewById(R.id.editTextObservaciones);
        listViewlineasPedido =(ListView)findViewById(R.id.listViewlineasPedido);
        editTextNeto =(EditText)findViewById(R.id.editTextNeto);
        editTextTotal =(EditText)findViewById(R.id.editTextTotal);
        buttonInsertarArticulo =(Button)findViewById(R.id.buttonInsertarArticulo);
        buttonFirmar =(Button)findViewById(R.id.buttonFirmar);
        textViewCoordenadasGPS =(TextView)findViewById(R.id.textViewCoordenadasGPS);
        textViewLineasPedidoEmpty =(TextView)findViewById(R.id.textViewLineasPedidoEmpty);
        searchableSpinnerDelegaciones=(SearchableSpinner)findViewById(R.id.searchableSpinnerDelegaciones);
        buttonFinalizar=(Button)findViewById(R.id.buttonFinalizar);

        //creo cabecera
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.fila_lista_pedidos_lin, listViewlineasPedido,false);;
        // The header reuses the line row layout as column titles, and columns turned off in the
        // preferences are hidden here as well.
        header.setBackgroundColor(this.getResources().getColor(R.color.whiteDark4));
        if(!DatosPreferencias.mostrar_dto){
            ((TextView) header.findViewById(R.id.precio)).setVisibility(View.GONE);
            ((TextView) header.findViewById(R.id.dto)).setVisibility(View.GONE);
        }
        if(!DatosPreferencias.mostrar_total_linea){
            ((TextView) header.findViewById(R.id.total)).setVisibility(View.GONE);
        }
        // Added with no data and not selectable, but it still takes list position 0, which is why
        // item clicks subtract 1.
        listViewlineasPedido.addHeaderView(header, null, false);

        buttonInsertarArticulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 tells abrirPedidoLinea, and the line editor it opens, that a new line is
                // being inserted.
                abrirPedidoLinea(-1);
            }
        });

        editTextClienteCod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept so the picker result can tell whether the client really changed.
                cliente_anterior=editTextClienteCod.getText().toString();

                Intent i = new Intent(PedidoActivity.this, BuscarRegistroActivity.class);
                i.putExtra("tabla", "clientes");
                i.putExtra("codigo", editTextClienteCod.getText().toString());
                i.putExtra("deno", editTextClienteDeno.getText().toString());
                i.putExtra("campo_codigo", "0");
                i.putExtra("campo_deno", "CL_DENO");
                i.putExtra("ventana", "_android_crm_new");
                i.putExtra("accion", "a_leer_clientes_cod_deno");

                // The client search gets the user inside its JSON argument, while the warehouse
                // and payment searches send an empty argument.
                JSONObject j = new JSONObject();
                try {
                    j.put("usuario", usuario);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i.putExtra("arg", j.toString());

                startActivityForResult(i, MSG_BUSCAR_CLIENTES);
            }
        });

        editTextAlmacenCod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PedidoActivity.this, BuscarRegistroActivity.class);
                i.putExtra("tabla", "almacenes");
                i.putExtra("codigo", editTextAlmacenCod.getText().toString());
                i.putExtra("deno", editTextAlmacenDeno.getText().toString());
                i.putExtra("campo_codigo", "0");
                i.putExtra("campo_deno", "AM_DENO");
                i.putExtra("ventana", "_android_crm_new");
                i.putExtra("accion", "a_buscar_registro");
                i.putExtra("arg", "");

                startActivityForResult(i, MSG_BUSCAR_ALMACENES);
            }
        });

        editTextFormaPagoCod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                Intent i = new Intent(PedidoActivity.this, BuscarRegistroActivity.class);
                i.putExtra("tabla", "fpago");
                i.putExtra("codigo", editTextFormaPagoCod.getText().toString());
                i.putExtra("deno", editTextFormaPagoDeno.getText().toString());
                i.putExtra("campo_codigo", "0");
                i.putExtra("campo_deno", "FP_DENO");
                i.putExtra("ventana", "_android_crm_new");
                i.putExtra("accion", "a_buscar_registro");
                i.putExtra("arg", "");

                startActivityForResult(i, MSG_BUSCAR_FORMA_PAGO);
            }
        });

        editTextFechaServir.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View v)  {
                Calendar cal;
                int day;
                int month;
                int year;
                cal = GregorianCalendar.getInstance();
                day = cal.get(Calendar.DAY_OF_MONTH);
                month = cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);

                // A filled field is parsed as day/month/year split by slashes. Calendar and
                // DatePicker months are zero-based, so a stored month 03 opens the picker on index
                // 2. An empty field opens it on today.
                String fecha_custom=editTextFechaServir.getText().toString();
                if(fecha_custom.compareTo("")!=0){
                    String[] fsv=editTextFechaServir.getText().toString().split("/",-1);
                    day=GssUtil.CInt(fsv[0]);
                    month=GssUtil.CInt(fsv[1])-1;
                    year=GssUtil.CInt(fsv[2]);
                }
                DatePickerDialog cal_dialog = new DatePickerDialog(PedidoActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int año, int mes, int día) {
                        // Writes back day/month/year, adding 1 to the zero-based month, so the
                        // field keeps the format that is parsed above.
                        editTextFechaServir.setText(GssUtil.zfill(GssUtil.CStr(día),2) + "/" + GssUtil.zfill(GssUtil.CStr(mes + 1),2) + "/" + GssUtil.zfill(GssUtil.CStr(año),4));
                    }
                }, year, month, day);
                cal_dialog.show();
            }
        });

        listViewlineasPedido.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                abrirPedidoLinea(i-1);//le resto 1 porque tengo una cabecera en el listview q es la posicion 0
            }
        });

        buttonFirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirFirma();
            }
        });

        buttonFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizarPedido();
            }
        });

        listViewlineasPedido.setEmptyView(textViewLineasPedidoEmpty);

        //inicializo search spinner delegaciones
        itemsDelegaciones=new ArrayList<>();
        // The placeholder has an empty code so the spinner is never empty before the delegation
        // list arrives; if it stays selected, that empty code is what gets saved.
        itemsDelegaciones.add(0,new ItemListaCodDeno("","NO HAY DELEGACIONES" ));
        adapterDelegaciones=new ItemListaCodDenoAdapter(this,itemsDelegaciones);
        searchableSpinnerDelegaciones.setAdapter(adapterDelegaciones);
        //carga inicial delegaciones
        lstAccionesEjecutar.add(MSG_LEER_DELEGACIONES_CLIENTE);

        // The delegation read was queued first, so for an existing order it runs before the order
        // read, and the order's own delegation can later be appended to the list it builds.
        // Existing orders open read-only.
        if(cdpd.compareTo("")!=0){
            modificable=false;
            documentoFinalizado();
            lstAccionesEjecutar.add(MSG_LEER_PEDIDO);
        }else{
            modificable=true;
            nuevoPedido();
        }

        // Starts only the first queued read; the others are launched one by one from
        // onActivityResult.
        ejecutarPoolAcciones();
    }

    /**
     * Takes the oldest queued action and starts its request. Each request's result handler ends by
     * calling this method again, so the queue drains one request at a time. Codes without a case
     * are removed and ignored, and an empty queue does nothing.
     */
    private void ejecutarPoolAcciones(){
        if(lstAccionesEjecutar.size()>0){
            int accion=lstAccionesEjecutar.get(0);
            lstAccionesEjecutar.remove(0);

            switch (accion){
                case MSG_LEER_PEDIDO:
                    ejecutarAccionLeerPedido();
                    break;
                case MSG_LEER_CLIENTE:
                    ejecutarAccionLeerCliente();
                    break;
                case MSG_LEER_DELEGACIONES_CLIENTE:
                    ejecutarAccionLeerDelegaciones();
                    break;
            }
        }
    }

    /**
     * Opens the line editor for line pos, or for a new line when pos is -1. A client code is
     * needed first, and the editor gets cdcl and the order date pd_fec with the line. Read-only
     * orders only show a message. The editor returns pos, the edited item and an eliminar flag,
     * which are handled under MSG_VER_PEDIDO_LINEA.
     */
    private void abrirPedidoLinea(int pos){
        String cdcl=editTextClienteCod.getText().toString();
        String pd_fec=rg_pd.pd_fec;
        if(cdcl.compareTo("")!=0){
            if(modificable){
                Intent i = new Intent(PedidoActivity.this, PedidoLineaActivity.class);
                //añado parámetros
                if(pos>=0) {
                    // An existing line is sent for editing; a new line gets no item extra.
                    i.putExtra("item", rg_pd.pd_lna.get(pos));
                }
                i.putExtra("cdcl",cdcl);
                i.putExtra("pd_fec",pd_fec);
                i.putExtra("pos",pos);
                startActivityForResult(i, MSG_VER_PEDIDO_LINEA);
            }else{
                Toast.makeText(getApplicationContext(),"El pedido ya fue enviado. No se pueden modificar las líneas.", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getApplicationContext(),"Debe definir primero el cliente para obtener los precios por tarifa.",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pedido, menu);
        _menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        if (menuItem.getItemId() == R.id.action_menu_grabar) {
            // The save menu item runs the same checks as the Finalizar button.
            finalizarPedido();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Asks the server for order cdpd; the result fills rg_pd and the form under MSG_LEER_PEDIDO.
     */
    private void ejecutarAccionLeerPedido(){
        try {
            JSONObject j = new JSONObject();
            j.put("usuario", usuario);
            j.put("cdpd", cdpd);
            String arg=j.toString();

            Intent i = new Intent(this, ConnectionActivity.class);
            i.putExtra("ventana", "_android_pedidos_cl_new");
            i.putExtra("accion", "a_leer_pedido_cl");
            i.putExtra("arg", arg);
            startActivityForResult(i, MSG_LEER_PEDIDO);
        }catch (Exception e) {
            // If building the request fails, no request is started, so no result arrives to move
            // the queue on.
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // All results are handled inside one try. A JSON or missing-extra error shows its text in
        // a dialog and skips the ejecutarPoolAcciones call at the end, so the remaining queued
        // reads wait for the next result.
        try {
            if(requestCode== MSG_BUSCAR_CLIENTES){//si vuelvo de seleccionar el cliente
                if (resultCode == RESULT_OK && intent != null) {
                    Bundle bundle = intent.getExtras();
                    String codigo = bundle.getString("codigo", "");
                    String deno = bundle.getString("deno", "");

                    // The change is refused only when there was a previous client, the new code
                    // differs from it and the order already has lines. Picking the same client
                    // again still reloads its data.
                    if(cliente_anterior.compareTo("")!=0 && codigo.compareTo(cliente_anterior)!=0 && rg_pd.pd_lna.size()>0){
                        Toast.makeText(getApplicationContext(),"Hay líineas en el pedido. No es posible cambiar el cliente.",Toast.LENGTH_LONG).show();
                    }else{
                        editTextClienteCod.setText(codigo);
                        editTextClienteDeno.setText(deno);
                        // Both reads are queued and then started one after the other by
                        // ejecutarPoolAcciones at the end of this method: first the client data,
                        // which fills the payment method, then the new client's delegations.
                        lstAccionesEjecutar.add(MSG_LEER_CLIENTE);
                        lstAccionesEjecutar.add(MSG_LEER_DELEGACIONES_CLIENTE);
                    }
                }
            }else if(requestCode== MSG_LEER_CLIENTE){//viene la forma de pago del cliente
                if (resultCode == RESULT_OK) {
                    //leo el jsonarray
                    String result=intent.getExtras().getString("result","");
                    JSONObject res = new JSONObject(result);

                    // datos is a list of rows and only the first row is used. The client's payment
                    // method replaces whatever was chosen before.
                    if(res.get("resultado").toString().equals("ok")){
                        JSONArray datos=(JSONArray)((JSONArray)res.get("datos")).get(0);
                        rg_cl=new ItemListaClientes(datos);

                        editTextFormaPagoCod.setText(rg_cl.cl_fpag);
                        editTextFormaPagoDeno.setText(rg_cl.cl_denofp);
                    }

                }
            }else if(requestCode== MSG_LEER_DELEGACIONES_CLIENTE){//viene la lista de delegaciones
                // The list is rebuilt even when the request failed, and then it holds only the
                // placeholder.
                itemsDelegaciones=new ArrayList<>();

                    if (resultCode == RESULT_OK) {
                        //leo el jsonarray
                        String result=intent.getExtras().getString("result", "");
                        JSONObject res = new JSONObject(result);

                        if(res.get("resultado").toString().equals("ok")){
                            JSONArray datos=(JSONArray)res.get("datos");
                            // Each row carries the delegation code at column 0 and its name at
                            // column 1.
                            for(int p=0;p<datos.length();p++){
                                JSONArray fila=datos.getJSONArray(p);
                                String del=fila.getString(0);
                                String deldeno=fila.getString(1);

                                ItemListaCodDeno item=new ItemListaCodDeno(del,deldeno);
                                itemsDelegaciones.add(item);
                            }
                        }
                    }

                    // Index 0 always holds a placeholder with an empty code: "NO HAY" when no rows
                    // came back, "SELECCIONE" above the real rows.
                    if(itemsDelegaciones.size()==0){
                    itemsDelegaciones.add(0,new ItemListaCodDeno("","NO HAY DELEGACIONES" ));
                    }else{
                       itemsDelegaciones.add(0,new ItemListaCodDeno("","SELECCIONE LA DELEGACIÓN" ));
                    }
                    // A new adapter is set so the spinner shows the rebuilt list.
                    adapterDelegaciones=new ItemListaCodDenoAdapter(this,itemsDelegaciones);
                    searchableSpinnerDelegaciones.setAdapter(adapterDelegaciones);

            }else if(requestCode== MSG_BUSCAR_ALMACENES){//si vuelvo de seleccionar el almacen
                if (resultCode == RESULT_OK && intent != null) {
                    Bundle bundle = intent.getExtras();
                    String codigo = bundle.getString("codigo", "");
                    String deno = bundle.getString("deno", "");
                    editTextAlmacenCod.setText(codigo);
                    editTextAlmacenDeno.setText(deno);
                }
            }else if(requestCode== MSG_BUSCAR_FORMA_PAGO){//si vuelvo de seleccionar la forma de pago
                if (resultCode == RESULT_OK && intent != null) {
                    Bundle bundle = intent.getExtras();
                    String codigo = bundle.getString("codigo", "");
                    String deno = bundle.getString("deno", "");
                    editTextFormaPagoCod.setText(codigo);
                    editTextFormaPagoDeno.setText(deno);
                }
            }else if(requestCode== MSG_A_GRABAR_PEDIDOS_CL){//viene el resultado de grabar el pedido
                // On success the server returns the saved order number in datos. RESULT_OK is set
                // only for a new order (empty cdpd) before finishing, while an error toast keeps
                // the screen open for another try.
                if (intent != null) {
                    //leo el jsonarray
                    String result=intent.getExtras().getString("result", "");
                    JSONObject res = new JSONObject(result);
                    if(res.get("resultado").toString().equals("ok")){
                        String cd_grabado=res.get("datos").toString();
                        Toast.makeText(getApplicationContext(),"Pedido nº "+cd_grabado+" grabado correctamente.",Toast.LENGTH_LONG).show();
                        if (cdpd.compareTo("") == 0) {
                            setResult(RESULT_OK);
                        }
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(),"Ha ocurrido un error al grabar el pedido",Toast.LENGTH_LONG).show();
                    }
                }
            }else if(requestCode== MSG_VER_PEDIDO_LINEA){//si vuelvo de ver la línea del pedido
                if (resultCode == RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    boolean eliminar=bundle.getBoolean("eliminar");
                    // pos is -1 for an inserted line, otherwise the index in pd_lna. When eliminar
                    // is set, that index is removed and the returned item is not used.
                    int pos=bundle.getInt("pos");
                    ItemListaPedidosLin item=(ItemListaPedidosLin) bundle.getSerializable("item");
                    if(eliminar){
                        rg_pd.pd_lna.remove(pos);
                    }else{
                        if(pos==-1){//inserto
                            rg_pd.pd_lna.add(item);
                        }else{
                            rg_pd.pd_lna.set(pos,item);
                        }
                    }
                    // The list is refreshed and the totals are summed again over all lines, so
                    // inserts, edits and deletions all show up.
                    adapterLineas.notifyDataSetChanged();
                    calcularTotales();
                    ocultarTeclado();
                }
            }else if(requestCode== MSG_LEER_PEDIDO){//si vuelvo de leer el pedido

                    if (resultCode == RESULT_OK) {
                        //leo el jsonarray
                        String result=intent.getExtras().getString("result", "");
                        JSONObject res = new JSONObject(result);

                        if(res.get("resultado").toString().equals("ok")){
                            // As with the client read, only the first row of datos is used to
                            // build the order.
                            JSONArray datos=(JSONArray)((JSONArray)res.get("datos")).get(0);
                            rg_pd=new ItemListaPedidos(datos);

                            editTextNumPedido.setText(cdpd);
                            editTextClienteCod.setText(rg_pd.pd_ccl);
                            editTextClienteDeno.setText(rg_pd.pd_nmcl);
                            editTextVendedorCod.setText(rg_pd.pd_vd);
                            editTextVendedorDeno.setText(rg_pd.pd_vddeno);
                            editTextAlmacenCod.setText(rg_pd.pd_am);
                            editTextAlmacenDeno.setText(rg_pd.pd_amdeno);
                            editTextFechaServir.setText(rg_pd.pd_fsv);
                            editTextReferencia.setText(rg_pd.pd_nrf);
                            editTextFormaPagoCod.setText(rg_pd.pd_fp);
                            editTextFormaPagoDeno.setText(rg_pd.pd_fpdeno);
                            editTextObservaciones.setText(rg_pd.pd_obs);

                            // "#.00" always shows two decimals and no leading zero, using the
                            // device locale's decimal separator: 1234.5 becomes 1234.50 and 0.5
                            // becomes .50.
                            DecimalFormat formato = new DecimalFormat("#.00");
                            editTextNeto.setText(formato.format(rg_pd.pd_neto));
                            editTextTotal.setText(formato.format(rg_pd.pd_ttt));

                            // The order's own delegation is appended to the list built by the
                            // earlier delegation read, which ran with empty client and vendor
                            // codes. It is then selected by its code, so the spinner can pick it
                            // even if that read returned no rows.
                            itemsDelegaciones.add(new ItemListaCodDeno(rg_pd.pd_del,rg_pd.pd_deldeno));
                            searchableSpinnerDelegaciones.setSelection(adapterDelegaciones.getItemPositionCodigo(rg_pd.pd_del));

                            // Existing orders get their line adapter here, because nuevoPedido is
                            // not called for them.
                            adapterLineas=new ItemListaPedidosLinAdapter(this,rg_pd.pd_lna);
                            listViewlineasPedido.setAdapter(adapterLineas);
                        }
                    }

            }else if(requestCode== MSG_ABRIR_FIRMA){//si vuelvo de firmar el documento
                if (resultCode == RESULT_OK && intent!=null) {
                    Bundle bundle = intent.getExtras();
                    // The signature and its flag come back from the signature screen, and a
                    // missing flag keeps the current value.
                    rg_pd.pd_firma=bundle.getString("pd_firma","");
                    firmado=bundle.getBoolean("firmado",firmado);
                }
                // The button label is refreshed even when signing was cancelled.
                if (!firmado) {
                    buttonFirmar.setText("FIRMAR");
                }else{
                    buttonFirmar.setText("VER FIRMA");
                }
            }

            // Launches the next queued read, if there is one, after every handled result.
            ejecutarPoolAcciones();

        }catch (Exception e) {
            new AlertDialog.Builder(PedidoActivity.this)
                    .setMessage(e.toString())
                    .setNeutralButton(("Aceptar"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Sums neto and total over all lines starting from zero, so the result never depends on
     * earlier sums. With no lines both fields show .00; with line totals 10.25 and 4.75 the total
     * field shows 15.00.
     */
    private void calcularTotales(){
        double pd_neto=0;
        double pd_ttt=0;

        for(int i=0;i<rg_pd.pd_lna.size();i++){
            ItemListaPedidosLin item=rg_pd.pd_lna.get(i);
            pd_neto+=item.getNeto();
            pd_ttt+=item.getTotal();
        }
        DecimalFormat formato = new DecimalFormat("#.00");
        editTextNeto.setText(formato.format(pd_neto));
        editTextTotal.setText(formato.format(pd_ttt));

    }

    /**
     * Clears earlier errors, then checks every mandatory field without stopping at the first
     * failure, so all missing fields are marked at once. At least one line is also required, and
     * the delegation is not checked.
     */
    private boolean validarRegistro(){
        boolean ok=true;
        editTextClienteCod.setError(null);
        if(editTextClienteCod.getText().toString().compareTo("")==0){
            ok=false;
            editTextClienteCod.setError("Campo obligatorio");
        }
        editTextFechaServir.setError(null);
        if(editTextFechaServir.getText().toString().compareTo("")==0){
            ok=false;
            editTextFechaServir.setError("Campo obligatorio");
        }
        editTextAlmacenCod.setError(null);
        if(editTextAlmacenCod.getText().toString().compareTo("")==0){
            ok=false;
            editTextAlmacenCod.setError("Campo obligatorio");
        }
        editTextFormaPagoCod.setError(null);
        if(editTextFormaPagoCod.getText().toString().compareTo("")==0){
            ok=false;
            editTextFormaPagoCod.setError("Campo obligatorio");
        }
        editTextFormaPagoCod.setError(null);
        if(editTextFormaPagoCod.getText().toString().compareTo("")==0){
            ok=false;
            editTextFormaPagoCod.setError("Campo obligatorio");
        }
        if(rg_pd.pd_lna.size()==0){
            ok=false;
            Toast.makeText(getApplicationContext(),"No se han añadido líneas al pedido.",Toast.LENGTH_LONG).show();
        }

        return ok;
    }

    /**
     * Sends the whole order to the server, with cdpd empty for a new order. Any exception while
     * building the request shows a toast and nothing is sent.
     */
    private void ejecutarAccionGrabarPedido(){
        try {
            JSONObject j = new JSONObject();
            j.put("usuario", usuario);
            j.put("cdpd", cdpd);
            j.put("pd_ccl", editTextClienteCod.getText().toString());
            j.put("pd_am", editTextAlmacenCod.getText().toString());
            j.put("pd_fsv", editTextFechaServir.getText().toString());
            j.put("pd_nrf", editTextReferencia.getText().toString());
            //json array lineas
            JSONArray pd_lna=new JSONArray();
            // Each line is a positional array of article code, units, price and discount, so
            // changing the order of these puts changes what each column means to the receiver.
            for(int i=0;i<rg_pd.pd_lna.size();i++){
                JSONArray fila=new JSONArray();
                ItemListaPedidosLin item=rg_pd.pd_lna.get(i);
                fila.put(item.cdar);
                fila.put(item.getUds());
                fila.put(item.getPrecio());
                fila.put(item.getDto());

                pd_lna.put(fila);
            }
            //coordenadas gps
            double latitud;
            double longitud;
            // The position is read through GssUtil, which also gets the coordinates text view;
            // when no position is available, 0,0 is sent.
            Location pos=GssUtil.ObtenerPosicionGPS(context,PedidoActivity.this,textViewCoordenadasGPS);

            if(pos!=null){
                latitud=pos.getLatitude();
                longitud=pos.getLongitude();
            }else{
                latitud=0;
                longitud=0;
            }
            //fin obtener coordenadas gps

            j.put("pd_lna",pd_lna);
            // These two discounts and pd_dsc are always sent as zero or empty, not taken from the
            // form.
            j.put("pd_dtg",0.0);
            j.put("pd_dtp",0.0);
            j.put("pd_dsc","");
            j.put("pd_fp", editTextFormaPagoCod.getText().toString());
            j.put("pd_obs", editTextObservaciones.getText().toString());
            j.put("firma_image_b64",rg_pd.pd_firma);
            j.put("latitud",latitud);
            j.put("longitud",longitud);
            ItemListaCodDeno del_selected=(ItemListaCodDeno)searchableSpinnerDelegaciones.getSelectedItem();
            // Sends the empty code when the placeholder is selected, and an empty string when
            // nothing is selected.
            j.put("pd_del",(del_selected!=null?del_selected.codigo:""));
            j.put("simulacion",0);

            String arg=j.toString();

            Intent i = new Intent(this, ConnectionActivity.class);
            i.putExtra("ventana", "_android_pedidos_cl_new");
            i.putExtra("accion", "a_grabar_pedidos_cl");
            i.putExtra("arg", arg);
            startActivityForResult(i, MSG_A_GRABAR_PEDIDOS_CL);
        }catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Switches the screen to read-only for an order that was already sent: inputs are disabled,
     * the insert and finalize buttons are hidden, and exit confirmation is off. firmado is set to
     * true so the signature button offers to view the stored signature.
     */
    private void documentoFinalizado(){
        preguntar_salir=false;
        firmado=true;
        editTextClienteCod.setEnabled(false);
        editTextFechaServir.setEnabled(false);
        editTextAlmacenCod.setEnabled(false);
        editTextFormaPagoCod.setEnabled(false);
        editTextReferencia.setEnabled(false);
        editTextObservaciones.setEnabled(false);
        buttonFirmar.setText("VER FIRMA");
        buttonInsertarArticulo.setVisibility(View.GONE);
        searchableSpinnerDelegaciones.setEnabled(false);
        buttonFinalizar.setVisibility(View.GONE);
    }

    /**
     * Starts a blank order for the logged-in user. The vendor and the default warehouse come from
     * DatosUsuario, and pd_fec is today's date, which the line editor later receives.
     */
    private void nuevoPedido(){
        rg_pd=new ItemListaPedidos();

        editTextVendedorCod.setText(DatosUsuario.cdvd);
        editTextVendedorDeno.setText(DatosUsuario.vd_deno);

        rg_pd.pd_fec=GssUtil.obtenerFechaHoy();

        //creo adapter y el listadapter de las lineas del pedido nuevo
        adapterLineas=new ItemListaPedidosLinAdapter(this,rg_pd.pd_lna);
        listViewlineasPedido.setAdapter(adapterLineas);

        editTextAlmacenCod.setText(DatosUsuario.vd_alm);
        editTextAlmacenDeno.setText(DatosUsuario.vd_amdeno);
    }

    /**
     * Requests the full client record for the code now in the field; its result sets the payment
     * method.
     */
    private void ejecutarAccionLeerCliente(){
        try {
            String cdcl=editTextClienteCod.getText().toString();
            JSONObject j = new JSONObject();
            j.put("usuario", usuario);
            j.put("cdcl", cdcl);
            String arg=j.toString();

            Intent i = new Intent(this, ConnectionActivity.class);
            i.putExtra("ventana", "_android_crm_new");
            i.putExtra("accion", "a_leer_clientes");
            i.putExtra("arg", arg);
            startActivityForResult(i, MSG_LEER_CLIENTE);
        }catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests the delegations for the current client and vendor codes. At startup the client code
     * is still empty.
     */
    private void ejecutarAccionLeerDelegaciones(){
        try {
            JSONObject j = new JSONObject();
            j.put("cdcl", editTextClienteCod.getText().toString());
            j.put("cdvd", editTextVendedorCod.getText().toString());


            String arg=j.toString();

            Intent i = new Intent(this, ConnectionActivity.class);
            i.putExtra("ventana", "_android_crm_new");
            i.putExtra("accion", "a_leer_delegaciones_cliente");
            i.putExtra("arg", arg);
            startActivityForResult(i, MSG_LEER_DELEGACIONES_CLIENTE);
        }catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saving runs only after three checks, in this order: the order is editable, the data is
     * complete with at least one line, and the order is signed.
     */
    private void finalizarPedido(){
        if(modificable){
            if(validarRegistro()){
                if(firmado){
                    ejecutarAccionGrabarPedido();
                }else{
                    Toast.makeText(getApplicationContext(),"Debe firmar el documento antes de grabar.", Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getApplicationContext(),"Faltan datos por completar. Revise.", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getApplicationContext(),"El pedido no es modificable.", Toast.LENGTH_LONG).show();
        }
    }

    //oculta el teclado
    private void ocultarTeclado(){
        // Does nothing when no view has focus. Otherwise the focus is cleared and hiding the
        // keyboard is posted to the view 50 ms later.
        final View view = this.getCurrentFocus();
        if (view == null) {
            return;
        }
        view.clearFocus();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        },50);
    }

    /**
     * Passes the current signature image and both flags; the result is handled under
     * MSG_ABRIR_FIRMA, which updates the signature, firmado and the button label.
     */
    private void abrirFirma(){
        Intent i = new Intent(PedidoActivity.this, FirmaActivity.class);
        //añado parámetros
        i.putExtra("pd_firma",rg_pd.pd_firma);
        i.putExtra("modificable",modificable);
        i.putExtra("firmado",firmado);

        startActivityForResult(i, MSG_ABRIR_FIRMA);
    }

}
