/*
 * Checks whether a newer build of the app exists and, on request, downloads it and opens the
 * package installer for it. onCreate loads connection settings from the default SharedPreferences
 * and starts a version-check task; the check's completion method shows the update button only when
 * a newer version is reported. Pressing the button runs three stages in order: a gsbase action
 * returns FTP credentials as one pipe-separated string, an FTP task saves <package>.apk to
 * external storage, and a confirmation dialog hands that file to the installer. Each stage
 * replaces the one shared progressDialog, and each task gets a back reference to this activity
 * that onDestroy clears.
 */
package globalsystem.crm.updates;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.R;
import globalsystem.crm.common.GssUtil;

import java.io.File;
import java.lang.reflect.Method;

public class ComprobarActualizacionesActivity extends AppCompatActivity {

    /**
     * Kept as a field so the completion method can read its error, currentVersion and
     * latestVersion after the task ends.
     */
    private AsyncTaskComprobarActualizaciones at_check;

    private TextView textViewVersion;
    private Button buttonCerrar, buttonActualizar;
    /**
     * Shared by all three stages; each stage creates a fresh dialog here and the matching
     * completion method dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;
    private String _PACKAGE_NAME;
    /**
     * Filled by ComprobarConfiguracion from preferences, so onCreate has to call that before any
     * of these are passed on.
     */
    private String url_updates, servidor, empresa_gestora, aplicacion, ejercicio, usuario, password;
    private Integer puerto;
    private AsyncTaskDescargarFicheroFtp at_ftp;
    private Context context;

    private AsyncTaskGsbAccionesOnlineUpdates at_gsb;

