/*
 * Drives the clients screen against the local server that ConServidor starts for each test. Each
 * test logs in as ana, opens ClientesActivity from the main menu and lets its first request be
 * answered. It then checks the list and spinner contents, or which client a tap or a spinner
 * search opens. The helper codigo reads rows as ItemListaCodDeno, and buscar finds the views of
 * the search dialog, which SearchableSpinner builds in code without ids.
 */
package globalsystem.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import globalsystem.crm.items.ItemListaCodDeno;
import host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ClientesActivityTest extends ConServidor {

    /** From the main menu's clients button, once the seller's list has arrived. */
    private static ClientesActivity abrirClientes() throws Exception {
        MainActivity main = entrar("ana", "ana123");
        main.findViewById(R.id.buttonClientes).performClick();
        // siguiente takes the activity that main started, and conectar answers its pending request
        // so the list is filled before any test reads it.
        ClientesActivity clientes = (ClientesActivity) AppHost.siguiente(main);
        AppHost.conectar(clientes);
        return clientes;
    }

    /**
     * Assumes the adapter holds ItemListaCodDeno rows; any other item type makes the cast throw
     * ClassCastException.
     */
    private static String codigo(AdapterView<?> vista, int posicion) {
        return ((ItemListaCodDeno) vista.getItemAtPosition(posicion)).codigo;
    }

    /**
     * Depth-first search that returns the first view of the class, the root included, or null when
     * none matches; only ViewGroups are descended into.
     */
    private static <T extends View> T buscar(View vista, Class<T> clase) {
        if (clase.isInstance(vista))
            return clase.cast(vista);
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            T t = buscar(((ViewGroup) vista).getChildAt(i), clase);
            if (t != null)
                return t;
        }
        return null;
    }

    @Test
    public void laListaYElSpinnerMuestranLosClientesDelVendedorSinAbrirNinguno() throws Exception {
        ClientesActivity clientes = abrirClientes();
        ListView lista = clientes.findViewById(R.id.listViewClientes);
        AdapterView<?> spinner = clientes.findViewById(R.id.searchableSpinnerClientes);

        // Row 0 is a placeholder with an empty code, followed by the seller's three clients, in
        // the same order in the list and in the spinner.
        String[] codigos = {"", "C0001", "C0002", "C0003"};
        assertEquals(codigos.length, lista.getCount());
        assertEquals(codigos.length, spinner.getCount());
        for (int i = 0; i < codigos.length; i++) {
            assertEquals(codigos[i], codigo(lista, i));
            assertEquals(codigos[i], codigo(spinner, i));
        }
        assertEquals("SELECCIONE EL CLIENTE", ((ItemListaCodDeno) spinner.getSelectedItem()).denominacion);
        // The spinner starts on the placeholder, and filling it opens no client, because
        // SearchableSpinner's listener never hears the initial row.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void buscarEnElSpinnerYElegirAbreEseCliente() throws Exception {
        ClientesActivity clientes = abrirClientes();
        clientes.findViewById(R.id.searchableSpinnerClientes).performClick();
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView filas = buscar(dialogo, ListView.class);

        // The filter leaves only one client whose denomination matches "cañada".
        buscar(dialogo, EditText.class).setText("cañada"); // Robolectric filters at once
        assertEquals(1, filas.getCount());

        // Position 0 is in the filtered list; SearchableSpinner maps it to the full list with
        // indexOf, so the client opened is C0002 and not the placeholder at row 0.
        filas.performItemClick(null, 0, 0);
        Activity cliente = AppHost.siguiente(clientes);
        assertTrue(cliente instanceof ClienteActivity);
        assertEquals("C0002", cliente.getIntent().getStringExtra("cdcl"));
    }

    @Test
    public void tocarUnaFilaMuestraElClienteConSusContactosYDelegaciones() throws Exception {
        ClientesActivity clientes = abrirClientes();
        ((ListView) clientes.findViewById(R.id.listViewClientes)).performItemClick(null, 1, 1);
        // Row 1 is C0001, the first client after the placeholder; conectar loads its data before
        // the screen text is read.
        Activity cliente = AppHost.siguiente(clientes);
        AppHost.conectar(cliente);

        String pantalla = AppHost.pantalla(cliente);
        // Each expected text is checked as a substring of the whole screen, and the full text is
        // printed on failure.
        for (String s : new String[]{"Supermercados El Sol, S.L.", "Código: C0001", "CIF: B12345678",
                "Forma de pago: FP02 Transferencia a 30 días", "Tarifa: Tarifa general",
                "Contactos (2)", "Jorge Pérez", "Delegaciones (2)", "El Sol Getafe", "916660301"})
            assertTrue(s + " en\n" + pantalla, pantalla.contains(s));
    }
}
