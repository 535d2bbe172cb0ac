/*
 * Lets the user edit the app's connection and login settings, which are stored in the default
 * SharedPreferences and laid out in R.xml.preferences. onCreate styles the action bar.
 * onPostCreate then inflates the screen, binds each listed preference's summary to its stored
 * value through one shared static listener, hides the developer options unless modo_desarrollador
 * is set, and wires the image and test-connection entries. TestConnection and selectImage start
 * other activities under distinct request codes, and onActivityResult routes each reply by that
 * code. Back and the home arrow both end in BackPressed.
 */
package globalsystem.crm.utils;

import android.app.ActionBar;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import globalsystem.crm.R;
import globalsystem.crm.common.GssUtil;

import org.json.JSONObject;

public class ConfiguracionPreferenceActivity extends PreferenceActivity {

    /**
     * Request code for the ConnectionActivity that TestConnection starts. onActivityResult
     * compares requestCode against it, so it must stay different from SELECT_FILE.
     */
    protected int MSG_A_COMPROBAR_CONEXION = 200;
    /**
     * Request code for the image chooser that selectImage opens. onActivityResult checks it
     * together with RESULT_OK.
     */
    final int SELECT_FILE = 400;
    MediaPlayer mp;

    /**
     * Runs after onCreate, so the action bar is already styled. The whole body sits in one try: if
     * any step throws, a toast shows the exception and the later steps, such as setting the click
     * listeners, never run.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        try {
            super.onPostCreate(savedInstanceState);

            // Must come first because it inflates R.xml.preferences. getPreferenceScreen and every
            // findPreference below only return items once that inflation has happened.
            setupSummaryUpdatablePreferencesScreen();

            final PreferenceScreen preferenceScreen = this.getPreferenceScreen();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            // The flag defaults to false when the key was never saved, so a fresh install hides
            // the developer options.
            boolean modo_desarrollador = sharedPreferences.getBoolean("modo_desarrollador", false);

            if (!modo_desarrollador) {
                Preference target = findPreference("opciones_desarrollador");
                // Removing the group from the screen only hides it; the values it holds stay in
                // SharedPreferences.
                preferenceScreen.removePreference(target);

                Preference p = preferenceScreen.findPreference("url_logo");
                // Outside developer mode url_logo cannot be typed directly. The select-image entry
                // can still set it through the gallery path in onActivityResult.
                p.setEnabled(false);


            }

            // The keys of these two entries come from string resources, so they must match the
            // keys used in R.xml.preferences.
            Preference preferenceSelectImage = findPreference(getString(R.string.select_image));
            preferenceSelectImage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning true marks the click as handled, so no default click behaviour
                    // runs for this entry.
                    selectImage();return true;
                }
            });

            Preference preferenceTestConnection = findPreference(getString(R.string.test_connection));
            preferenceTestConnection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Uses the same flow as the menu's test-connection action; the reply arrives
                    // in onActivityResult under MSG_A_COMPROBAR_CONEXION.
                    TestConnection();return true;
                }
            });

        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "onPostCreate => " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the screen and fills each listed key's summary from its stored value. Any
     * exception, such as a listed key missing from the XML, is shown as a toast and stops the
     * remaining bindings.
     */
    private void setupSummaryUpdatablePreferencesScreen() {
        try{
            addPreferencesFromResource(R.xml.preferences);

            bindPreferenceSummaryToValue(findPreference("servidor_ip_publica"));
            bindPreferenceSummaryToValue(findPreference("servidor_ip_privada"));
            bindPreferenceSummaryToValue(findPreference("puerto"));
            bindPreferenceSummaryToValue(findPreference("empresa_gestora"));
            bindPreferenceSummaryToValue(findPreference("aplicacion"));
            bindPreferenceSummaryToValue(findPreference("ejercicio"));
            bindPreferenceSummaryToValue(findPreference("comprobar_version_inicio"));
            bindPreferenceSummaryToValue(findPreference("url_updates"));

            // url_logo is bound as well, so its summary shows the stored path even while the entry
            // is disabled outside developer mode.
            bindPreferenceSummaryToValue(findPreference("url_logo"));
            bindPreferenceSummaryToValue(findPreference("usuario"));
            bindPreferenceSummaryToValue(findPreference("password"));
        }catch (Exception e){
            Toast.makeText(this.getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
        }

    }

    /**
     * One static listener is shared by all eleven bound preferences. bindPreferenceSummaryToValue
     * also calls it directly once per preference to fill the initial summary. Returning true lets
     * the preference store the new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // The value arrives as a String for text entries and as a Boolean for
            // comprobar_version_inicio; toString turns the Boolean into "true" or "false".
            String stringValue = newValue.toString();
            if (preference instanceof ListPreference){
// For list preferences, look up the correct display value in
// the preference's 'entries' list (since they have separate labels/values).
                ListPreference listPreference = (ListPreference) preference;
                // Example: with entries {"Sí","No"}, values {"1","0"} and a value of "0", the
                // index is 1 and the summary is "No". A value not in the list gives -1 and a null
                // summary.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
            }else if(preference.getKey().toString().compareTo("password")==0 || preference.getKey().toString().compareTo("usuario")==0){
                // usuario and password never show their value or its length: any value, an empty
                // one included, becomes six asterisks.
                preference.setSummary("******");
            }else {
// For all other preferences, set the summary to the value's simple string representation.
                preference.setSummary(stringValue);
            }

            return true;
        }
    };

    /**
     * Attaches the shared listener, then calls it once with the stored value so the summary is
     * correct before any edit. Later edits reach the listener through the preference's own change
     * callback.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {

        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());

        // This key is read with getBoolean (default false) rather than getString because it is
        // stored as a boolean; calling getString on a boolean entry throws ClassCastException.
        if(preference.getKey().compareTo("comprobar_version_inicio")==0){
            boolean preferenceValue = sharedPreferences.getBoolean(preference.getKey(), false);
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, preferenceValue);
        }else{

            // A key that was never saved gives "", so its summary starts empty, or masked for
            // usuario and password.
            String preferenceString = sharedPreferences.getString(preference.getKey(), "");
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, preferenceString);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // getActionBar can return null, for example under a theme without an action bar; in
            // that case the styling is skipped.
            ActionBar actionBar = getActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF336633")));

                // The title is wrapped in a font tag and parsed with Html.fromHtml so that it
                // renders in white on the coloured bar.
                String cabecera = "<font color='" + "#FFFFFF" + "'>" +
                        getTitle() + "</font>";
                Spanned cabecera_span = Html.fromHtml(cabecera);
                actionBar.setTitle(cabecera_span);
            }

            mp = new MediaPlayer();

        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "onCreate => " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mp.release();
    }

    @Override
    public void onBackPressed() {
        BackPressed();
    }

    private void BackPressed() {
        // The settings are saved as they are edited: the caller reloads them (LoginActivity's MSG_CONFIG).
        setResult(RESULT_OK);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_configuracion, menu);
        return true;
    }

    // Acciones del menu (clic)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                BackPressed();
                // After the break, control falls through to super.onOptionsItemSelected and its
                // return value is used, even though the activity is already finishing.
                break;
            case R.id.action_menu_principal:
                GssUtil.HomePressed(this);
				// This case and the test-connection case return true, which marks the item as
				// handled.
				return true;
            case R.id.action_test_connection:

                TestConnection();
                return true;


        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks ConnectionActivity to run the action a_comprobar_conexion for ventana
     * _android_funciones, with {"mac": <device MAC>} as the arg JSON. No serializar extra is sent,
     * so ConnectionActivity's default of false puts the answer in the "result" extra that
     * onActivityResult reads. If building the request fails, an error sound plays and a toast
     * appears, and nothing is started.
     */
    private void TestConnection() {

        try {

            JSONObject objeto = new JSONObject();
            objeto.put("mac", GssUtil.ObtenerDispositivoMAC(this.getApplicationContext()));
            String arg = objeto.toString();

            Intent i = new Intent(this, ConnectionActivity.class);
            i.putExtra("ventana", "_android_funciones");
            i.putExtra("accion", "a_comprobar_conexion");
            i.putExtra("arg", arg);
            startActivityForResult(i, MSG_A_COMPROBAR_CONEXION);

        } catch (Exception e) {
            GssUtil.playSound(this.getApplicationContext(), mp, R.raw.chord);
            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Routes replies by request code. For the connection check, a RESULT_OK reply must carry a
     * "result" JSON with a "resultado" key; if that key is missing, JSONObject.get throws and the
     * catch at the bottom handles it.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        try {
			/* resultCode => 
		    -1: resultado ok
		    1..n: error
			 */

            if (requestCode == MSG_A_COMPROBAR_CONEXION) {

                // ConnectionActivity returns RESULT_FIRST_USER when the user dismisses an error.
                if (resultCode == RESULT_OK) {

                    Bundle b = data.getExtras();
                    String resultado = b.getString("result", "");
                    JSONObject json_object = new JSONObject(resultado);
                    String resultado_comprobacion = "";

                    // Example: {"resultado":"ok"} shows the success dialog, while
                    // {"resultado":"error"} shows the error dialog.
                    if (json_object.get("resultado").toString().equals("ok")) {
                        // At this point the value can only be "ok", so the success message always
                        // ends with that word.
                        resultado_comprobacion = json_object.get("resultado").toString();

                        GssUtil.playSound(getApplicationContext(), mp, R.raw.windows_unlock);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setMessage("Conexión realizada correctamente.\n" + resultado_comprobacion)
                                .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();

                    } else {

                        GssUtil.playSound(getApplicationContext(), mp, R.raw.chord);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setMessage("Ha ocurrido un error al conectar")
                                .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }

                } else {
                    // Every non-OK reply lands here, including a user backing out of
                    // ConnectionActivity, which gives RESULT_CANCELED.
                    GssUtil.playSound(getApplicationContext(), mp, R.raw.chord);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setMessage("Ha ocurrido un error al conectar")
                            .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            } else if (requestCode == SELECT_FILE && resultCode == RESULT_OK) {

                // Resolves the picked content Uri to a file path through the DATA column. A picker
                // closed without an image returns no data and changes nothing.
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};
                CursorLoader cursorLoader = new CursorLoader(this, selectedImageUri, projection, null, null,
                        null);
                // Calling loadInBackground directly runs the query on the calling thread, here the
                // main thread, and returns the cursor without a loader manager.
                Cursor cursor = cursorLoader.loadInBackground();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                // Moves to the single row expected for the one picked item; getString then reads
                // that row's DATA path.
                cursor.moveToFirst();

                String selectedImagePath = cursor.getString(column_index);
                cursor.close();

                // DATA is null when the provider gives no file path for the item. In that case
                // only a message is shown and url_logo keeps its old value.
                if(selectedImagePath==null){
                    GssUtil.Mensaje(this.getApplicationContext(),"No se puede acceder a almacenamiento de otras aplicaciones, sólo de cámara.");
                }else{

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // This is written straight to SharedPreferences, so it does not go through the
                    // summary listener bound to url_logo; the preference's text and summary are set
                    // after it.
                    editor.putString("url_logo", selectedImagePath);
                    // commit writes synchronously, so the path is stored before the preference UI
                    // is updated.
                    editor.commit();
                    ((EditTextPreference) findPreference("url_logo")).setText(selectedImagePath);
                    findPreference("url_logo").setSummary(selectedImagePath);
                }


            }
        } catch (Exception e) {
            // A failure in any branch plays the error sound and shows the exception text; pressing
            // Aceptar then finishes this settings screen.
            GssUtil.playSound(getApplicationContext(), mp, R.raw.chord);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(e.toString())
                    .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    private void selectImage() {
        try {
            final CharSequence[] items = {"Acceder a la galería", "Cancelar"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Seleccionar logotipo");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    try {
                        if (items[item].equals("Acceder a la galería")) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Seleccione una imagen"), SELECT_FILE);

                        } else if(items[item].equals("Cancelar")){
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        // A failure while launching the chooser is shown in a dialog prefixed with
                        // the method name, and the settings stay unchanged.
                        new AlertDialog.Builder(ConfiguracionPreferenceActivity.this)
                                .setMessage("selectImage.onClick() => " + e.toString())
                                .setPositiveButton("OK", null)
                                .show();

                    }
                }
            });

            builder.show();
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setMessage("selectImage => " + e.toString())
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

}
