package globalsystem.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.adapters.ItemListaTareasAdapter;
import globalsystem.crm.common.GssUtil;
import globalsystem.crm.items.ItemListaTareas;
import globalsystem.crm.utils.ConnectionActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's tasks for the range fecha_desde..fecha_hasta, fetched through
 * ConnectionActivity. The calendar fragment reports day selections and month changes through
 * onFragmentInteraction.
 */
public class TareasActivity
		extends BaseActivity
		implements GssCalendar.OnFragmentInteractionListener{

	//--------- Componentes de la interfaz de usuario para esta actividad
	Switch switchMostrarAcabadas;
	Switch switchMostrarAsignadas;
	Button buttonFechaHoy;
	Button buttonMostrarOcultarCalendario;
	Button buttonNuevaTarea;
	ListView listViewTareas;
	TextView textViewTareas;
	LinearLayout layoutCalendar;


	/**
	 * These request codes must stay distinct, because onActivityResult decides what to do from
	 * them alone.
	 */
	private int MSG_A_LEER_TAREAS = 100;	// Identificador para la acción de leer tareas
	private int MSG_NUEVA_TAREA = 200;		// Identificador para crear nueva tarea
	private int MSG_VER_TAREA = 300;		// Identificador para ver tarea existente


	//--------- Atributos varios para esta actividad
	ArrayList<ItemListaTareas> itemsTareas = null;
	ArrayList<ItemListaTareas> itemsTareasDia = null;
	ItemListaTareasAdapter adapterTareas = null;
	String usuario;							// Usuario entrante
	String fecha_desde="", fecha_hasta="";	// Rango de fechas para el que se recuperan las tareas.
	/**
	 * The currently selected date. mes is 0-based like Calendar.MONTH, so any text date built from
	 * it needs mes+1.
	 */
	int ano=0, mes=0, dia=0;
	GssCalendar gssCalendar;
	Menu _menu;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tareas);

		//---------  Obtener los datos recibidos desde la actividad previa
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			usuario = extras.getString("usuario");
		}

		//---- Vincular los objetos de esta actividad con sus homólogos en la interfaz de usuario
		switchMostrarAcabadas = (Switch) findViewById(R.id.switchMostrarAcabadas);
		switchMostrarAsignadas = (Switch) findViewById(R.id.switchMostrarAsignadas);
		buttonFechaHoy = (Button) findViewById(R.id.buttonFechaHoy);
		buttonMostrarOcultarCalendario = (Button) findViewById(R.id.buttonMostrarOcultarCalendario);
		listViewTareas = (ListView) findViewById(R.id.listViewTareas);
		buttonNuevaTarea = (Button) findViewById(R.id.BtnNuevaTarea);
		layoutCalendar = (LinearLayout) findViewById(R.id.layoutCalendar);
		textViewTareas = (TextView) findViewById(R.id.textViewTareas);


		//---- Lanzar eventos al cambiar opciones de modo de vista
		switchMostrarAcabadas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton v, boolean bChecked) {
				EjecutarAccionLeerTareas();
			}
		});

		switchMostrarAsignadas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton v, boolean bChecked) {
				EjecutarAccionLeerTareas();
			}
		});


		//---- Evento click al botón de mostrar la fecha de hoy (y sus tareas).
		buttonFechaHoy.setOnClickListener(new View.OnClickListener(){
			// Resets the range to the current month and the selection to today, then reloads.
			public void onClick(View v){
				Calendar c;
				fecha_desde = GssUtil.obtenerFechaInicioMesActual();
				fecha_hasta = GssUtil.obtenerFechaFinMesActual();
				c = GregorianCalendar.getInstance();
				ano = c.get(Calendar.YEAR);			//	Número de año
				mes = c.get(Calendar.MONTH);		// Número de mes: 0-11
				dia = c.get(Calendar.DAY_OF_MONTH);	// Número de dia: 1-31
				EjecutarAccionLeerTareas();
			}
		});


		//---- Evento click al botón de nueva tarea
		buttonNuevaTarea.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent laIntent = new Intent(TareasActivity.this, TareaActivity.class);
				laIntent.putExtra("usuario", usuario);
				// The new-task path passes "." as cdtac, where opening an existing task passes
				// that item's code.
				laIntent.putExtra("cdtac", ".");
				startActivityForResult(laIntent, MSG_NUEVA_TAREA);
			}
		});


		//---- Evento para seleccionar un registro de la lista de tareas.
		listViewTareas.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> l, View v, int position, long id){
				// position indexes the adapter's current list. After a day is picked that is
				// itemsTareasDia, not itemsTareas.
				ItemListaTareas item = adapterTareas.getItems().get(position);
				Intent laIntent = new Intent(TareasActivity.this, TareaActivity.class);
				laIntent.putExtra("usuario", usuario);
				laIntent.putExtra("cdtac", item.cdtac);
				startActivityForResult(laIntent, MSG_VER_TAREA);
			}
		});


		//---- Evento click al botón de mostrar/ocultar calendario.
		buttonMostrarOcultarCalendario.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// GONE, unlike INVISIBLE, frees the calendar's space for the list.
				if (layoutCalendar.getVisibility() == View.VISIBLE){
					layoutCalendar.setVisibility(View.GONE);
					buttonMostrarOcultarCalendario.setText("MOSTRAR CALENDARIO");
				}
				else{
					layoutCalendar.setVisibility(View.VISIBLE);
					buttonMostrarOcultarCalendario.setText("OCULTAR CALENDARIO");
				}
			}
		});


		//---- Botón de Mostrar/ocultar Calendario
		buttonMostrarOcultarCalendario.setText("OCULTAR CALENDARIO");



		//---- Inicializar variables
		fecha_desde = GssUtil.obtenerFechaInicioMesActual();	// Mostrar tareas desde el 1 del mes actual.
		fecha_hasta = GssUtil.obtenerFechaFinMesActual();		// Mostrar tareas hasta el último día del mes actual.
		// The listeners are already attached, so a switch that started unchecked would fire a read
		// here; both start checked in the layout, so the only read is the one below.
		switchMostrarAcabadas.setChecked(true);
		switchMostrarAsignadas.setChecked(true);
		Calendar c = GregorianCalendar.getInstance();
		ano = c.get(Calendar.YEAR);				//	Número de año
		mes = c.get(Calendar.MONTH);			// Número de mes: 0-11
		dia = c.get(Calendar.DAY_OF_MONTH);		// Número de dia: 1-31


		//---- Ejecutar accion de leer tareas.
		EjecutarAccionLeerTareas();

	}// --------- Fin onCreate -------------------------------------------


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		_menu = menu;
		return true;
	}


	/**
	 * Both Back and the home arrow end here. Only "Sí" finishes the activity; "No" just closes the
	 * dialog.
	 */
	private void BackPressed(){
		new AlertDialog.Builder(this)
				.setMessage("¿Desea cerrar la sesión del usuario?")
				.setPositiveButton("Sí", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}


	@Override
	public void onBackPressed(){
		BackPressed();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:	{
				// break, not return, so the home arrow also reaches the super call below.
				BackPressed();
				break;
			}

			case R.id.action_menu_principal:	{
				GssUtil.HomePressed(this);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}



//EJECUTAR_ACCION_LEER_TAREAS():
private void EjecutarAccionLeerTareas(){

	// Sends the read as JSON to ConnectionActivity; the reply arrives in onActivityResult under
	// MSG_A_LEER_TAREAS. itemsTareas is emptied before the request goes out, so a day filtered in
	// the meantime finds nothing.
	Intent laIntent;
	String arg = "";
	JSONObject json = null;

	try{

		//-------- Inicializar la lista de tareas
		itemsTareas = new ArrayList<ItemListaTareas>();

		//-------- Preparar los parámetros de la acción.
		json = new JSONObject();
		json.put("usuario", this.usuario);
		json.put("cdcl", "");
		// The server receives the flags as "S"/"N", not as booleans.
		json.put("mostrar_acabadas", (switchMostrarAcabadas.isChecked() ? "S" : "N") );
		json.put("mostrar_asignadas", (switchMostrarAsignadas.isChecked() ? "S" : "N") );
		json.put("fecha_desde", this.fecha_desde );
		json.put("fecha_hasta", this.fecha_hasta );
		arg = json.toString();

		//-------- Llamar a la página de conexión con la orden de realizar la acción pedida.
		laIntent = new Intent(this, ConnectionActivity.class);
		laIntent.putExtra("ventana", "_android_crm_new");
		laIntent.putExtra("accion", "a_leer_tareas");
		laIntent.putExtra("arg", arg);
		startActivityForResult(laIntent, MSG_A_LEER_TAREAS);

	} catch (Exception e){
		// If building the JSON fails, a toast is shown and no request is sent.
		Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
	}


}//--- FIN EJECUTAR_ACCION_LEER_TAREAS -----------------------------------------------







//onActivityResult():
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only RESULT_OK is handled, so a cancelled child leaves the list as it was. Any exception
	// here, including a missing "resultado" key or null data, opens a dialog whose button finishes
	// this activity.
	try{
		if ( requestCode == MSG_A_LEER_TAREAS){
		    if ( resultCode == RESULT_OK ){
		    	//------- Inicializar la lista de tareas
		    	this.itemsTareas = new ArrayList<ItemListaTareas>();

		    	Bundle extras = data.getExtras();
		    	String result = extras.getString("result", "");

		    	//------- Convertir el resultado a un objeto.
		    	JSONObject jso = new JSONObject(result);
		    	// If resultado is not "ok", the list and calendar keep the previous items, while
		    	// itemsTareas is already the new empty list.
		    	if (jso.get("resultado").toString().equals("ok")) {

		    		//------- Llenar de lista
		    		JSONArray jdatos = (JSONArray) jso.get("datos");

		    		for(int i = 0; i < jdatos.length(); i++) {

		    			//-- Añadir el item a la lista de tareas.
		    			JSONArray  jfila = (JSONArray) jdatos.get(i);
		    			ItemListaTareas item = new ItemListaTareas(jfila);

		    			this.itemsTareas.add(item);

		    		}// --- FIN for

		    		//----- Establecer el adaptador
					adapterTareas = new ItemListaTareasAdapter(this, this.itemsTareas);
					listViewTareas.setAdapter(adapterTareas);

					textViewTareas.setText("Listado de tareas del " + fecha_desde + " al " + fecha_hasta);

					//------ Cargar el calendario con las tareas recuperadas.
					pintarCalendario();

		    	}

		    }//----- FIN if (resultCode == RESULT_OK ).
		}
		else if ( requestCode == MSG_NUEVA_TAREA ){
			// After a task is created, or one is viewed and returns OK, the whole range is read
			// again so the list and calendar reflect the change.
			if ( resultCode == RESULT_OK ){

				//---- Actualizar datos //-- Ejecutar la acción para recuperar las tareas existentes.
				EjecutarAccionLeerTareas();

			}//----- FIN if (resultCode == RESULT_OK ).
		}
		else if ( requestCode == MSG_VER_TAREA ){
			if ( resultCode == RESULT_OK ){

				//---- Actualizar datos //-- Ejecutar la acción para recuperar las tareas existentes.
				EjecutarAccionLeerTareas();

			}//----- FIN if (resultCode == RESULT_OK ).
		}




	} catch (Exception e){
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(e.toString()).setNeutralButton("Aceptar", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				finish();
			}
		})
		.show();
	}
	
}//--- FIN ONACTIVITYRESULT -----------------------------------------------------------------------------





