/*
 * Checks that ItemListaClientes takes each field from a fixed index of a JSON row. The row has 27
 * entries "v0" to "v26". Index 17 and index 23 hold nested arrays that become contact and
 * delegation items. Index 19 and index 20 hold numbers, and index 20 is given as a numeric string.
 * A row one entry short must make the constructor throw JSONException.
 */
package globalsystem.crm.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListaClientesTest {

    @Test
    public void cadaCampoSeLeeDeSuPosicion() throws JSONException {
        JSONArray fila = new JSONArray();
        for (int i = 0; i < 27; i++)
            fila.put("v" + i);
        // Index 17 holds a list of contact rows in the order nombre, cargo, telefono, email.
        fila.put(17, new JSONArray("[[\"nom\",\"car\",\"tel\",\"ema\"]]"));
        // Index 20 is the string "12.5", yet cl_cra reads it as the double 12.5.
        fila.put(19, 6000).put(20, "12.5");
        // A delegation row has 12 values. The assertions below check the ones at positions 0, 1,
        // 2, 3, 5 and 11.
        fila.put(23, new JSONArray("[[\"nom\",\"tel\",\"fax\",\"ema\",\"con\",\"dom\",\"pob\",\"pc\",\"pd\",\"pai\",\"vc\",\"vd\"]]"));
        ItemListaClientes c = new ItemListaClientes(fila);

        String[] cadenas = {c.cdcl, c.cl_deno, c.cl_nom, c.cl_dom, c.cl_pob, c.cl_prov, c.cl_cdp, c.cl_tel, c.cl_fax,
                c.cl_ema, c.cl_web, c.cl_pais, c.cl_acti, c.cl_tipo, c.cl_obs, c.cl_ven, c.cl_zona};
        // Indexes 0 to 16 map to these string fields in the order listed.
        for (int i = 0; i < cadenas.length; i++)
            assertEquals("v" + i, cadenas[i]);
        assertEquals("v18 v21 v22 v24 v25 v26", c.cl_fpag + " " + c.cl_lat + " " + c.cl_lon + " " + c.cl_cif + " " + c.cl_denofp + " " + c.cl_tcdeno);
        assertEquals(6000, c.cl_lmc, 0);
        assertEquals(12.5, c.cl_cra, 0);
        ItemListaContactos car = c.cl_car.get(0);
        assertEquals("nom car tel ema", car.nombre + " " + car.cargo + " " + car.telefono + " " + car.email);
        ItemListaDelegaciones del = c.cl_del.get(0);
        assertEquals("nom tel fax ema dom vd", del.nombre + " " + del.telefono + " " + del.fax + " " + del.email + " " + del.domicilio + " " + del.vendedor_deno);

        // Dropping index 26 leaves 26 entries, so the last field has no value to read.
        fila.remove(26);
        try {
            new ItemListaClientes(fila);
            fail("a row without cl_tcdeno must not build a client");
        } catch (JSONException e) {
        }
    }
}
