/*
 * Drives the online action task directly, outside any screen, against the test server whose port
 * is stored under puerto in the default shared preferences. One test makes the public address
 * unresolvable and checks that the task falls back to the private address and completes the login
 * action. The other gives a wrong connection password and checks the reported error and that no
 * wait for an action answer was logged.
 */
package globalsystem.crm.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import globalsystem.crm.ConServidor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AsyncTaskGsbAccionesOnlineTest extends ConServidor {

    @Test
    public void siLaPrimeraDireccionFallaSeConectaConLaOtra() {
        Context app = RuntimeEnvironment.getApplication();
        // parseInt throws if the preference is missing, because the default is an empty string.
        int puerto = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(app).getString("puerto", ""));
        AsyncTaskGsbAccionesOnline tarea = new AsyncTaskGsbAccionesOnline();
        tarea.contexto = app;
        // Sin WiFi se prueba antes la IP pública: aquí un nombre que no se puede resolver.
        tarea.EstablecerParametrosConexion("[sin servidor]", "127.0.0.1", puerto, "demo", "crm", "2026", "android", "android");

        // The test reads the connection log, the error and the result straight after this call,
        // with no waiting.
        tarea.EjecutaAccion("_android_crm_new", "a_login", "{\"usuario\":\"ana\",\"password\":\"ana123\"}");

        assertTrue(tarea._lst_estado_conexion.contains("Fallo al conectar con la IP pública. Estableciendo IP privada..."));
        assertEquals("", tarea.getError());
        assertTrue(tarea._resultado, tarea._resultado.startsWith("{\"resultado\":\"ok\""));
    }

    @Test
    public void siElLogonFallaSeMuestraSuErrorYNoSeEnviaLaAccion() {
        Context app = RuntimeEnvironment.getApplication();
        int puerto = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(app).getString("puerto", ""));
        AsyncTaskGsbAccionesOnline tarea = new AsyncTaskGsbAccionesOnline();
        tarea.contexto = app;
        // Both addresses are reachable; only the last argument differs from the passing test.
        tarea.EstablecerParametrosConexion("127.0.0.1", "127.0.0.1", puerto, "demo", "crm", "2026", "android", "otra");

        tarea.EjecutaAccion("_android_crm_new", "a_login", "{\"usuario\":\"ana\",\"password\":\"ana123\"}");

        assertEquals("No se ha podido realizar el login. Usuario o password de conexion incorrectos.", tarea.getError());
        // The absence of the waiting message shows the action was never sent after the failed
        // logon.
        assertFalse(tarea._lst_estado_conexion.contains("Esperando respuesta del servidor..."));
    }
}
