package globalsystem.crm.common;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import globalsystem.crm.ConServidor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class gsbSocketTest extends ConServidor {

    private gsbSocket conectar() throws Exception {
        gsbSocket gsb = new gsbSocket();
        gsb.setOnReceivedDataListener((leidos, acumulados, total) -> { });
        assertEquals(0, gsb.Connect("127.0.0.1", Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("puerto", ""))));
        return gsb;
    }

    @Test
    public void logonYAccionConSusRespuestasDeError() throws Exception {
        gsbSocket gsb = conectar();
        assertEquals(-1, gsb.Logon("demo", "android", "mal", "crm", "2026", "", ""));
        assertEquals("No se ha podido realizar el login. Usuario o password de conexion incorrectos.", gsb.GetLastErrorUserStr());
        // Sin logon el servidor responde con la forma de error: texto vacío, separador y mensaje.
        assertEquals("", gsb.rgsb("a_login", "_android_crm_new", "{}"));
        assertEquals("No se ha realizado el login (p_logon) en esta conexion.", gsb.GetLastErrorStr());
        gsb.Disconnect();

        gsb = conectar();
        assertEquals(0, gsb.Logon("demo", "android", "android", "crm", "2026", "", ""));
        JSONObject respuesta = new JSONObject(gsb.rgsb("a_login", "_android_crm_new", "{\"usuario\":\"ana\",\"password\":\"ana123\"}"));
        assertEquals("Ana García López", respuesta.getJSONArray("datos").getString(5));
        gsb.Disconnect();
    }

    @Test
    public void trasUnFalloAlConectarElReintentoConecta() throws Exception {
        gsbSocket gsb = new gsbSocket();
        assertEquals(-1, gsb.Connect("[sin servidor]", 1));
        assertEquals("Ha ocurrido un error al intentar conectar. No se puede resolver la dirección IP [sin servidor]", gsb.GetLastErrorUserStr());
        assertEquals(0, gsb.Connect("127.0.0.1", Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("puerto", ""))));
        gsb.Disconnect();
    }
}
