/*
 * Robolectric tests of the orders screen, which filters its list as the filter fields change. Each
 * test opens the screen, either from the main menu or directly by intent with a user extra, and
 * lets AppHost answer its server read. It then sets filter fields and reads the list back as text
 * through filas. elegirFecha, filas and escribir are static so other tests can drive date fields
 * and read order rows. The expected rows are the two fixture orders, 1001 dated 03/12/2026 and
 * 1002 dated 15/12/2026.
 */
package globalsystem.crm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PedidosActivityTest extends ConServidor {

    /** Picks a date in the picker that a date field opens (mes 0-based, as DatePicker's). */
    static void elegirFecha(View campo, int anio, int mes, int dia) {
        // The click opens the picker, which getLatestDialog then returns. The positive button
        // applies the date, and idle runs whatever the pick posts to the main thread before the
        // caller reads the field or the list.
        campo.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(anio, mes, dia);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Each shown row as "number|client|date|total|state". */
    static String filas(Activity pedidos) {
        ListView lista = pedidos.findViewById(R.id.listViewPedidos);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, with no recycled view and the list as
            // parent. The five fields are joined by '|' and the state field ends the row with a
            // newline, so an empty list yields an empty string.
            View f = lista.getAdapter().getView(i, null, lista);
            for (int id : new int[]{R.id.cdped, R.id.cliente, R.id.fecha, R.id.total, R.id.estado})
                sb.append(((TextView) f.findViewById(id)).getText()).append(id == R.id.estado ? "\n" : "|");
        }
        return sb.toString();
    }

    static void escribir(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    @Test
    public void elVendedorVeSusPedidosYLosFiltra() throws Exception {
        MainActivity main = entrar("ana", "ana123");
        main.findViewById(R.id.buttonPedidos).performClick();
        Activity pedidos = AppHost.siguiente(main);
        AppHost.conectar(pedidos);

        TextView boton = pedidos.findViewById(R.id.buttonPedidos);
        // The button already shows the count of orders read before the list is filled. Clicking it
        // lists both orders, 1001 first.
        assertEquals("MOSTRAR PEDIDOS (2)", boton.getText().toString());
        boton.performClick();
        assertEquals("Pedido nº 1001|Supermercados El Sol, S.L.|03/12/2026|336.04|Servido\n"
                + "Pedido nº 1002|Mesón La Cañada|15/12/2026|179.15|No servido\n", filas(pedidos));

        // Setting the text filters at once: 'sol' keeps only order 1001, whose client name
        // contains it in another case.
        escribir(pedidos, R.id.editTextClienteDeno, "sol");
        assertEquals("Pedido nº 1001|Supermercados El Sol, S.L.|03/12/2026|336.04|Servido\n", filas(pedidos));
        escribir(pedidos, R.id.editTextClienteDeno, "");
        // Month 11 is December because DatePicker months start at 0. The field shows 04/12/2026,
        // and order 1001, dated the 3rd, drops out.
        elegirFecha(pedidos.findViewById(R.id.editTextFechaDesde), 2026, 11, 4);
        assertEquals("04/12/2026", ((TextView) pedidos.findViewById(R.id.editTextFechaDesde)).getText().toString());
        assertEquals("Pedido nº 1002|Mesón La Cañada|15/12/2026|179.15|No servido\n", filas(pedidos));
    }

    @Test
    public void losFiltrosDeNumeroClienteYFechasSeSuman() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PedidosActivity.class).putExtra("usuario", "ana");
        Activity pedidos = AppHost.abrir(intent);
        AppHost.conectar(pedidos);

        String p1001 = "Pedido nº 1001|Supermercados El Sol, S.L.|03/12/2026|336.04|Servido\n";
        String p1002 = "Pedido nº 1002|Mesón La Cañada|15/12/2026|179.15|No servido\n";
        // number: part of the code
        escribir(pedidos, R.id.editTextNumPedido, "02");
        assertEquals(p1002, filas(pedidos));
        escribir(pedidos, R.id.editTextNumPedido, "100");
        assertEquals(p1001 + p1002, filas(pedidos));
        // client: part of the name, any case; never the date
        escribir(pedidos, R.id.editTextClienteDeno, "CAÑADA");
        assertEquals(p1002, filas(pedidos));
        // '12/2026' appears in both orders' dates, yet it matches no row when typed as a client.
        escribir(pedidos, R.id.editTextClienteDeno, "12/2026");
        assertEquals("", filas(pedidos));
        escribir(pedidos, R.id.editTextClienteDeno, "");
        // dates: both ends inclusive, compared as dates, not as text
        escribir(pedidos, R.id.editTextFechaHasta, "03/12/2026");
        assertEquals(p1001, filas(pedidos));
        escribir(pedidos, R.id.editTextFechaDesde, "03/12/2026");
        escribir(pedidos, R.id.editTextFechaHasta, "");
        assertEquals(p1001 + p1002, filas(pedidos));
        // As text, '4/12/2026' sorts after '15/12/2026' because '4' > '1', so a text comparison
        // would drop order 1002. Keeping 1002 shows the value is read as the 4th of December, even
        // without a leading zero.
        escribir(pedidos, R.id.editTextFechaDesde, "4/12/2026");
        assertEquals(p1002, filas(pedidos));
    }
}