    /**
     * Overwritten only from a four-part gsbase reply in onPostExecute; until then the port stays
     * at the FTP default of 21.
     */
    private String ftp_server = "";
    private String ftp_user = "";
    private String ftp_pass = "";
    private int ftp_port = 21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprobar_actualizaciones);
        // Control de la ActionBar
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ){
            actionBar.setDisplayHomeAsUpEnabled(true);              // Habilitar la navegación del botón Up en la barra de acción.
            actionBar.setTitle("Gestión de tareas");                // Establecer el título de la barra de acción.
        }
        context = getApplicationContext();
        _PACKAGE_NAME = context.getPackageName();
        textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        buttonCerrar = (Button) findViewById(R.id.buttonCerrar);
        buttonActualizar = (Button) findViewById(R.id.buttonActualizar);
        // Has to run before the next call, because it fills url_updates and the gsbase connection
        // fields used there and by the update button.
        ComprobarConfiguracion();
        // Invocar asynctask para ver si hay actualizaciones disponibles
        ComprobarActualizaciones(context, url_updates, empresa_gestora, aplicacion, _PACKAGE_NAME);
        // Stays hidden unless onPostExecuteComprobarActualizaciones finds a newer version.
        buttonActualizar.setVisibility(View.GONE);
        buttonCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttonActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0.- Indicamos que estamos obteniendo los datos de conexión ftp.
                // 1.- Obtenemos los datos de conexión al ftp mediante una acción a través de gsbase
                //     de tal modo que no hace falta guardar nada en local acerca de la configuración de ftp
                // 2.- Descargamos el fichero a actualizar y lo guardamos en el almacenamiento externo
                // 3.- Preguntamos si se desea instalar la aplicación descargada.
                ObtenerDatosConexionFtpGsBase(servidor, puerto, empresa_gestora, aplicacion, ejercicio, usuario,
                                              password);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Las tareas que sigan en curso ya no avisan a esta pantalla cerrada
        if (at_check != null) at_check.activity = null;
        if (at_gsb != null) at_gsb.activity = null;
        if (at_ftp != null) at_ftp.activity = null;
        super.onDestroy();
    }

    /**
     * Shows a spinner, then starts a check task with the update URL, company, application and
     * package name. The task reports back through the activity and context fields set here.
     */
    private void ComprobarActualizaciones(Context context, String url_updates, String empresa_gestora,
                                          String aplicacion, String package_name){
        try {
            // Preparar el control de progreso
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Comprobando actualizaciones...");
            progressDialog.setMessage("");
            // Unlike the later stages, this spinner can be closed with Back; no cancel listener is
            // set, so closing it does not stop the check.
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Mostrar cuadro de progreso
            progressDialog.show();
            // Comprobar si hay una versión más reciente del app
            at_check = new AsyncTaskComprobarActualizaciones();
                   at_check.activity = this;
                   at_check.context = getApplicationContext();
                   at_check.setParameters(url_updates, empresa_gestora, aplicacion, package_name);
                   at_check.execute();
        } catch (Exception e) {
            // Only failures while preparing the dialog or starting the task land here; errors
            // inside the check come back through at_check.error.
            GssUtil.Mensaje(context, e.toString());
        }
    }

    public void onProgressUpdateComprobarActualizaciones(Integer... progress) {

    }

    public void onPostExecuteComprobarActualizaciones() {
        // Eliminar la barra de progreso
        if (progressDialog != null) progressDialog.dismiss();
        // An empty error string means the check succeeded. Any other text is shown in an alert,
        // and the update button keeps the hidden state set in onCreate.
        if (at_check.error.compareTo("") == 0) {
            if (at_check.isNewVersionAvailable()) {
                buttonActualizar.setVisibility(View.VISIBLE);
                textViewVersion.setText("Hay una nueva versión de la aplicación disponible.\n" +
                        "Versión actual: " + at_check.currentVersion + "\n" +
                        "Versión disponible: " + at_check.latestVersion);
            } else {
                buttonActualizar.setVisibility(View.GONE);
                textViewVersion.setText("La aplicación está actualizada.\n" +
                        "Versión actual: " + at_check.currentVersion);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Ha ocurrido un error:\n" + at_check.error)
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Starts the first update stage: a gsbase task runs the action that returns the FTP connection
     * data, so no FTP settings are stored on the device.
     */
    private void ObtenerDatosConexionFtpGsBase(String servidor, Integer puerto, String empresa,
                                               String aplicacion, String ejercicio, String usuario, String password){
        // Muestra un mensaje de progreso mientras se procesan las peticiones
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle("Obteniendo datos de conexión ftp de gsbase...");
        progressDialog.setMessage("");
        // Not cancelable, so the user waits for the reply before the download can be chained from
        // onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // Obtenemos los datos de conexión al ftp a través de gsbase
        String accion = "a_obtener_datos_conexion_ftp";
        at_gsb = new AsyncTaskGsbAccionesOnlineUpdates();
        at_gsb.activity = this;
        at_gsb.contexto = getApplicationContext();
        at_gsb.EstablecerParametrosConexion(servidor, puerto, empresa, aplicacion, ejercicio, usuario, password);
        String mac = GssUtil.ObtenerDispositivoMAC(context);
        // The action name passed here is the one onPostExecute compares against, so the reply is
        // parsed as FTP data only for this request.
        at_gsb.execute("_android_update_version", accion, mac);
    }

    /**
     * Uses progressDialog, which during this stage is the gsbase spinner, and shows the task's
     * latest connection status text.
     */
    public void onProgressUpdate(Integer... progress) {
        // Actualizamos el mensaje
        progressDialog.setMessage(at_gsb._estado_conexion);
    }

    /**
     * Handles the gsbase reply. A four-part result starts the download, and every other outcome
     * ends in an alert. Replies for any other action are ignored.
     */
    public void onPostExecute() {
        AlertDialog.Builder alert;
        try {
            // Eliminar la barra de progreso
            if (progressDialog != null) progressDialog.dismiss();
            // Comprobar si ha habido error
            if (at_gsb._error.compareTo("") == 0) {
                // Si se han obtenido los datos de conexión ftp, entonces descargar el fichero
                if (at_gsb._accion.compareTo("a_obtener_datos_conexion_ftp") == 0) {
                    // An empty result means gsbase has no FTP parameters configured.
                    if (at_gsb._resultado.compareTo("") != 0) {
                        // The -1 limit keeps trailing empty fields, so "host|21|user|" still gives
                        // four values, with an empty password, and passes the length check.
                        String[] valores = at_gsb._resultado.split("\\|", -1);
                        if (valores.length == 4) {
                            ftp_server = valores[0];
                            // A port that is not a number throws NumberFormatException, which the
                            // outer catch shows as " => " plus the exception text.
                            ftp_port = Integer.valueOf(valores[1]);
                            ftp_user = valores[2];
                            ftp_pass = valores[3];
                            DescargarFicheroFTP(getApplicationContext(), ftp_server, ftp_user, ftp_pass, ftp_port);
                        } else {
                            alert = new AlertDialog.Builder(this);
                            alert.setMessage("La longitud del resultado es incorrecta. Consulte con soporte.")
                                 .setPositiveButton("OK", null).show();
                        }
                    } else {
                        alert = new AlertDialog.Builder(this);
                        alert.setMessage("No se han configurado los parámetros de conexión al servidor ftp")
                             .setPositiveButton("OK", null).show();
                    }
                }
            } else {
                // Mostrar un mensaje de error. Concatenar el estado actual del mensaje
                String detalle = "";
                try {
                    // Walks the status list from the last entry down to index 1. For three entries
                    // it appends entries 2 and then 1, each on its own line. An empty list leaves
                    // detalle empty.
                    for (int i = at_gsb._lst_estado_conexion.size() - 1; i > 0; i--) {
                        detalle = detalle + "\n" + at_gsb._lst_estado_conexion.get(i);
                    }
                } catch (Exception e) {
                    // If reading the list fails, for example when it is null, only the latest
                    // status string is shown.
                    detalle = at_gsb._estado_conexion;
                }
                // Cargar cuadro de diálogo con el error
                alert = new AlertDialog.Builder(this);
                alert.setMessage("Ha ocurrido un error:\n" + at_gsb._error + "\nDetalle del error:\n" + detalle)
                     .setPositiveButton("OK", null).show();
            }
        } catch (Exception e) {
            alert = new AlertDialog.Builder(this);
            alert.setMessage(" => " + e.toString())
                 .setPositiveButton("OK", null).show();
        }

    }

    /**
     * Starts the second stage: replaces the spinner with a horizontal bar and starts an FTP task
     * that fetches <package>.apk into external storage.
     */
    private void DescargarFicheroFTP(Context context,
                                     String _serverAddress,
                                     String _userId,
                                     String _password,
                                     int _port){
        try {
            // Preparar el control de progreso
            progressDialog=new ProgressDialog(this);
            progressDialog.setTitle("Descargando fichero...");
            progressDialog.setMessage("");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Mostrar cuadro de progreso
            progressDialog.show();
            // Descargar el fichero
            at_ftp = new AsyncTaskDescargarFicheroFtp();
                   at_ftp.activity = this;
                   at_ftp.serverAddress = _serverAddress;
                   at_ftp.userId = _userId;
                   at_ftp.password = _password;
                   at_ftp.port = _port;
                   // An empty remote directory together with the file name below means the file is
                   // requested as <package>.apk.
                   at_ftp.remoteDirectory = "";
                   // The local directory and file name must match the path that InstalarApp
                   // rebuilds, because the installer is pointed at that file.
                   at_ftp.localDirectory = Environment.getExternalStorageDirectory().getPath();
                   at_ftp.fileToFTP = _PACKAGE_NAME + ".apk";
                   // Lanzar descarga asíncrona
                   at_ftp.execute();
        } catch (Exception e) {
            GssUtil.Mensaje(context, e.toString());
        }
    }

    /**
     * Receives the FTP task's progress. Only the first value is used, and it sets the horizontal
     * bar, whose maximum stays at the dialog default.
     */
    public void onProgressUpdateDescargarFicheroFTP(Integer... progress) {
        try {
            // Actualizar la barra de progreso de la descarga
            progressDialog.setProgress(progress[0]);
        } catch (Exception e) {
            GssUtil.Mensaje(context, e.toString());
        }
    }

    /**
     * Ends the download stage. An error string is shown as it is; otherwise the user is asked
     * whether to install the downloaded file.
     */
    public void onPostExecuteDescargarFicheroFTP() {
        // Eliminar la barra de progreso
        if (progressDialog != null) progressDialog.dismiss();
        if (at_ftp.error.compareTo("") != 0) {
            new AlertDialog.Builder(this)
                    .setMessage("Ha ocurrido un error:\n" + at_ftp.error)
                    .setPositiveButton("OK", null).show();
        } else {
            // ---- DIALOGO PARA ACEPTAR O CANCELAR LA INSTALACION DE LA APLICACION DESCARGADA
            // Si el usuario pulsa el botón positivo se instala el apk descargado.
            DialogInterface.OnClickListener dialog_onclick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    // Both buttons share this listener. "No" does nothing, so the dialog just
                    // closes and the downloaded file stays in storage.
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            InstalarApp(_PACKAGE_NAME + ".apk");
                            break; // ACEPTA
                        case DialogInterface.BUTTON_NEGATIVE:
                            break; // CANCELA
                    }
                }
            };
            AlertDialog.Builder bAlert_instalar = new AlertDialog.Builder(this);
            bAlert_instalar.setMessage("La aplicación ha sido descargada.\n¿Desea instalarla ahora?")
                    .setPositiveButton("Sí", dialog_onclick)
                    .setNegativeButton("No", dialog_onclick).show();

        }
    }

    /**
     * Opens the package installer on the APK in the root of external storage. Any failure is
     * reported in a long toast rather than thrown.
     */
    private void InstalarApp(String nombre_apk) {
        try {
            String fichero = Environment.getExternalStorageDirectory().getPath() + "/" + nombre_apk;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    // If the reflective call fails, the error is only printed and startActivity
                    // still runs, so the exposure exception may then reach the outer catch.
                    e.printStackTrace();
                }
            }
            intent.setDataAndType(Uri.fromFile(new File(fichero)), "application/vnd.android.package-archive");
            // NEW_TASK starts the installer in a task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Ha ocurrido un error al ejecutar la aplicación => " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads every setting the update flow needs into fields. It returns true only when the server,
     * company, application, fiscal-year and user values are all non-empty; the password and update
     * URL are not checked.
     */
    private boolean ComprobarConfiguracion(){
        // Obtenemos la configuración existente.
        // Comprobamos que los datos necesarios estén establecidos. Si alguno no lo está, se devuelve false.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        servidor = settings.getString("servidor_ip_privada", "");
        // parseInt needs the stored port text to be numeric. The default 8121 applies only when
        // the key is missing, not when it holds an empty string.
        puerto = Integer.parseInt(settings.getString("puerto", "8121"));
        empresa_gestora = settings.getString("empresa_gestora", "");
        aplicacion = settings.getString("aplicacion", "");
        ejercicio = settings.getString("ejercicio", "");
        usuario = settings.getString("usuario", "");
        password = settings.getString("password", "");
        url_updates = settings.getString("url_updates", "");
        return (servidor.compareTo("") != 0 && empresa_gestora.compareTo("") != 0 && aplicacion.compareTo("") != 0 &&
                ejercicio.compareTo("") != 0 && usuario.compareTo("") != 0);
    }

}
