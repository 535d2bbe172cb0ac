/*
 * Tests drive the gsbSocket client through Connect, Logon, rgsb and Disconnect, in that order,
 * against two kinds of server. One is the local server whose port is stored in the default
 * preference "puerto". The other is a one-connection server built by responder, which replays
 * fixed replies. Connect returns 0 on success and -1 on failure. Logon and rgsb report problems
 * through GetLastErrorStr and GetLastErrorUserStr. After Disconnect, the same object must call
 * Connect again before Logon can succeed.
 */
package globalsystem.crm.common;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import globalsystem.crm.ConServidor;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class gsbSocketTest extends ConServidor {

    /**
     * An empty or missing "puerto" value makes parseInt throw NumberFormatException, so the test
     * fails before any connection is tried.
     */
    private static int puerto() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("puerto", ""));
    }

    private gsbSocket conectar() throws Exception {
        return conectar(puerto());
    }

    /**
     * Asserts that Connect returns 0, so a failed connection stops the test here instead of at a
     * later Logon.
     */
    private static gsbSocket conectar(int puerto) throws Exception {
        gsbSocket gsb = new gsbSocket();
        // The listener does nothing; its three progress arguments are ignored.
        gsb.setOnReceivedDataListener((leidos, acumulados, total) -> { });
        assertEquals(0, gsb.Connect("127.0.0.1", puerto));
        return gsb;
    }

    /** A server for one connection: it greets, then answers each request with the next reply, its length in UTF-8 bytes. */
    private static int responder(String... respuestas) throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        // The backlog of 1 matches the single accept below.
        ServerSocket servidor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Try-with-resources closes the connection and the listening socket once every reply
            // is sent, so the client then sees the end of the stream.
            try (ServerSocket s = servidor; Socket c = s.accept()) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                // The greeting goes out before any request is read, so the client receives it
                // right after Connect.
                c.getOutputStream().write("hola\r\n".getBytes(StandardCharsets.UTF_8));
                for (String r : respuestas) {
                    // Each request starts with 6 hex characters giving its body length; for
                    // example "00000a" means 10 bytes follow.
                    byte[] cabecera = new byte[6];
                    in.readFully(cabecera);
                    // The body is read in full and discarded, only to stay in step with the
                    // client.
                    in.readFully(new byte[Integer.parseInt(new String(cabecera, StandardCharsets.UTF_8), 16)]);
                    // Replies use the same framing, and the length counts UTF-8 bytes rather than
                    // characters. "Ok" goes out as "000002Ok", and a single "ñ" goes out with
                    // header "000002".
                    c.getOutputStream().write((String.format("%06x", r.getBytes(StandardCharsets.UTF_8).length) + r).getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the client closed the connection
            }
        }).start();
        // The port is returned while the thread is still waiting in accept. The socket was already
        // bound in its constructor, so the client can connect at once.
        return servidor.getLocalPort();
    }

    @Test
    public void logonYAccionConSusRespuestasDeError() throws Exception {
        gsbSocket gsb = conectar();
        // A wrong connection password "mal" gives -1, and the reason is available as a user
        // message.
        assertEquals(-1, gsb.Logon("demo", "android", "mal", "crm", "2026", "", ""));
        assertEquals("No se ha podido realizar el login. Usuario o password de conexion incorrectos.", gsb.GetLastErrorUserStr());
        // Sin logon el servidor responde con la forma de error: texto vacío, separador y mensaje.
        assertEquals("", gsb.rgsb("a_login", "_android_crm_new", "{}"));
        // GetLastErrorStr gives the server's raw message, while GetLastErrorUserStr gives the
        // prefixed text checked elsewhere.
        assertEquals("No se ha realizado el login (p_logon) en esta conexion.", gsb.GetLastErrorStr());
        gsb.Disconnect();

        // A fresh connection, so the failed logon above does not carry over.
        gsb = conectar();
        assertEquals(0, gsb.Logon("demo", "android", "android", "crm", "2026", "", ""));
        JSONObject respuesta = new JSONObject(gsb.rgsb("a_login", "_android_crm_new", "{\"usuario\":\"ana\",\"password\":\"ana123\"}"));
        // Index 5 of the "datos" array holds the user's full name.
        assertEquals("Ana García López", respuesta.getJSONArray("datos").getString(5));
        gsb.Disconnect();
    }

    @Test
    public void trasUnFalloAlConectarElReintentoConecta() throws Exception {
        gsbSocket gsb = new gsbSocket();
        // The host cannot be resolved, so Connect fails before the port (1) matters.
        assertEquals(-1, gsb.Connect("[sin servidor]", 1));
        assertEquals("Ha ocurrido un error al intentar conectar. No se puede resolver la dirección IP [sin servidor]", gsb.GetLastErrorUserStr());
        // The same object can connect again after a failed Connect.
        assertEquals(0, gsb.Connect("127.0.0.1", Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("puerto", ""))));
        gsb.Disconnect();
    }

    @Test
    public void trasDesconectarNoHayLogonHastaVolverAConectar() throws Exception {
        gsbSocket gsb = conectar();
        gsb.Disconnect();
        // After Disconnect, Logon returns -1 with a no-connection message instead of throwing.
        assertEquals(-1, gsb.Logon("demo", "android", "android", "crm", "2026", "", ""));
        assertEquals("Ha ocurrido un error al realizar el login. No hay conexión con el servidor.", gsb.GetLastErrorUserStr());
        assertEquals(0, gsb.Connect("127.0.0.1", puerto()));
        assertEquals(0, gsb.Logon("demo", "android", "android", "crm", "2026", "", ""));
        gsb.Disconnect();
    }

    @Test
    public void conectarDeNuevoTrasElLogonAbreOtraConexion() throws Exception {
        gsbSocket gsb = conectar();
        assertEquals(0, gsb.Logon("demo", "android", "android", "crm", "2026", "", ""));
        // Calling Connect on an already logged-on object still returns 0, and it needs a new
        // Logon.
        assertEquals(0, gsb.Connect("127.0.0.1", puerto()));
        assertEquals(0, gsb.Logon("demo", "android", "android", "crm", "2026", "", ""));
        gsb.Disconnect();
    }

    @Test
    public void unaRespuestaVaciaEsUnError() throws Exception {
        // The first reply is empty, so the logon itself is rejected.
        gsbSocket gsb = conectar(responder(""));
        assertEquals(-1, gsb.Logon("demo", "android", "android", "crm", "2026", "", ""));
        assertEquals("No se ha podido realizar el login. El servidor ha enviado una respuesta vacía.", gsb.GetLastErrorUserStr());
        gsb.Disconnect();

        // "Ok" is accepted as the logon reply. The second, empty reply makes rgsb return "" with
        // the server-action message.
        gsb = conectar(responder("Ok", ""));
        assertEquals(0, gsb.Logon("demo", "android", "android", "crm", "2026", "", ""));
        assertEquals("", gsb.rgsb("a_login", "_android_crm_new", "{}"));
        assertEquals("Ha ocurrido un error al realizar la acción servidor. El servidor ha enviado una respuesta vacía.", gsb.GetLastErrorUserStr());
        gsb.Disconnect();
    }

    @Test
    public void unaRespuestaConLetrasDeVariosBytesLlegaEntera() throws Exception {
        // Más larga que un bloque de lectura, que corta una ñ por la mitad.
        String datos = "a" + "ñ".repeat(5000);
        // One "a" plus 5000 "ñ" is 10001 UTF-8 bytes, framed as "002711". The odd leading byte
        // puts each ñ across byte boundaries.
        gsbSocket gsb = conectar(responder("Ok", datos));
        assertEquals(0, gsb.Logon("demo", "android", "android", "crm", "2026", "", ""));
        assertEquals(datos, gsb.rgsb("a_login", "_android_crm_new", "{}"));
        gsb.Disconnect();
    }
}