/**
 * DIA_SELEC filters the loaded tasks locally with no server call. CHANGE_MES moves the range to
 * the fragment's month and reads it from the server. gssCalendar is assigned only in
 * pintarCalendario.
 */
public void onFragmentInteraction(String message) {
	if (message.compareTo("DIA_SELEC")==0){
		dia = gssCalendar.getDia();	// Seleccionar el día
		mostrarTareasDia();
	} else if (message.compareTo("CHANGE_MES")==0){
		this.fecha_desde = GssUtil.Num_aFecha(gssCalendar.getFechaIni());
		this.fecha_hasta = GssUtil.Num_aFecha(gssCalendar.getFechaFin());
		mes = gssCalendar.getMes();		// Número de mes: 0-11
		ano = gssCalendar.getAno();		//	Número de año
		EjecutarAccionLeerTareas();
	}
}



// PINTAR_CALENDARIO();
private void pintarCalendario(){
	// The fragment receives the selected date plus one numeric date per task in itemsTareas.
	Bundle datos = new Bundle();
	datos.putInt("ANO", ano);
	datos.putInt("MES", mes);
	datos.putInt("DIA", dia);

	//------ Pasar un ArrayList de enteros con las fechas de las tareas recuperadas.
	ArrayList<Integer> fechasTareas = new ArrayList<Integer>();
	for (int i = 0; i < itemsTareas.size(); i++) {
		ItemListaTareas item = itemsTareas.get(i); // Mantener el orden en el arrayList de fechas con respecto al de items.
		int f = GssUtil.Fecha_aNum(item.tac_fini);
		fechasTareas.add(f);
	}
	datos.putIntegerArrayList("TAREAS", fechasTareas);
	gssCalendar = GssCalendar.newInstance(datos);
	getSupportFragmentManager().beginTransaction().replace(R.id.layoutCalendar, gssCalendar).commit();

}//--- FIN PINTAR_CALENDARIO -------------------------------------------------------------------



