/*
 * Runs one server action, named by the ventana, accion and arg extras, and hands its outcome back
 * to the activity that started it. onCreate reads the extras, loads the connection settings from
 * the default SharedPreferences through ComprobarConfiguracion, then calls EjecutarAccion, which
 * starts at_gsb with those settings. onProgressUpdate and onPostExecute read status, result and
 * error fields off at_gsb. On success the activity finishes with RESULT_OK. On failure it stays
 * open, showing the error with optional details, a button to the configuration screens, and
 * Aceptar, which returns RESULT_FIRST_USER.
 */
package globalsystem.crm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.R;
import globalsystem.crm.asynctasks.AsyncTaskGsbAccionesOnline;
import globalsystem.crm.common.ConnectionResult;
import globalsystem.crm.common.GssUtil;

public class ConnectionActivity extends AppCompatActivity {

    private String servidor_ip_publica;

    private String servidor_ip_privada;

    private Integer puerto;

    private String empresa_gestora;

    private String usuario;

    private String password;

    private String aplicacion;

    private String ejercicio;

    /**
     * The running task. onPostExecute and onProgressUpdate read its fields, so EjecutarAccion must
     * set it before either of them runs.
     */
    private AsyncTaskGsbAccionesOnline at_gsb;

    TextView textViewMensaje;
    Button buttonAceptar;
    TextView textViewDetalles;
    Button buttonDetalles;
    Button buttonConfigurarConexion;
    MediaPlayer mp;

    Context context;

    private String ventana = "";
    private String accion = "";
    private String arg = "";
    /**
     * Defaults to true when extras exist but lack the key, and stays false when the activity
     * starts with no extras.
     */
    public boolean mostrar_errores;

    private int MSG_CONFIG = 100;

