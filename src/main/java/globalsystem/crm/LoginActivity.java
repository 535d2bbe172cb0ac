/*
 * Runs the login screen: it loads server and company settings from the default shared preferences,
 * sends the credentials to ConnectionActivity, and opens MainActivity when the login succeeds.
 * Each other screen (settings, update check, connection, main) is started with
 * startActivityForResult, and onActivityResult uses the request code to decide how to reset or
 * advance the form. ComprobarConfiguracion fills the fields for update URL, company, application
 * and the sound flag, so it must run before those fields are read. On first start it opens the
 * settings screen if the stored configuration is incomplete.
 */
package globalsystem.crm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.common.GssUtil;
import globalsystem.crm.items.DatosUsuario;
import globalsystem.crm.updates.ComprobarActualizacionesActivity;
import globalsystem.crm.utils.AccesoConfiguracionActivity;
import globalsystem.crm.utils.ConfiguracionPreferenceActivity;
import globalsystem.crm.utils.ConnectionActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell which child screen returned. They must stay distinct.
     */
    private int MSG_CONFIG = 100;
    private int MSG_LOGIN = 200;
    private int MSG_MAIN = 300;
    private int MSG_CHECK_UPDATES = 400;


    Button buttonEnviar;
    EditText editTextUsuario;
    EditText editTextPassword;
    TextView textViewMensaje;
    ImageButton imageButtonLimpiarUsuario;
    ImageButton imageButtonLimpiarPassword;

    TextToSpeech tts;

    MediaPlayer mp;
    ImageView imageViewLogo;

    private Context context;
    TextView textViewVersion;
    ImageView imageButtonComprobarActualizaciones;

    /**
     * Filled by ComprobarConfiguracion; decides whether the greeting and welcome messages are
     * spoken.
     */
    private boolean escuchar_sonido;
    private boolean comprobar_version_inicio;

    /**
     * These three fields are filled by ComprobarConfiguracion and forwarded as extras to the
     * update screen; usuario is instead set from the email field after a successful login.
     */
    private String url_updates;
    private String usuario;
    private String aplicacion;
    private String empresa_gestora;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);

            // The application context is kept in a field and used for toasts, permission checks,
            // utility calls and the speech engine.
            context = getApplicationContext();

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.backgroundColorActionBar)));
                actionBar.setTitle(Html.fromHtml("<font color='" + getResources().getColor(R.color.colorActionBar) + "'>" + actionBar.getTitle() + "</font>"));
            }
            mp = new MediaPlayer();

            buttonEnviar = (Button) findViewById(R.id.btnEnviar);
            editTextUsuario = (EditText) findViewById(R.id.editTextUsu);
            textViewMensaje = (TextView) findViewById(R.id.textViewMensaje);
            imageButtonLimpiarUsuario = (ImageButton) findViewById(R.id.imageButtonLimpiarUsuario);
            imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
            textViewVersion = (TextView) findViewById(R.id.textViewVersion);
            imageButtonComprobarActualizaciones = (ImageView) findViewById(R.id.imageButtonComprobarActualizaciones);
            editTextPassword = (EditText) findViewById(R.id.editTextPassword);
            imageButtonLimpiarPassword = (ImageButton) findViewById(R.id.imageButtonLimpiarPassword);

            // Keeps the activity from finishing when the user touches outside it, which matters
            // when it is shown with a dialog theme.
            this.setFinishOnTouchOutside(false);
            textViewMensaje.setText("");

            editTextUsuario.requestFocus();

            // Comprobar el logueo.
            buttonEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the error only marks the field; the login request below is sent
                    // whatever the pattern check returns.
                    if (!validarEmail(editTextUsuario.getText().toString())) {
                        editTextUsuario.setError("Email no válido");
                    }
                    EjecutarAccionLogin(editTextUsuario.getText().toString(), editTextPassword.getText().toString());
                }
            });

            // Limpiar el contenido del text view del usuario.
            imageButtonLimpiarUsuario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editTextUsuario.setText("");
                    editTextUsuario.requestFocus();
                }
            });

            // Limpiar el contenido del text view de la contraseña.
            imageButtonLimpiarPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editTextPassword.setText("");
                    editTextPassword.requestFocus();
                }
            });

            // Comprobar si hay actualizaciones.
            imageButtonComprobarActualizaciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Re-reads the preferences so the update URL, company and application extras
                    // reflect any settings changed since the screen opened; the boolean result is
                    // ignored here.
                    ComprobarConfiguracion();
                    context = getApplicationContext();
                    Intent intent = new Intent(LoginActivity.this, ComprobarActualizacionesActivity.class);
                    intent.putExtra("url_updates", url_updates);
                    intent.putExtra("empresa_gestora", empresa_gestora);
                    intent.putExtra("aplicacion", aplicacion);
                    intent.putExtra("package_name", context.getPackageName());
                    startActivityForResult(intent, MSG_CHECK_UPDATES);
                }
            });

            // Runtime permissions exist only from API 23 on; older versions grant them at install
            // time, so the dialogs are skipped there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                int fine_location = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
                int coarse_location = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                // A single dialog covers both location permissions; it appears if either of them
                // is missing.
                if (fine_location != PackageManager.PERMISSION_GRANTED ||
                        coarse_location != PackageManager.PERMISSION_GRANTED) {
                    final String[] permissionsLocation = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
                    new AlertDialog.Builder(this).setMessage("La aplicación necesita permisos para obtener la ubicación.").setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(LoginActivity.this, permissionsLocation, RequestLocationId);
                        }
                    }).show();
                }
                // Only the read permission is checked, but the request asks for both write and
                // read storage access.
                int sdcard = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (sdcard != PackageManager.PERMISSION_GRANTED) {
                    final String[] permissionsStorage = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
                    new AlertDialog.Builder(this).setMessage("La aplicación necesita permisos para acceder al almacenamiento.").setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(LoginActivity.this, permissionsStorage, RequestStorageId);
                        }
                    }).show();
                }
            }


            // Runs before the speech engine is created, so escuchar_sonido is already loaded when
            // onInit reads it. An incomplete configuration opens the settings screen directly,
            // without the access screen.
            boolean config = ComprobarConfiguracion();
            if (!config)
                AbrirConfiguracion(false);

            GssUtil.mostrarLogoEmpresa(context, imageViewLogo);

            // Mostrar la versión de la aplicación actual.
            try {
                // If the version cannot be read, the label is left empty and currentVersion keeps
                // its initial empty string, which is then sent as version_app at login.
                currentVersion = GssUtil.getAppCurrentVersion(context);
                textViewVersion.setText("Versión " + currentVersion);
            } catch (Exception e) {
                textViewVersion.setText("");
            }
            // Configuración para generar speech.
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    Locale loc = new Locale("es", "ES");
                    tts.setLanguage(loc);
                    if (escuchar_sonido)
                        tts.speak("Por favor, identifíquese para acceder a la aplicación.", TextToSpeech.QUEUE_FLUSH, null);
                }
            });

        } catch (Exception e) {
            // Any exception during setup is shown as a dialog instead of closing the activity.
            new AlertDialog.Builder(this).setMessage(e.toString()).setPositiveButton("OK", null).show();
        }
    }


    /**
     * Field initializers run when the object is constructed, so this is already an empty string
     * before onCreate assigns it.
     */
    String currentVersion = "";

    /**
     * Builds the login request as a JSON string and hands it to ConnectionActivity, which reports
     * back through onActivityResult with MSG_LOGIN. The empty check uses the text field, not the
     * usuario parameter. When the device is offline nothing is sent, no message is shown, and the
     * fields stay enabled.
     */
    private void EjecutarAccionLogin(String usuario, String password) {
        try {
            if (editTextUsuario.getText().toString().compareTo("") != 0) {
                if (GssUtil.isOnline(context)) {
                    // The inputs and button are disabled while the request is pending so it cannot
                    // be sent twice; onActivityResult re-enables them.
                    editTextUsuario.setEnabled(false);
                    editTextPassword.setEnabled(false);
                    buttonEnviar.setEnabled(false);

                    JSONObject jsonObjSend = new JSONObject();
                    jsonObjSend.put("usuario", usuario);
                    jsonObjSend.put("password", password);
                    // mac and coord_gps are sent as empty strings; the remaining keys carry the
                    // typed credentials and device details.
                    jsonObjSend.put("mac", "");
                    jsonObjSend.put("version_app", currentVersion);
                    jsonObjSend.put("device_id", GssUtil.getDeviceId(context));
                    jsonObjSend.put("ip", GssUtil.getIPAddress(true));
                    jsonObjSend.put("coord_gps", "");

                    String mensaje = jsonObjSend.toString();
                    Intent intent = new Intent(LoginActivity.this, ConnectionActivity.class);
                    // ventana and accion tell ConnectionActivity which server window and action to
                    // call; arg carries the JSON payload.
                    intent.putExtra("ventana", "_android_crm_new");
                    intent.putExtra("accion", "a_login");
                    intent.putExtra("arg", mensaje);
                    startActivityForResult(intent, MSG_LOGIN);
                }
            } else {
                Toast.makeText(context, "No se ha indicado usuario.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == MSG_LOGIN) {
                if (resultCode == RESULT_OK) {
                    String stringResult = data.getExtras().getString("result", "");
                    JSONObject jsonObj = new JSONObject(stringResult);
                    // The reply must contain a resultado key; when it is "ok", datos is read as
                    // the user's data array, otherwise datos holds the message shown to the user.
                    if (jsonObj.get("resultado").toString().equals("ok")) {
                        JSONArray jsonArrayUser = (JSONArray) jsonObj.get("datos");
                        // The field usuario is set before AccederAplicacion, which passes it to
                        // MainActivity.
                        usuario = editTextUsuario.getText().toString();
                        DatosUsuario.setDatosUsuario(jsonArrayUser);
                        AccederAplicacion();
                    } else {
                        String msg = jsonObj.get("datos").toString();
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        editTextPassword.setText("");
                        editTextPassword.requestFocus();
                    }
                } else if (resultCode == RESULT_FIRST_USER) {
                    editTextUsuario.requestFocus();
                    buttonEnviar.setEnabled(true);
                    String error = data.getExtras().getString("error");
                    textViewMensaje.setText(error);
                    textViewMensaje.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    textViewMensaje.setText("");
                    // On any other result, the field to clear depends on the password. With an
                    // empty password the user field is cleared and focused; otherwise only the
                    // password is cleared.
                    if (editTextPassword.getText().toString().compareTo("") == 0) {
                        editTextUsuario.setText("");
                        editTextUsuario.requestFocus();
                    } else {
                        editTextPassword.setText("");
                        editTextPassword.requestFocus();
                    }
                }
                // Reached on every MSG_LOGIN outcome that throws no exception, including success
                // after MainActivity has been started.
                editTextUsuario.setEnabled(true);
                editTextPassword.setEnabled(true);
                buttonEnviar.setEnabled(true);
            } else if (requestCode == MSG_CONFIG) {
                if (resultCode == RESULT_OK) {
                    // The settings screen may have changed the company, so the preferences are
                    // reloaded and the logo redrawn.
                    ComprobarConfiguracion();
                    GssUtil.mostrarLogoEmpresa(context, imageViewLogo);
                }
            } else if (requestCode == MSG_MAIN) {
                // Returning from MainActivity resets the form so the next user starts from empty
                // fields.
                textViewMensaje.setText("");
                editTextUsuario.setEnabled(true);
                editTextUsuario.requestFocus();
                buttonEnviar.setEnabled(true);
                editTextUsuario.setText("");
                editTextPassword.setText("");
            }

        } catch (Exception e) {
            GssUtil.playSound(context, mp, R.raw.chord);
            new AlertDialog.Builder(this).setMessage(e.toString()).setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
    }


    /**
     * Reads the stored settings into fields and returns whether the minimum configuration is
     * present. The result is true only when at least one server IP is set and company,
     * application, year and user are all non-empty. For example, an empty public IP with a private
     * IP set, and the other four filled, gives true; an empty year gives false. The local usuario
     * shadows the field of the same name.
     */
    private boolean ComprobarConfiguracion() {
        Context context = getApplicationContext();
        SharedPreferences preferencias;
        preferencias = PreferenceManager.getDefaultSharedPreferences(context);

        String ip_publica = preferencias.getString("servidor_ip_publica", "");
        String ip_privada = preferencias.getString("servidor_ip_privada", "");
        // The port is stored as a string with "8121" as default; Integer.parseInt throws
        // NumberFormatException if the stored text is not a number.
        int puerto = Integer.parseInt(preferencias.getString("puerto", "8121"));
        empresa_gestora = preferencias.getString("empresa_gestora", "");
        aplicacion = preferencias.getString("aplicacion", "");
        String ejercicio = preferencias.getString("ejercicio", "");
        String usuario = preferencias.getString("usuario", "");
        String password = preferencias.getString("password", "");
        comprobar_version_inicio = preferencias.getBoolean("comprobar_version_inicio", false);
        url_updates = preferencias.getString("url_updates", "");
        escuchar_sonido = preferencias.getBoolean("escuchar_sonido", false);
        return !((ip_publica.compareTo("") == 0 && ip_privada.compareTo("") == 0) || empresa_gestora.compareTo("") == 0 || aplicacion.compareTo("") == 0 || ejercicio.compareTo("") == 0 || usuario.compareTo("") == 0);
    }

    /**
     * Both paths return with MSG_CONFIG. false opens the preferences directly, used on first
     * start; true goes through AccederConfiguracion's screen first, as the menu does.
     */
    private void AbrirConfiguracion(boolean requiere_acceso) {
        if (!requiere_acceso) {
            Intent intent = new Intent(LoginActivity.this, ConfiguracionPreferenceActivity.class);
            startActivityForResult(intent, MSG_CONFIG);
        } else {
            Intent intent = new Intent(LoginActivity.this, AccesoConfiguracionActivity.class);
            startActivityForResult(intent, MSG_CONFIG);
        }
    }

    /**
     * Kept so the menu instance is reachable after creation; it is not read elsewhere in this
     * class.
     */
    Menu _menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        _menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow is treated as an exit request, the same as the back key.
            case android.R.id.home:
                BackPressed();
                break;
            case R.id.menuItemConfiguracion:
                AbrirConfiguracion(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before finishing; choosing No just dismisses the dialog.
     */
    private void BackPressed()
    {
        new AlertDialog.Builder(this).setMessage("¿Desea salir de la aplicación?").setPositiveButton("Sí", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton("No", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }


    @Override
    public void onBackPressed() {
        BackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tts is still null when onCreate failed before creating it.
        if (tts != null)
            tts.shutdown();
        // Releases the media player created in onCreate.
        mp.release();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Shows the access message, plays the unlock sound, optionally speaks a welcome, then starts
     * MainActivity with MSG_MAIN. The 100 ms sleep blocks the calling thread. The
     * InterruptedException it can throw reaches onActivityResult's catch block.
     */
    private void AccederAplicacion() throws InterruptedException {
        textViewMensaje.setText("Accediendo a la aplicación");
        textViewMensaje.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        textViewMensaje.invalidate();
        GssUtil.playSound(context, mp, R.raw.windows_unlock);
        // The greeting uses the current text of the email field, which still holds the login name
        // at this point.
        String txtBienvenido = "Bienvenido " + editTextUsuario.getText();
        if (escuchar_sonido)
            tts.speak(txtBienvenido, TextToSpeech.QUEUE_FLUSH, null);
        Thread.sleep(100);
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("usuario", usuario);
        startActivityForResult(intent, MSG_MAIN);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Matches against Android's built-in email pattern; an empty string does not match.
     */
    private boolean validarEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Both permission requests use the same request code.
     */
    private int RequestLocationId = 0;
    private int RequestStorageId = 0;
}
