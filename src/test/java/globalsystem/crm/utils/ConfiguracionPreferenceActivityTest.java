/*
 * Walks through the settings flow. With no stored user, the login screen opens the settings
 * screen. The menu asks for an access password. The settings screen shows connection summaries,
 * runs a connection test with the server up and then down, and picks a logo from the gallery. The
 * logo appears on the login screen after the settings close. Helper pulsar clicks preferences by
 * key, and mensaje reads the latest dialog's text.
 */
package globalsystem.crm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import globalsystem.crm.ConServidor;
import globalsystem.crm.R;
import host.AppHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfiguracionPreferenceActivityTest extends ConServidor {

    /** Pulsa la preferencia de clave dada en la lista de la pantalla de ajustes. */
    private static void pulsar(PreferenceActivity ajustes, String clave) {
        ListView lista = ajustes.getListView();
        ListAdapter filas = lista.getAdapter();
        for (int i = 0; i < filas.getCount(); i++)
            if (clave.equals(((android.preference.Preference) filas.getItem(i)).getKey()))
                lista.performItemClick(filas.getView(i, null, lista), i, i);
    }

    private static String mensaje() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Opens the settings menu, types the password and presses Acceder. The access screen finishes
     * whether or not the password is right.
     */
    private static Activity acceder(Activity login, String clave) throws Exception {
        shadowOf(login).clickMenuItem(R.id.menuItemConfiguracion);
        Activity acceso = AppHost.siguiente(login);
        ((TextView) acceso.findViewById(R.id.editTextPasswordConfig)).setText(clave);
        acceso.findViewById(R.id.buttonAcceder).performClick();
        assertTrue(acceso.isFinishing());
        return acceso;
    }

    @Test
    public void losAjustesSeAbrenCompruebanLaConexionYGuardanElLogo() throws Exception {
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String usuario = preferencias.getString("usuario", "");
        // With no stored user, the login screen opens the settings straight away. The user is
        // restored right after this check.
        preferencias.edit().remove("usuario").commit();
        Activity login = abrirLogin();
        assertTrue(AppHost.siguiente(login) instanceof ConfiguracionPreferenceActivity);
        preferencias.edit().putString("usuario", usuario).commit();

        // A wrong password shows a toast and starts no activity.
        acceder(login, "otra");
        assertEquals("Acceso denegado", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login.getApplication()).getNextStartedActivity());
        Activity acceso = acceder(login, "global");
        PreferenceActivity ajustes = (PreferenceActivity) AppHost.siguiente(acceso);
        assertEquals("CRM", ajustes.getActionBar().getTitle().toString());
        assertEquals("127.0.0.1", ajustes.findPreference("servidor_ip_publica").getSummary());
        assertEquals(preferencias.getString("puerto", ""), ajustes.findPreference("puerto").getSummary());
        // User and password are shown masked as "******".
        assertEquals("******", ajustes.findPreference("usuario").getSummary());
        assertEquals("******", ajustes.findPreference("password").getSummary());

        pulsar(ajustes, "test_connection");
        // AppHost.conectar waits for the connection test to answer before the message is read.
        AppHost.conectar(ajustes);
        assertEquals("Conexión realizada correctamente.\nok", mensaje());
        // With the server stopped, the test goes through another screen. Its Aceptar button
        // returns to the settings screen, which then shows the error.
        servidor.stop();
        pulsar(ajustes, "test_connection");
        Activity conexion = AppHost.siguiente(ajustes);
        AppHost.esperar(conexion);
        conexion.findViewById(R.id.buttonAceptar).performClick();
        AppHost.devolver(conexion);
        assertEquals("Ha ocurrido un error al conectar", mensaje());

        // La galería del dispositivo: una imagen con su fichero.
        ContentValues imagen = new ContentValues();
        imagen.put(MediaStore.MediaColumns.DISPLAY_NAME, "logo.png");
        // The insert provides a content Uri. Its DATA column gives the file path, where an 8×8 PNG
        // is written.
        Uri uri = ajustes.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imagen);
        Cursor c = ajustes.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        c.moveToFirst();
        File fichero = new File(c.getString(0));
        fichero.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(fichero)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // la galería cerrada sin elegir no cambia nada ni da error
        pulsar(ajustes, "select_image");
        AlertDialog seleccion = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the choice dialog opens the gallery for a result.
        seleccion.getListView().performItemClick(null, 0, 0);
        Intent galeria = shadowOf(ajustes).getNextStartedActivityForResult().intent;
        shadowOf(ajustes).receiveResult(galeria, Activity.RESULT_CANCELED, null);
        // After a cancelled pick, the choice dialog is still the latest dialog, so no error dialog
        // was shown.
        assertEquals(seleccion, ShadowDialog.getLatestDialog());
        pulsar(ajustes, "select_image");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        galeria = shadowOf(ajustes).getNextStartedActivityForResult().intent;
        shadowOf(ajustes).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(uri));
        // An accepted pick stores the image's file path under "url_logo".
        assertEquals(fichero.getPath(), preferencias.getString("url_logo", ""));

        ImageView logo = login.findViewById(R.id.imageViewLogo);
        // The login screen shows no logo until the settings screen returns.
        assertNull(logo.getDrawable());
        ajustes.onBackPressed();
        // El dispositivo da el resultado de los ajustes a quien pidió el acceso, si este se lo pasa.
        if ((ajustes.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0)
            shadowOf(login).receiveResult(acceso.getIntent(), shadowOf(ajustes).getResultCode(), null);
        assertNotNull(logo.getDrawable());
    }
}
