/*
 * Checks the filter and the code lookup of the code/name adapter, which is built with a null
 * context because no row view is made. The filter searches names without regard to case and starts
 * from the full list on each call. getItemPositionCodigo searches only the rows currently shown.
 */
package globalsystem.crm.adapters;

import static org.junit.Assert.assertEquals;

import globalsystem.crm.items.ItemListaCodDeno;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListaCodDenoAdapterTest {

    private static ItemListaCodDenoAdapter adapter() {
        return new ItemListaCodDenoAdapter(null, new ArrayList<>(Arrays.asList(
                new ItemListaCodDeno("", "SELECCIONE EL CLIENTE"),
                new ItemListaCodDeno("C0001", "Supermercados El Sol"),
                new ItemListaCodDeno("C0002", "Mesón La Cañada"),
                new ItemListaCodDeno("SOL", "Bar Pepe"))));
    }

    private static String codigos(ItemListaCodDenoAdapter adapter, String texto) {
        adapter.getFilter().filter(texto); // Robolectric filters and publishes at once
        StringBuilder sb = new StringBuilder();
        for (ItemListaCodDeno item : adapter.getItems())
            sb.append(item.codigo).append(';');
        return sb.toString();
    }

    @Test
    public void elFiltroBuscaEnLaDenominacionDeLaListaCompleta() {
        ItemListaCodDenoAdapter adapter = adapter();
        // 'sOl' matches the name of C0001 but not the code SOL, whose name lacks it. 'la',
        // filtered next, still finds C0002, so each filter runs on the full list rather than on
        // the previous result.
        assertEquals("C0001;", codigos(adapter, "sOl"));
        assertEquals("C0002;", codigos(adapter, "la"));
        // An empty text restores all four items, including the placeholder with an empty code.
        assertEquals(";C0001;C0002;SOL;", codigos(adapter, ""));
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void laPosicionDeUnCodigoEsLaDeLaListaMostrada() {
        ItemListaCodDenoAdapter adapter = adapter();
        assertEquals(2, adapter.getItemPositionCodigo("C0002"));
        assertEquals(-1, adapter.getItemPositionCodigo("C0009"));
        // After filtering down to one row, C0002 is at position 0, and the hidden C0001 gives -1.
        codigos(adapter, "cañada");
        assertEquals(0, adapter.getItemPositionCodigo("C0002"));
        assertEquals(-1, adapter.getItemPositionCodigo("C0001"));
    }
}
