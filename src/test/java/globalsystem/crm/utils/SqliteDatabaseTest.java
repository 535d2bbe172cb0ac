/*
 * Tests sqliteDatabase on the application context. It covers pending actions and files with their
 * GPS coordinates and the JSON built to send them. It also covers reading, writing, finding and
 * deleting records, generating free ids, listing records waiting to sync, and the FTP parameters
 * with the last-sync time. The @Before method clears the static sInstance. Every test creates a
 * new database object and application, and a shared instance would still point at the previous
 * test's.
 */
package globalsystem.crm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import globalsystem.crm.common.GssUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** El almacén local, llamado como lo llaman sus pantallas: con el contexto de la aplicación. */
@RunWith(RobolectricTestRunner.class)
public class SqliteDatabaseTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A new object for each test, built on this test's application.
     */
    private final sqliteDatabase db = new sqliteDatabase(ctx);

    // Cada test tiene su aplicación y su base de datos: la instancia compartida no pasa de un test a otro
    @Before
    public void olvidarInstancia() throws Exception {
        // sInstance is static and private, so reflection clears it; the null target is allowed
        // because the field is static.
        Field instancia = sqliteDatabase.class.getDeclaredField("sInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    @Test
    public void guardaLasAccionesYFicherosPendientesYLosDaParaEnviar() throws Exception {
        // Sin coordenadas dadas se toma la posición del GPS
        Location pos = new Location(LocationManager.GPS_PROVIDER);
        // The simulated fix is what a pending action with no coordinates should record.
        pos.setLatitude(40.4168);
        pos.setLongitude(-3.7038);
        pos.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(pos);

        // Null coordinates make the action take the GPS position. The second action keeps the
        // "41.0,-4.0" it is given.
        db.insertarAccionPte(ctx, "a_grabar_tareas", "{\"cdta\":\"T1\"}", "ana", null);
        db.insertarAccionPte(ctx, "a_grabar_pedidos_cl", "{}", "ana", "41.0,-4.0");
        db.insertarFicheroPte(ctx, "/sdcard/firma.png", "ana", "41.0,-4.0");
        assertEquals(2, db.obtenerNumAccionesPtes(ctx));
        assertEquals(1, db.obtenerNumFicherosPtes(ctx));

        JSONObject envio = db.ObtenerDatosEnviarJSON();
        // Codes are the ids padded to 10 digits, starting at 1, in the order the actions were
        // inserted.
        assertEquals("[\"0000000001\",\"0000000002\"]", envio.getJSONArray("codigos").toString());
        JSONArray datos = envio.getJSONArray("datos");
        JSONObject primera = datos.getJSONObject(0);
        assertEquals("a_grabar_tareas", primera.getString("ACCION"));
        assertEquals("{\"cdta\":\"T1\"}", primera.getString("ARG"));
        assertEquals(GssUtil.obtenerFechaHoy(), primera.getString("FECHA"));
        // HORA has 8 characters, as in hh:mm:ss.
        assertEquals(8, primera.getString("HORA").length());
        assertEquals("1.0", primera.getString("VERSION_APP"));
        assertTrue(primera.getString("COORD_GPS").contains("40.4168"));
        assertEquals("41.0,-4.0", datos.getJSONObject(1).getString("COORD_GPS"));
        // El fichero apunta a la acción que se grabe después
        assertEquals("0000000003", db.ObtenerValorCampo("ficheros_ptes", "0000000001", "ACCION_PTE_ID"));
    }

    @Test
    public void grabaLeeBuscaYBorraRegistros() {
        assertEquals(1, db.grabarRegistro("usuarios", new String[]{"ana", "Ana", "ana123", "P"}));
        // Saving the same key twice returns 1 each time and keeps the second value. The entity
        // &ntilde; reads back as ñ.
        assertEquals(1, db.grabarRegistro("usuarios", new String[]{"ana", "Ana Mu&ntilde;oz", "ana123", "P"}));
        assertEquals("Ana Muñoz", db.lee("usuarios", "ana").get("NOMBRE"));
        // A missing key gives an empty map, not null.
        assertTrue(db.lee("usuarios", "luis").isEmpty());

        // An empty record whose keys are the fincas columns.
        HashMap<String, String> finca = db.rg_vacio("fincas");
        finca.put("FI_DENO", "El Olivar");
        // u_libre gives the next free id with prefix "F", 4 characters in all, such as F001. With
        // true, p_actu inserts; the first insert returns 1 and the second returns 2.
        assertEquals(1, db.p_actu("fincas", db.u_libre("fincas", 4, "F"), finca, true));
        finca.put("FI_DENO", "La Vega");
        assertEquals(2, db.p_actu("fincas", db.u_libre("fincas", 4, "F"), finca, true));
        assertEquals("F003", db.u_libre("fincas", 4, "F"));
        // With no prefix, the number fills all 10 characters; no actions exist yet in this test.
        assertEquals("0000000001", db.u_libre("acciones_ptes", 10));
        finca.put("FI_DENO", "La Vega Alta");
        // Without the flag, p_actu updates the existing F002 and returns 1.
        assertEquals(1, db.p_actu("fincas", "F002", finca));

        ArrayList<String[]> filtros = new ArrayList<String[]>();
        // A filter is a column, an operator and a value. "La%" matches "La Vega Alta" but not "El
        // Olivar".
        filtros.add(new String[]{"FI_DENO", "LIKE", "La%"});
        // The result maps carry the row id under "id".
        ArrayList<HashMap<String, String>> vegas = db.selec("fincas", new String[]{"0", "FI_DENO"}, filtros);
        assertEquals(1, vegas.size());
        assertEquals("F002", vegas.get(0).get("id"));
        assertEquals("La Vega Alta", db.ObtenerValorCampo("fincas", "F002", "FI_DENO"));

        assertEquals(1, db.EliminarRegistro("fincas", "F002"));
        assertFalse(db.ExisteRegistro("fincas", "F002"));
        assertTrue(db.ExisteRegistro("fincas", "F001"));
    }

    @Test
    public void daLosEncargosFirmadosYLosClientesPendientesDeSincronizar() {
        // Rows are written straight into the tables that track records waiting to be sent.
        SQLiteDatabase sql = db.getWritableDatabase();
        for (String[] e : new String[][]{{"E1", "S"}, {"E2", "N"}, {"E3", "S"}}) {
            ContentValues encargo = new ContentValues();
            encargo.put("id", e[0]);
            encargo.put("ENG_FIRMADO", e[1]);
            sql.insert("encargos_new", null, encargo);
        }
        ContentValues cliente = new ContentValues();
        cliente.put("id", "C9");
        sql.insert("clientes_new", null, cliente);
        // Only orders with ENG_FIRMADO "S" are listed, in insertion order.
        assertEquals(Arrays.asList("E1", "E3"), db.ObtenerEncargosSincronizar());
        assertEquals(Arrays.asList("C9"), db.ObtenerClientesSincronizar());
    }

    @Test
    public void guardaLosParametrosYLaUltimaSincronizacion() {
        // Six values return 6, and the null first argument is accepted.
        assertEquals(6, db.insertarParametros(null, new String[]{"", "1", "127.0.0.1", "21", "android", "clave"}));
        assertEquals(1, db.setParametro(null, "P_FTPPORT", "2121"));
        HashMap<String, String> parametros = db.leerParametros();
        assertEquals("127.0.0.1", parametros.get("P_FTPSERV"));
        assertEquals("2121", parametros.get("P_FTPPORT"));
        assertEquals("clave", parametros.get("P_FTPPASS"));

        assertEquals("Aún no se ha realizado ninguna sincronización.", db.getLastSync());
        // setLastSync returns 0 and records today's date.
        assertEquals(0, db.setLastSync());
        assertTrue(db.getLastSync(), db.getLastSync().startsWith("Fecha de última sincronización:\n" + GssUtil.obtenerFechaHoy() + " a las "));
        // Hace dos días y una hora
        long antes = System.currentTimeMillis() - (49 * 3600 + 30) * 1000L;
        // The last-sync date and time are stored as dd/MM/yyyy and HH:mm:ss.
        db.setParametro(null, "P_FECSIN", new java.text.SimpleDateFormat("dd/MM/yyyy").format(antes));
        db.setParametro(null, "P_HORSIN", new java.text.SimpleDateFormat("HH:mm:ss").format(antes));
        assertTrue(db.getLastSync(), db.getLastSync().endsWith("Hace 2 días 1 hora "));
        // delLastSync returns 0, and the no-sync message comes back.
        assertEquals(0, db.delLastSync());
        assertEquals("Aún no se ha realizado ninguna sincronización.", db.getLastSync());
    }
}