/**
 * Builds dd/mm/yyyy from the selection and compares numerically through Fecha_aNum. For example,
 * dia=5 and mes=0 give "05/01/" followed by the four-digit year.
 */
private void mostrarTareasDia(){
	String fecha = "";
	int iFecha = 0;
	ItemListaTareas item = null;

	//------ Construir el String con la fecha seleccionada.
	fecha = GssUtil.zfill(GssUtil.CStr(dia), 2) + "/" + GssUtil.zfill(GssUtil.CStr(mes+1), 2) + "/" + GssUtil.zfill(GssUtil.CStr(ano), 4);
	iFecha = GssUtil.Fecha_aNum(fecha);

	//-------- Construir un ArrayList con las tareas del día seleccionado
	itemsTareasDia = new ArrayList<ItemListaTareas>();
	// Filters only the range already loaded; a day outside fecha_desde..fecha_hasta yields an
	// empty list.
	for (int i = 0; i < itemsTareas.size(); i++) {
		item = itemsTareas.get(i);
		if (iFecha == GssUtil.Fecha_aNum(item.tac_fini)) itemsTareasDia.add(item);
	}
	// A new adapter over the day list, so item clicks now index into itemsTareasDia.
	adapterTareas = new ItemListaTareasAdapter(this, this.itemsTareasDia);
	listViewTareas.setAdapter(adapterTareas);

	textViewTareas.setText("Listado de tareas del día " + fecha);
}




}