    /**
     * When true, the result goes through ConnectionResult instead of the "result" extra. It
     * defaults to false.
     */
    public boolean serializar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_connection);
            context = this.getApplicationContext();

            // Touching outside the window does not close it, so the caller only gets a result from
            // paths that call setResult, or from Back.
            this.setFinishOnTouchOutside(false);

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Example: a screen 1080 pixels wide gives a window 756 pixels wide; the height wraps
            // the content.
            getWindow().setLayout((int) (screenWidth * 0.7), WindowManager.LayoutParams.WRAP_CONTENT);

            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                // Bundle.getString returns null for a missing key, and that null replaces the ""
                // defaults declared above.
                ventana = bundle.getString("ventana");
                accion = bundle.getString("accion");
                arg = bundle.getString("arg");
                mostrar_errores = bundle.getBoolean("mostrar_errores", true);

                this.serializar = bundle.getBoolean("serializar", false);
            }

            mp = new MediaPlayer();

            textViewMensaje = (TextView) findViewById(R.id.textViewMensaje);
            buttonAceptar = (Button) findViewById(R.id.buttonAceptar);
            textViewDetalles = (TextView) findViewById(R.id.textViewDetalles);
            buttonDetalles = (Button) findViewById(R.id.buttonDetalles);
            buttonConfigurarConexion = (Button) findViewById(R.id.buttonConfigurarConexion);

            buttonConfigurarConexion.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AbrirConfiguracion(true);
                }
            });

            buttonDetalles.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (textViewDetalles.getVisibility() == View.VISIBLE) {
                        textViewDetalles.setVisibility(View.GONE);
                        buttonDetalles.setText("Mostrar detalles");
                    } else {
                        textViewDetalles.setVisibility(View.VISIBLE);
                        buttonDetalles.setText("Ocultar detalles");
                    }
                }
            });

            buttonAceptar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // The error shown; at_gsb's was cleared when onPostExecute read it.
                    intent.putExtra("error", textViewMensaje.getText().toString());
                    // RESULT_FIRST_USER tells the caller the action failed.
                    setResult(RESULT_FIRST_USER, intent);
                    finish();
                }
            });

            textViewMensaje.setText("");
            textViewDetalles.setText("");

            // All three buttons start hidden. onPostExecute shows them only on error, and the
            // catch below shows only Aceptar.
            buttonConfigurarConexion.setVisibility(View.GONE);
            buttonDetalles.setVisibility(View.GONE);
            buttonAceptar.setVisibility(View.GONE);

            // Loads the fields that EjecutarAccion passes to the task, so it must run first. Its boolean
            // result is not used here.
            ComprobarConfiguracion();

            EjecutarAccion(accion, ventana, arg);

        } catch (Exception e) {
            // Reached, for example, when puerto is not a number: Integer.parseInt throws, the task
            // never starts, and only this message and Aceptar are shown.
            textViewMensaje.setText("Ha ocurrido un error:\n" + e.getMessage());
            buttonAceptar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts at_gsb only when GssUtil.isOnline reports a connection. The task receives ventana,
     * accion and arg in that order, which differs from this method's parameter order. When
     * offline, only a sound and a toast appear, the buttons stay hidden, and the activity stays
     * open until the user leaves.
     */
    private void EjecutarAccion(String accion, String ventana, String arg) {

        try {

            if (GssUtil.isOnline(context)) {
                textViewMensaje.setText("Obteniendo datos...");

                at_gsb = new AsyncTaskGsbAccionesOnline();
                at_gsb.connectionActivity = this;
                at_gsb.contexto = this.getApplicationContext();
                at_gsb.EstablecerParametrosConexion(servidor_ip_publica, servidor_ip_privada, puerto, empresa_gestora, aplicacion, ejercicio, usuario, password);

                at_gsb.execute(ventana, accion, arg);

            } else {
                GssUtil.playSound(context, mp, R.raw.chord);
                Toast.makeText(context,
                        "No hay conexión. Inténtelo más tarde.", Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            GssUtil.playSound(context, mp, R.raw.chord);
            new AlertDialog.Builder(this)
                    .setMessage("Ha ocurrido un error:\n" + e.getMessage())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

    }

    public void onPostExecute() {
        try {
            String error = at_gsb.getError();
            String errorExt = at_gsb.getErrorExt();

            // An empty error string means success; any other value is shown to the user along with
            // the details.
            if (error.compareTo("") == 0) {

                Intent intent = new Intent();

                if (!this.serializar) {
                    intent.putExtra("result", at_gsb._resultado);
                } else {
                    ConnectionResult.setResult(at_gsb._resultado);
                }
                // Example: with serializar false, the caller reads
                // getExtras().getString("result"). With serializar true, the intent has no extras
                // and the caller must read ConnectionResult instead.
                setResult(Activity.RESULT_OK, intent);
                finish();

            } else {

                GssUtil.playSound(context, mp, R.raw.chord);

                textViewMensaje.setText(error);
                textViewMensaje.setVisibility(View.VISIBLE);
                String detalles_error = "";

                try {
                    // Walks the status list from its last entry down to index 1, one per line. If
                    // reading the list throws, the single current status is used instead.
                    for (int i = at_gsb._lst_estado_conexion.size() - 1; i > 0; i--) {
                        detalles_error += "\n" + at_gsb._lst_estado_conexion.get(i);
                    }
                } catch (Exception e) {
                    detalles_error = at_gsb._estado_conexion;
                }

                textViewDetalles.setText(errorExt + "\n" + detalles_error);
                // The details start hidden; buttonDetalles toggles both their visibility and its
                // own label.
                textViewDetalles.setVisibility(View.GONE);

                buttonDetalles.setVisibility(View.VISIBLE);
                buttonConfigurarConexion.setVisibility(View.VISIBLE);
                buttonAceptar.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            GssUtil.playSound(context, mp, R.raw.chord);
            new AlertDialog.Builder(this)
                    .setMessage(e.toString())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mp.release();
    }

    /**
     * The progress values are ignored; each update shows the task's current _estado_conexion text.
     */
    public void onProgressUpdate(Integer... progress) {
        textViewMensaje.setText(at_gsb._estado_conexion);
    }

    /**
     * Loads the connection fields, with puerto falling back to 8121 and the rest to "". Returns
     * true when at least one server IP is set and empresa_gestora, aplicacion, ejercicio and
     * usuario are all non-empty; password is not checked.
     */
    private boolean ComprobarConfiguracion() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        servidor_ip_publica = sharedPreferences.getString("servidor_ip_publica", "");
        servidor_ip_privada = sharedPreferences.getString("servidor_ip_privada", "");
        puerto = Integer.parseInt(sharedPreferences.getString("puerto", "8121"));
        empresa_gestora = sharedPreferences.getString("empresa_gestora", "");
        aplicacion = sharedPreferences.getString("aplicacion", "");
        ejercicio = sharedPreferences.getString("ejercicio", "");
        usuario = sharedPreferences.getString("usuario", "");
        password = sharedPreferences.getString("password", "");

        if ((servidor_ip_publica.compareTo("") != 0 || servidor_ip_privada.compareTo("") != 0) && empresa_gestora.compareTo("") != 0 && aplicacion.compareTo("") != 0 && ejercicio.compareTo("") != 0 && usuario.compareTo("") != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With acceso set to true this opens AccesoConfiguracionActivity; otherwise it opens the
     * settings screen directly. Both use request code MSG_CONFIG. The only caller,
     * buttonConfigurarConexion, passes true.
     */
    private void AbrirConfiguracion(boolean acceso) {
        if (!acceso) {
            Intent i = new Intent(this, ConfiguracionPreferenceActivity.class);
            startActivityForResult(i, MSG_CONFIG);

        } else {

            Intent i = new Intent(this, AccesoConfiguracionActivity.class);
            startActivityForResult(i, MSG_CONFIG);
        }
    }

}
