package globalsystem.crm.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import globalsystem.crm.ConServidor;
import globalsystem.crm.R;
import gsbase.GsbaseServer;
import host.AppHost;
import updates.ActualizacionesServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

public class ComprobarActualizacionesActivityTest extends ConServidor {

    /**
     * JUnit creates a new instance for each test, so each test gets its own update server.
     */
    private final ActualizacionesServer actualizaciones = new ActualizacionesServer();

    /** The update stand-ins on free ports; gsBase, restarted, gives the FTP stand-in's address with ftp_password. */
    private void arrancar(String ftp_password) throws Exception {
        // Port 0 for both services lets the system choose free ports.
        ajustes.setProperty("updates_puerto", "0");
        ajustes.setProperty("ftp_puerto", "0");
        actualizaciones.start(ajustes);
        // The password is set after the update services start and before gsBase is rebuilt from
        // the same settings.
        ajustes.setProperty("ftp_password", ftp_password);
        // The running gsBase is stopped first. Its replacement reads ajustes, including the new
        // FTP settings, and AppHost is pointed at its address.
        servidor.stop();
        servidor = new GsbaseServer(ajustes);
        AppHost.configurar(ajustes, servidor.start("127.0.0.1", 0));
    }

    @After
    public void pararActualizaciones() {
        actualizaciones.stop();
    }

    /** The login screen's update icon, for this empresa gestora; returns the screen once the check has answered. */
    private static Activity comprobar(String empresa_gestora) throws Exception {
        // commit writes synchronously, so the login screen sees this empresa_gestora when it
        // opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("empresa_gestora", empresa_gestora).commit();
        Activity login = abrirLogin();
        login.findViewById(R.id.imageButtonComprobarActualizaciones).performClick();
        // Returns the activity started by the click, which is the update screen.
        Activity activity = AppHost.siguiente(login);
        esperarProgreso();
        return activity;
    }

    /** Runs the main looper while a progress dialog is shown (a server call under way), 60 s at most. */
    private static void esperarProgreso() {
        // The 60-second deadline ends the loop if a server call never answers.
        long fin = System.currentTimeMillis() + 60000;
        // The loop ends as soon as the latest dialog is not a ProgressDialog or is no longer
        // showing.
        while (ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && System.currentTimeMillis() < fin) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(50);
            AppHost.idle();
        }
    }

    private static String mensaje() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void descargaLaNuevaVersionYOfreceInstalarla() throws Exception {
        arrancar("android");
        Activity activity = comprobar("demo");
        // With empresa "demo" the server offers 1.1.2 while the app reports 1.0.1.
        assertEquals("Hay una nueva versión de la aplicación disponible.\nVersión actual: 1.0.1\nVersión disponible: 1.1.2",
                ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());

        activity.findViewById(R.id.buttonActualizar).performClick();
        esperarProgreso();
        File apk = new File(Environment.getExternalStorageDirectory(), "globalsystem.crm.apk");
        // The saved APK must match, byte for byte, the file served from the update server's home
        // folder.
        assertArrayEquals(Files.readAllBytes(new File(actualizaciones.home, apk.getName()).toPath()), Files.readAllBytes(apk.toPath()));
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        // The last dialog shown is the install question, so the one before it is the download
        // progress, which must reach 100.
        assertEquals(100, ((ProgressDialog) dialogos.get(dialogos.size() - 2)).getProgress());
        assertEquals("La aplicación ha sido descargada.\n¿Desea instalarla ahora?", mensaje());

        // Accepting the dialog starts a view Intent for the downloaded APK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(apk.getPath(), intent.getData().getPath());
    }

    @Test
    public void sinDatosOConLaMismaVersionNoOfreceActualizar() throws Exception {
        arrancar("android");
        Activity activity = comprobar("otra");
        // The message itself is passed as the failure text, so a mismatch shows what the server
        // answered.
        assertTrue(mensaje(), mensaje().contains("no tiene datos definidos para esta empresa gestora, aplicación y producto (otra, crm, globalsystem.crm)"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonActualizar).getVisibility());

        // Empresa "aldia" reports the same version, so no update is offered.
        activity = comprobar("aldia");
        assertEquals("La aplicación está actualizada.\nVersión actual: 1.0.1",
                ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonActualizar).getVisibility());
    }

    @Test
    public void conOtraClaveFtpNoDescarga() throws Exception {
        // gsBase passes "otra" as the FTP password, and the FTP login is refused.
        arrancar("otra");
        Activity activity = comprobar("demo");
        activity.findViewById(R.id.buttonActualizar).performClick();
        esperarProgreso();
        assertEquals("Ha ocurrido un error:\nUsuario o contraseña no válidos.", mensaje());
    }

    @Test
    public void siElServidorNoEntregaElFicheroNoOfreceInstalarlo() throws Exception {
        arrancar("android");
        File apk = new File(actualizaciones.home, "globalsystem.crm.apk");
        // The APK file is replaced by a folder of the same name.
        apk.delete();
        apk.mkdir(); // el servidor ftp no entrega una carpeta
        Activity activity = comprobar("demo");
        activity.findViewById(R.id.buttonActualizar).performClick();
        esperarProgreso();
        assertEquals("Ha ocurrido un error:\nNo se ha podido descargar el fichero globalsystem.crm.apk del servidor FTP.", mensaje());
    }

    @Test
    public void siSeCierraLaPantallaDuranteLaConsultaNoLeMuestraNada() throws Exception {
        arrancar("android");
        // The screen is opened directly, without the login screen.
        ActivityController<ComprobarActualizacionesActivity> pantalla = Robolectric.buildActivity(ComprobarActualizacionesActivity.class).setup();
        esperarProgreso();
        pantalla.get().findViewById(R.id.buttonActualizar).performClick();
        int mostrados = ShadowDialog.getShownDialogs().size();
        // The screen is destroyed while the gsBase query started by the click is still running.
        pantalla.pause().stop().destroy();
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(pantalla.get(), "at_gsb")).get(); // la consulta a gsBase termina
        AppHost.idle();
        // No dialog was shown after the screen closed.
        assertEquals(mostrados, ShadowDialog.getShownDialogs().size());
    }
}
