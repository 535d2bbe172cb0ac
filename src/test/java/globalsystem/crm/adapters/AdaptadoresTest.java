/*
 * Renders one row from each of three list adapters on a bare Activity and checks that each item
 * field lands in its view, with any prefix the row adds. The client adapter is also checked for
 * its lookup of a code and its sort by code.
 */
package globalsystem.crm.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import globalsystem.crm.R;
import globalsystem.crm.items.ItemListaAccionesPtes;
import globalsystem.crm.items.ItemListaArticulosPtesServir;
import globalsystem.crm.items.ItemListaClientes;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptadoresTest {

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void lasFilasMuestranSusElementos() throws Exception {
        Activity pantalla = Robolectric.buildActivity(Activity.class).setup().get();

        // The item's third constructor value is the one the row shows as its name.
        ItemListaClientesAdapter clientes = new ItemListaClientesAdapter(pantalla, new ArrayList<ItemListaClientes>(Arrays.asList(
                new ItemListaClientes("C0002", "Bar Sol", "Sol S.L."), new ItemListaClientes("C0001", "Ultramarinos", "Pérez C.B."))));
        // Before sorting, C0001 is at position 1; OrdenarPorCodigo reorders the list so that row 0
        // becomes C0001.
        assertEquals(1, clientes.getItemPositionCodigo("C0001"));
        clientes.OrdenarPorCodigo();
        View fila = clientes.getView(0, null, null);
        assertEquals("C0001", texto(fila, R.id.codigo));
        assertEquals("Pérez C.B.", texto(fila, R.id.denominacion));

        ArrayList<ItemListaAccionesPtes> acciones = new ArrayList<ItemListaAccionesPtes>();
        // Every value appears unchanged in its own view, in constructor order.
        acciones.add(new ItemListaAccionesPtes("0000000001", "a_grabar_tareas", "{}", "17/12/2026", "09:30:00", "ana", "1.0", "40.4,-3.7"));
        fila = new ItemListaAccionesPtesAdapter(pantalla, acciones).getView(0, null, null);
        assertEquals("0000000001 a_grabar_tareas {} 17/12/2026 09:30:00 ana 1.0 40.4,-3.7", String.join(" ", texto(fila, R.id.codigo),
                texto(fila, R.id.accion), texto(fila, R.id.arg), texto(fila, R.id.fecha), texto(fila, R.id.hora),
                texto(fila, R.id.usuario), texto(fila, R.id.version_app), texto(fila, R.id.coord_gps)));

        ArrayList<ItemListaArticulosPtesServir> articulos = new ArrayList<ItemListaArticulosPtesServir>();
        // The item is built from a JSON array. The row adds 'Pedido nº ' before the order code and
        // 'del ' before the date, and shows the three counts (10 ordered, 4 served, 6 pending) as
        // given.
        articulos.add(new ItemListaArticulosPtesServir(new JSONArray("[\"P0007\",\"A001\",\"Aceite 1L\",\"01/12/2026\",10,4,6]")));
        fila = new ItemListaArticulosPtesServirAdapter(pantalla, articulos).getView(0, null, null);
        assertEquals("Pedido nº P0007|del 01/12/2026|A001|Aceite 1L|10|4|6", String.join("|", texto(fila, R.id.cdpd),
                texto(fila, R.id.pd_fec), texto(fila, R.id.cdar), texto(fila, R.id.ar_deno),
                texto(fila, R.id.uds_ped), texto(fila, R.id.uds_ser), texto(fila, R.id.uds_ptes)));
    }
}
