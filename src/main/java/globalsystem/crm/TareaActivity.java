/*
 * Edits or creates a CRM task, covering date, start and end time or an all-day flag, client, task
 * type, subject and notes. Every server call goes through ConnectionActivity via
 * startActivityForResult, tagged with a request code. onActivityResult parses the JSON reply and
 * then calls ejecutarPoolAcciones to start the next queued read, so reads run one at a time. Task
 * types load first, then the task itself when cdtac names an existing one. That order matters
 * because cargarDatosTarea selects the type by code in the loaded list. Clients are picked through
 * BuscarRegistroActivity, and saving validates the form, sends it as JSON and closes the screen on
 * an "ok" reply.
 */
package globalsystem.crm;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import globalsystem.crm.adapters.ItemListaCodDenoAdapter;
import globalsystem.crm.common.GssUtil;
import globalsystem.crm.items.ItemListaCodDeno;
import globalsystem.crm.items.ItemListaTareas;
import globalsystem.crm.utils.BuscarRegistroActivity;
import globalsystem.crm.utils.ConnectionActivity;
import globalsystem.crm.utils.SearchableSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TareaActivity extends BaseActivity {
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult. The two
     * read codes also serve as action ids in lstAccionesEjecutar.
     */
    private static final int MSG_A_LEER_TAREA = 100;
    private static final int MSG_BUSCAR_CLIENTES = 200;
    private static final int MSG_A_LEER_TIPOS_TAREAS = 500;
    private static final int MSG_A_GRABAR_TAREA = 400;
    /**
     * Sent as "usuario" in the task read, the client search and the save payloads. It stays ""
     * when the intent carries no extras.
     */
    private String usuario = "";
    /**
     * Task key from the launching intent. "" or "." is treated as a new task: the annotation row
     * is hidden and no task read is queued.
     */
    private String cdtac = "";
    /**
     * Replaced by the parsed header row when a task read answers "ok". cargarDatosTarea fills the
     * form from it.
     */
    private ItemListaTareas itemTarea = null;
    EditText editTextFecha;
    EditText editTextHoraIni;
    EditText editTextHoraFin;
    CheckBox checkBoxTodoDia;
    EditText editTextClienteCod;
    EditText editTextClienteDeno;
    SearchableSpinner searchableSpinnerTareaTipoCod;
    EditText editTextTareaTipoDeno;
    EditText editTextAsunto;
    EditText editTextObservaciones;
    EditText editTextAnotCod;
    EditText editTextAnotDeno;
    Button buttonGuardar;
    LinearLayout layoutAnotDeno;

    /**
     * Backing list of the type spinner. Each types reply replaces it, with a placeholder carrying
     * an empty code at index 0.
     */
    private ArrayList<ItemListaCodDeno> itemsTiposTareas;
    private ItemListaCodDenoAdapter adapterTiposTareas;

    /**
     * FIFO queue of pending read requests. ejecutarPoolAcciones consumes it from the front, one
     * entry per finished activity result.
     */
    ArrayList<Integer> lstAccionesEjecutar = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarea);
        // Toasts in the listeners and in the result handler use this application context.
        context = getApplicationContext();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#003061")));
            ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + ab.getTitle() + "</font>"));
        }
        preguntar_salir = true;

        mp = new MediaPlayer();

        // Without extras both keys stay "", so the screen opens as a new task.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            usuario = extras.getString("usuario");
            cdtac = extras.getString("cdtac");
        }

        // CAMPOS DE CABECERA
        editTextFecha = (EditText)findViewById(R.id.editTextFecha);
        editTextHoraIni = (EditText)findViewById(R.id.editTextHoraIni);
        editTextHoraFin = (EditText)findViewById(R.id.editTextHoraFin);
        checkBoxTodoDia = (CheckBox)findViewById(R.id.checkBoxTodoDia);
        editTextClienteCod = (EditText)findViewById(R.id.editTextClienteCod);
        editTextClienteDeno = (EditText)findViewById(R.id.editTextClienteDeno);
        searchableSpinnerTareaTipoCod = (SearchableSpinner)findViewById(R.id.searchableSpinnerTareaTipoCod);
        editTextTareaTipoDeno = (EditText)findViewById(R.id.editTextTareaTipoDeno);
        editTextAsunto = (EditText)findViewById(R.id.editTextAsunto);
        editTextObservaciones = (EditText)findViewById(R.id.editTextObservaciones);
        editTextAnotCod = (EditText)findViewById(R.id.editTextAnotCod);
        editTextAnotDeno = (EditText)findViewById(R.id.editTextAnotDeno);
        buttonGuardar = (Button)findViewById(R.id.buttonGuardar);
        layoutAnotDeno = (LinearLayout)findViewById(R.id.layoutAnotDeno);

        // Seeds the picker with today, or with the day/month/year parsed from the field when it
        // already holds a date.
        editTextFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void onClick(View v) {
                Calendar c = GregorianCalendar.getInstance();
                int dia = c.get(Calendar.DAY_OF_MONTH);
                int mes = c.get(Calendar.MONTH);
                int anno = c.get(Calendar.YEAR);

                if (editTextFecha.getText().toString().compareTo("") != 0) {
                    String[] vFecha = editTextFecha.getText().toString().split("/", -1);
                    dia = GssUtil.CInt(vFecha[0]);
                    // DatePickerDialog counts months from 0, so a month part of 3 in the text
                    // becomes 2 here.
                    mes = GssUtil.CInt(vFecha[1]) - 1;
                    anno = GssUtil.CInt(vFecha[2]);
                }

                DatePickerDialog dpd = new DatePickerDialog(TareaActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Converts back to zero-padded day/month/year text. Day 7 with month index
                        // 0 becomes "07" and "01", and the year is padded to four digits.
                        String sFecha = GssUtil.zfill(GssUtil.CStr(dayOfMonth),2) + "/" + GssUtil.zfill(GssUtil.CStr(month + 1), 2) + "/" + GssUtil.zfill(GssUtil.CStr(year), 4);
                        editTextFecha.setText(sFecha);
                    }
                }, anno, mes, dia);

                dpd.show();
            }
        });

        editTextHoraIni.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void onClick(View v) {
                // The picker opens at the current time when the field is empty, otherwise at the
                // HH:mm already shown.
                int hora = 0;
                int minuto = 0;

                String sValor = editTextHoraIni.getText().toString();

                if (sValor.compareTo("") == 0) {
                    Calendar c = GregorianCalendar.getInstance();
                    hora = c.get(Calendar.HOUR_OF_DAY);
                    minuto = c.get(Calendar.MINUTE);
                } else {
                    hora = GssUtil.CInt(sValor.split(":", -1)[0]);
                    minuto = GssUtil.CInt(sValor.split(":", -1)[1]);
                }

                // The false argument shows a 12-hour picker, but onTimeSet receives hourOfDay as
                // 0–23, so the field always stores 24-hour text.
                TimePickerDialog tpd = new TimePickerDialog(TareaActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Times are compared as minutes since midnight, so 09:30 gives 570. Equal
                        // start and end are accepted; a later start only shows the toast and
                        // leaves the field unchanged.
                        int h_ini = hourOfDay * 60 + minute;

                        if (editTextHoraFin.getText().toString().compareTo("") != 0) {
                            String sHoraFin = editTextHoraFin.getText().toString();
                            String[] vHoraFin = sHoraFin.split(":");
                            int h_fin = GssUtil.CInt(vHoraFin[0]) * 60 + GssUtil.CInt(vHoraFin[1]);

                            if (h_ini > h_fin) {
                                Toast.makeText(context, "La hora de inicio no puede ser mayor que la hora de finalización.", Toast.LENGTH_LONG).show();
                            } else {
                                editTextHoraIni.setText(GssUtil.zfill(GssUtil.CStr(hourOfDay),2) + ":" + GssUtil.zfill(GssUtil.CStr(minute), 2));

                            }
                        } else {
                            editTextHoraIni.setText(GssUtil.zfill(GssUtil.CStr(hourOfDay),2) + ":" + GssUtil.zfill(GssUtil.CStr(minute), 2));
                        }
                    }
                }, hora, minuto, false);

                tpd.show();
            }
        });

        // Mirror of the start-time picker. Here the new end time is checked against an existing
        // start time.
        editTextHoraFin.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void onClick(View v) {
                int hora = 0;
                int minuto = 0;

                String sValor = editTextHoraFin.getText().toString();

                if (sValor.compareTo("") == 0) {
                    Calendar c = GregorianCalendar.getInstance();
                    hora = c.get(Calendar.HOUR_OF_DAY);
                    minuto = c.get(Calendar.MINUTE);
                } else {
                    hora = GssUtil.CInt(sValor.split(":", -1)[0]);
                    minuto = GssUtil.CInt(sValor.split(":", -1)[1]);
                }

                TimePickerDialog tpd = new TimePickerDialog(TareaActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Same minutes-since-midnight rule: an end of 09:00 (540) against a start
                        // of 09:30 (570) is rejected, and the field keeps its old value.
                        int h_fin = hourOfDay * 60 + minute;

                        if (editTextHoraIni.getText().toString().compareTo("") != 0) {
                            String sHoraIni = editTextHoraIni.getText().toString();
                            String[] vHoraIni = sHoraIni.split(":");
                            int h_ini = GssUtil.CInt(vHoraIni[0]) * 60 + GssUtil.CInt(vHoraIni[1]);

                            if (h_ini > h_fin) {
                                Toast.makeText(context, "La hora de finalización no puede ser menor que la hora de inicio.", Toast.LENGTH_LONG).show();
                            } else {
                                editTextHoraFin.setText(GssUtil.zfill(GssUtil.CStr(hourOfDay),2) + ":" + GssUtil.zfill(GssUtil.CStr(minute), 2));
                            }
                        } else {
                            editTextHoraFin.setText(GssUtil.zfill(GssUtil.CStr(hourOfDay),2) + ":" + GssUtil.zfill(GssUtil.CStr(minute), 2));
                        }
                    }
                }, hora, minuto, false);

                tpd.show();
            }
        });

        // Opens the client search with the current code and name, the lookup action and the user.
        // The picked client returns under MSG_BUSCAR_CLIENTES.
        editTextClienteCod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TareaActivity.this, BuscarRegistroActivity.class);
                intent.putExtra("tabla", "clientes");
                intent.putExtra("codigo", editTextClienteCod.getText().toString());
                intent.putExtra("deno", editTextClienteDeno.getText().toString());
                intent.putExtra("campo_codigo", "0");
                intent.putExtra("campo_deno", "CL_DENO");
                intent.putExtra("ventana", "_android_crm_new");
                intent.putExtra("accion", "a_leer_clientes_cod_deno");
                JSONObject inputData = new JSONObject();
                try {
                    inputData.put("usuario", usuario);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("arg", inputData.toString());
                startActivityForResult(intent, MSG_BUSCAR_CLIENTES);
            }
        });

        // Fires on every state change, including setChecked from code, and empties both hours
        // either way.
        checkBoxTodoDia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextHoraIni.setText("");
                editTextHoraFin.setText("");
            }
        });

        // The button and the save menu item share ejecutarAccionGrabarTarea, so both go through
        // the same validation.
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ejecutarAccionGrabarTarea();
            }
        });

        // GENERACIÓN DE SEARCHABLESPINNER DE TIPOS DE TAREAS
        itemsTiposTareas = new ArrayList<ItemListaCodDeno>();
        // An empty adapter is attached first, so the spinner has an adapter before the types reply
        // arrives.
        adapterTiposTareas = new ItemListaCodDenoAdapter(this, itemsTiposTareas);
        searchableSpinnerTareaTipoCod.setAdapter(adapterTiposTareas);

        // Types are queued ahead of the task read, so the type list is filled before
        // cargarDatosTarea selects by code.
        lstAccionesEjecutar.add(MSG_A_LEER_TIPOS_TAREAS);

        if (cdtac.compareTo("") == 0 || cdtac.compareTo(".") == 0) {
            layoutAnotDeno.setVisibility(LinearLayout.GONE);
        } else {
            lstAccionesEjecutar.add(MSG_A_LEER_TAREA);
        }
        // Starts only the first queued request. Each later one is started from onActivityResult.
        ejecutarPoolAcciones();
    }

    /**
     * Takes and removes the head of the queue, then starts the matching request. An empty queue
     * does nothing, which ends the chain. Because onActivityResult calls this after every result,
     * including client searches and saves, later calls are no-ops once both reads are done.
     */
    private void ejecutarPoolAcciones() {
        int accion_a_ejecutar = 0;
        if (lstAccionesEjecutar.size() > 0) {
            accion_a_ejecutar = lstAccionesEjecutar.get(0);
            lstAccionesEjecutar.remove(0);
            switch (accion_a_ejecutar) {
                case MSG_A_LEER_TAREA:
                    ejecutarAccionLeerTarea();
                    break;

                case MSG_A_LEER_TIPOS_TAREAS:
                    ejecutarAccionLeerTiposTareas();
                    break;
            }
        }
    }

    private void ejecutarAccionLeerTarea() {
        try {
            // A fresh empty item stands in until the reply replaces it.
            itemTarea = new ItemListaTareas();

            // LLAMADA AL SERVICIO
            JSONObject inputData = new JSONObject();
            inputData.put("usuario", usuario);
            // The client filter is sent empty, so cdtac alone selects the task.
            inputData.put("cdcl", "");
            inputData.put("cdtac", cdtac);

            String arg = inputData.toString();
            Intent intent = new Intent(TareaActivity.this, ConnectionActivity.class);
            intent.putExtra("ventana", "_android_crm_new");
            intent.putExtra("accion", "a_leer_tareas");
            intent.putExtra("arg", arg);
            startActivityForResult(intent, MSG_A_LEER_TAREA);

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    //When an Activity exits, this method is invoked
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (requestCode == MSG_A_LEER_TAREA) {
                if (resultCode == RESULT_OK) {
                    // The reply arrives as JSON text under the "result" extra, with a "resultado"
                    // status and a "datos" array.
                    String result = intent.getExtras().getString("result", "");
                    JSONObject outputData = new JSONObject(result);
                    String resultado = outputData.get("resultado").toString();
                    if (resultado.equals("ok")) {
                        JSONArray listaCabecera = (JSONArray)outputData.get("datos");
                        // Only the first row of "datos" is used as the task's header row.
                        JSONArray vDatosCabecera = (JSONArray)listaCabecera.get(0);
                        itemTarea = new ItemListaTareas(vDatosCabecera);
                        cargarDatosTarea();
                    }
                }
            } else if (requestCode == MSG_A_LEER_TIPOS_TAREAS) {
                // The list is reset before parsing, so a cancelled or failed reply leaves only the
                // placeholder.
                itemsTiposTareas = new ArrayList<ItemListaCodDeno>();
                if (resultCode == RESULT_OK) {
                    String result = intent.getExtras().getString("result", "");
                    JSONObject outputData = new JSONObject(result);
                    String resultado = outputData.get("resultado").toString();
                    if (resultado.equals("ok")) {
                        JSONArray lista = (JSONArray)outputData.get("datos");
                        for (int i = 0; i < lista.length(); i++) {
                            JSONArray registro = (JSONArray)lista.get(i);
                            // Each row holds the code at index 0 and the name at index 1.
                            ItemListaCodDeno itemActividad = new ItemListaCodDeno(registro.getString(0), registro.getString(1));
                            itemsTiposTareas.add(itemActividad);
                        }
                    }
                }
                // The placeholder has an empty code, so a form saved with it selected sends
                // tac_tipc as "".
                ItemListaCodDeno itemTipoTarea = new ItemListaCodDeno("", "SELECCIONE EL TIPO DE TAREA");
                itemsTiposTareas.add(0, itemTipoTarea);
                // A new adapter is built because the list object was replaced; the earlier adapter
                // still holds the old list.
                adapterTiposTareas = new ItemListaCodDenoAdapter(this, itemsTiposTareas);
                searchableSpinnerTareaTipoCod.setAdapter(adapterTiposTareas);
            } else if (requestCode == MSG_BUSCAR_CLIENTES) {
                // resultCode is not checked here. Any returned intent overwrites both client
                // fields, using "" for a missing key; a null intent leaves them unchanged.
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    String codigo = bundle.getString("codigo", "");
                    String deno = bundle.getString("deno", "");

                    editTextClienteCod.setText(codigo);
                    editTextClienteDeno.setText(deno);
                }
            } else if (requestCode == MSG_A_GRABAR_TAREA && resultCode == RESULT_OK) {
                // Only a finished call is read: a cancelled or failed one keeps the form. The screen
                // closes only when the server answers "ok"; otherwise it stays open with the form
                // intact.
                String result = intent.getExtras().getString("result", "");
                JSONObject outputData = new JSONObject(result);
                String resultado = outputData.get("resultado").toString();
                if (resultado.equals("ok")) {
                    // The first element of "datos" is the saved task's number, shown in the
                    // confirmation.
                    String tac_num = ((JSONArray)outputData.get("datos")).getString(0);
                    Toast.makeText(context, "Tarea nº " + tac_num + " guardarda correctamente.", Toast.LENGTH_LONG).show();
                    // Tells the launching screen the save succeeded before this one closes.
                    setResult(RESULT_OK);
                    TareaActivity.this.finish();
                }

            }
            // Reached only when handling finished without an exception. A parse error goes to the
            // dialog below, and the remaining queued reads are not started.
            ejecutarPoolAcciones();
        } catch (Exception ex) {
            // Shows the exception text with a single "Aceptar" button that only dismisses the
            // dialog.
            new AlertDialog.Builder(TareaActivity.this)
                    .setMessage(ex.toString())
                    .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Copies the loaded task into the form. It runs after the types reply because of the queue
     * order.
     */
    private void cargarDatosTarea() {
        editTextFecha.setText(itemTarea.tac_fini);
        editTextHoraIni.setText(itemTarea.tac_dhor);
        editTextHoraFin.setText(itemTarea.tac_hhor);
        // Two empty hours mean an all-day task. The checkbox listener empties both hour fields on
        // any state change, so a change here clears the hours just set; when both are already
        // empty that has no effect.
        if (itemTarea.tac_dhor.compareTo("") == 0 && itemTarea.tac_hhor.compareTo("") == 0) {
            checkBoxTodoDia.setChecked(true);
        } else {
            checkBoxTodoDia.setChecked(false);
        }
        editTextClienteCod.setText(itemTarea.tac_ccl);
        editTextClienteDeno.setText(itemTarea.tac_cldeno);
        // The spinner position is looked up by type code in the current adapter, which needs the
        // types list to be loaded already.
        searchableSpinnerTareaTipoCod.setSelection(adapterTiposTareas.getItemPositionCodigo(itemTarea.tac_tipc));
        editTextTareaTipoDeno.setText(itemTarea.tac_tipcdeno);
        editTextAsunto.setText(itemTarea.tac_asu);
        editTextObservaciones.setText(itemTarea.tac_obs);
        editTextAnotCod.setText(itemTarea.tac_anot);
        editTextAnotDeno.setText(itemTarea.tac_anotdeno);
    }

    /**
     * Clears earlier error marks first, so fixed fields lose them. Every field is then checked
     * instead of stopping at the first failure, so all missing fields are marked in one pass.
     */
    private boolean validarRegistro() {
        boolean validado = true;
        editTextFecha.setError(null);
        editTextHoraIni.setError(null);
        editTextHoraFin.setError(null);

        if (editTextFecha.getText().toString().compareTo("") == 0) {
            editTextFecha.setError("Debe indicar la pd_fec de la tarea");
            validado = false;
        }
        // Hours are required only for a timed task; an all-day task needs just the date.
        if (!checkBoxTodoDia.isChecked()) {
            if (editTextHoraIni.getText().toString().compareTo("") == 0) {
                editTextHoraIni.setError("Debe indicar hora de inicio de la tarea");
                validado = false;
            }
            if (editTextHoraFin.getText().toString().compareTo("") == 0) {
                editTextHoraFin.setError("Debe indicar hora de finalización de la tarea");
                validado = false;
            }
        }

        return validado;
    }

    private void ejecutarAccionGrabarTarea() {
        try {
            if (validarRegistro()) {
                // LLAMADA AL SERVICIO
                JSONObject inputData = new JSONObject();
                inputData.put("usuario", usuario);
                // cdtac is sent as received from the intent, whether it is empty, "." or an
                // existing key.
                inputData.put("cdtac", cdtac);
                inputData.put("tac_asu", editTextAsunto.getText().toString());
                // The date goes through GssUtil.Fecha_aNum instead of being sent as the displayed
                // text.
                inputData.put("tac_fini", GssUtil.Fecha_aNum(editTextFecha.getText().toString()));
                // Hours are sent as shown in HH:mm form, and are empty when the all-day tick
                // cleared them.
                inputData.put("tac_dhor", editTextHoraIni.getText().toString());
                inputData.put("tac_hhor", editTextHoraFin.getText().toString());
                inputData.put("tac_obs", editTextObservaciones.getText().toString());
                // The selected spinner item supplies the type code. The placeholder yields "", and
                // a null selection also sends "".
                ItemListaCodDeno itemListaCodDeno = (ItemListaCodDeno)searchableSpinnerTareaTipoCod.getSelectedItem();
                String sVal = "";
                if (itemListaCodDeno != null) {
                    sVal = itemListaCodDeno.codigo;
                }
                inputData.put("tac_tipc", sVal);
                // "D" marks an all-day task and "T" a timed one. Ticking the checkbox clears the
                // hours, but they can be picked again afterwards.
                if (checkBoxTodoDia.isChecked()) {
                    inputData.put("tac_tipo", "D");
                } else {
                    inputData.put("tac_tipo", "T");
                }
                inputData.put("tac_ccl", editTextClienteCod.getText().toString());

                String arg = inputData.toString();
                Intent intent = new Intent(TareaActivity.this, ConnectionActivity.class);
                intent.putExtra("ventana", "_android_crm_new");
                intent.putExtra("accion", "a_grabar_tarea");
                intent.putExtra("arg", arg);
                // The reply is handled under MSG_A_GRABAR_TAREA in onActivityResult. When
                // validation fails nothing is sent, and only the field errors show.
                startActivityForResult(intent, MSG_A_GRABAR_TAREA);
            }

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Requests the full type list with an empty JSON argument. The reply rebuilds the spinner in
     * onActivityResult.
     */
    private void ejecutarAccionLeerTiposTareas() {
        try {
            // LLAMADA AL SERVICIO
            JSONObject inputData = new JSONObject();

            String arg = inputData.toString();
            Intent intent = new Intent(TareaActivity.this, ConnectionActivity.class);
            intent.putExtra("ventana", "_android_crm_new");
            intent.putExtra("accion", "a_leer_tipos_tareas");
            intent.putExtra("arg", arg);
            startActivityForResult(intent, MSG_A_LEER_TIPOS_TAREAS);

        } catch (Exception ex) {
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pedido, menu);
        // Keeps the inflated menu in the inherited _menu field.
        _menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_menu_grabar) {
            // Runs the same save path as the button, including validation.
            ejecutarAccionGrabarTarea();
        }
        // Still passes the item to the superclass, so the Home/Up item keeps its default handling.
        return super.onOptionsItemSelected(item);
    }

}
