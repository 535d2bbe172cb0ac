/*
 * Exercises the order screens against the local server. The tests build a new order through
 * client, payment, warehouse and article searches, add, edit and remove lines, sign it and save
 * it. They also open a sent order read-only, check search screens after an empty reply, and check
 * validation when saving with data or lines missing. The helpers elegir, firmar and pedidosDeAna
 * chain AppHost.siguiente, conectar and devolver, so each started activity is taken, its request
 * answered and its result returned before the next step reads the screen.
 */
package globalsystem.crm;

import static globalsystem.crm.PedidosActivityTest.elegirFecha;
import static globalsystem.crm.PedidosActivityTest.escribir;
import static globalsystem.crm.PedidosActivityTest.filas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import globalsystem.crm.common.ConnectionResult;
import globalsystem.crm.items.ItemListaCodDeno;
import globalsystem.crm.utils.BuscarArticuloActivity;
import globalsystem.crm.utils.BuscarRegistroActivity;
import host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PedidoActivityTest extends ConServidor {

    /**
     * Assumes the view with that id is a TextView.
     */
    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks row 'fila' of a BuscarRegistroActivity / BuscarArticuloActivity search and hands it back. */
    static void elegir(Activity buscar, int fila) throws Exception {
        // The search is answered before a row is tapped; the tapped row's position is also passed
        // as its id, and devolver hands the pick back to the calling screen.
        buscar.findViewById(R.id.buttonBuscar).performClick();
        AppHost.conectar(buscar);
        ((ListView) buscar.findViewById(R.id.listViewRegistros)).performItemClick(null, fila, fila);
        AppHost.devolver(buscar);
    }

    /** Opens the order's signature pad, draws a stroke on it or erases it, and finishes it. */
    static void firmar(Activity pedido, boolean trazo) throws Exception {
        pedido.findViewById(R.id.buttonFirmar).performClick();
        Activity firma = AppHost.siguiente(pedido);
        View zona = firma.findViewById(R.id.viewSignature1);
        // Down, move and up from (10,10) to (80,40) make one stroke; the other branch presses
        // erase instead. Either way the pad is finished and its result returned to the order.
        if (trazo) {
            zona.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            zona.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80, 40, 0));
            zona.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 80, 40, 0));
        } else
            firma.findViewById(R.id.buttonBorrar).performClick();
        firma.findViewById(R.id.buttonFinalizarFirma).performClick();
        AppHost.devolver(firma);
    }

    /** Orders screen of ana, after login. */
    static Activity pedidosDeAna() throws Exception {
        MainActivity main = entrar("ana", "ana123");
        main.findViewById(R.id.buttonPedidos).performClick();
        Activity pedidos = AppHost.siguiente(main);
        AppHost.conectar(pedidos);
        // The orders screen's first request is answered before its own buttonPedidos is pressed;
        // no conectar follows that press in this helper.
        pedidos.findViewById(R.id.buttonPedidos).performClick();
        return pedidos;
    }

    @Test
    public void unPedidoNuevoConLineasYFirmaSeGrabaYSaleEnLaLista() throws Exception {
        Activity pedidos = pedidosDeAna();
        pedidos.findViewById(R.id.buttonNuevoPedido).performClick();
        Activity pedido = AppHost.siguiente(pedidos);
        AppHost.conectar(pedido);
        // A new order takes the seller and warehouse codes of the logged-in user.
        assertEquals("V01", texto(pedido, R.id.editTextVendedorCod));
        assertEquals("A01", texto(pedido, R.id.editTextAlmacenCod));

        pedido.findViewById(R.id.buttonInsertarArticulo).performClick();
        // An article can't be added before a client is set, because the price comes from the
        // client's tariff.
        assertEquals("Debe definir primero el cliente para obtener los precios por tarifa.", ShadowToast.getTextOfLatestToast());

        pedido.findViewById(R.id.editTextClienteCod).performClick();
        Activity buscar = AppHost.siguiente(pedido);
        // The "sol" search puts C0001 on row 0.
        escribir(buscar, R.id.editTextDenominacion, "sol");
        elegir(buscar, 0);
        AppHost.conectar(pedido); // client: payment method
        AppHost.conectar(pedido); // its delegations
        assertEquals("C0001", texto(pedido, R.id.editTextClienteCod));
        assertEquals("FP02", texto(pedido, R.id.editTextFormaPagoCod));
        Spinner delegaciones = pedido.findViewById(R.id.searchableSpinnerDelegaciones);
        // C0001 has two delegations, and the spinner shows one more row.
        assertEquals(3, delegaciones.getCount());
        // Selected from code, so SearchableSpinner's listener isn't told.
        delegaciones.setSelection(1);

        pedido.findViewById(R.id.editTextFormaPagoCod).performClick();
        // Row 0 of the payment search is Contado; row 1 of the warehouse search is A02.
        elegir(AppHost.siguiente(pedido), 0);
        assertEquals("Contado", texto(pedido, R.id.editTextFormaPagoDeno));
        pedido.findViewById(R.id.editTextAlmacenCod).performClick();
        elegir(AppHost.siguiente(pedido), 1);
        assertEquals("A02", texto(pedido, R.id.editTextAlmacenCod));
        elegirFecha(pedido.findViewById(R.id.editTextFechaServir), 2026, 11, 22);

        // two lines: the wine (group Bebidas, family Vinos) and a second one, edited and removed
        for (int n = 0; n < 2; n++) {
            pedido.findViewById(R.id.buttonInsertarArticulo).performClick();
            Activity linea = AppHost.siguiente(pedido);
            linea.findViewById(R.id.buttonBuscarArticulo).performClick();
            Activity articulos = AppHost.siguiente(linea);
            AppHost.conectar(articulos);
            ((Spinner) articulos.findViewById(R.id.spinnerGrupos)).setSelection(2);
            AppHost.idle();
            ((Spinner) articulos.findViewById(R.id.spinnerFamilias)).setSelection(1 - n);
            AppHost.idle();
            elegir(articulos, n);
            // Once the article is returned, the line screen asks for its tariff price.
            AppHost.conectar(linea); // tariff price
            escribir(linea, R.id.editTextUds, "3");
            linea.findViewById(R.id.buttonGuardar).performClick();
            AppHost.devolver(linea);
        }
        ListView lineas = pedido.findViewById(R.id.listViewlineasPedido);
        assertEquals(3, lineas.getAdapter().getCount()); // header and two lines
        assertEquals("29.50", texto(pedido, R.id.editTextNeto)); // 27.93 + 1.57 (3 x 0.55 less 5 %)
        // Row 0 is the header, so row 2 is the second line.
        lineas.performItemClick(null, 2, 2);
        Activity linea = AppHost.siguiente(pedido);
        assertEquals("A006 - Agua mineral 1,5 L", texto(linea, R.id.textViewArticulo));
        escribir(linea, R.id.editTextUds, "6");
        linea.findViewById(R.id.buttonGuardar).performClick();
        AppHost.devolver(linea);
        // Six units: 6 × 0.55 = 3.30, less 5 % = 3.135, rounded to 3.14; 27.93 + 3.14 = 31.07.
        assertEquals("31.07", texto(pedido, R.id.editTextNeto));
        lineas.performItemClick(null, 2, 2);
        linea = AppHost.siguiente(pedido);
        linea.findViewById(R.id.buttonEliminar).performClick();
        AppHost.devolver(linea);
        // Removing the second line leaves only the wine.
        assertEquals("27.93", texto(pedido, R.id.editTextNeto));
        assertEquals("33.80", texto(pedido, R.id.editTextTotal));

        pedido.findViewById(R.id.buttonFinalizar).performClick();
        // Saving without a signature is refused with a toast.
        assertEquals("Debe firmar el documento antes de grabar.", ShadowToast.getTextOfLatestToast());
        firmar(pedido, true);
        // The button text tells whether the order currently holds a signature.
        assertEquals("VER FIRMA", texto(pedido, R.id.buttonFirmar));
        // the signature erased: the order is unsigned again
        firmar(pedido, false);
        assertEquals("FIRMAR", texto(pedido, R.id.buttonFirmar));
        firmar(pedido, true);

        pedido.findViewById(R.id.buttonFinalizar).performClick();
        // The save request is answered; the server gives order number 1004 and the screen
        // finishes.
        AppHost.conectar(pedido);
        assertEquals("Pedido nº 1004 grabado correctamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(pedido.isFinishing());
        AppHost.devolver(pedido);
        // devolver returns to the orders screen, and conectar answers its reload of the list.
        AppHost.conectar(pedidos);
        String[] lista = filas(pedidos).split("\n");
        assertEquals(3, lista.length);
        // Each row is one line of filas, with cells split by "|"; the new order is the third row,
        // with its total and its not-served state.
        assertTrue(lista[2].matches("Pedido nº 1004\\|Supermercados El Sol, S.L.\\|.*\\|33.80\\|No servido"));

        // reopened, the saved order keeps the picked warehouse
        ((ListView) pedidos.findViewById(R.id.listViewPedidos)).performItemClick(null, 2, 2);
        Activity guardado = AppHost.siguiente(pedidos);
        // Reopening an order sends two requests, answered in this order.
        AppHost.conectar(guardado); // delegations
        AppHost.conectar(guardado); // the order
        assertEquals("A02", texto(guardado, R.id.editTextAlmacenCod));
    }

    @Test
    public void unPedidoGrabadoSeVeSinPoderCambiarlo() throws Exception {
        Activity pedidos = pedidosDeAna();
        ((ListView) pedidos.findViewById(R.id.listViewPedidos)).performItemClick(null, 0, 0);
        Activity pedido = AppHost.siguiente(pedidos);
        AppHost.conectar(pedido); // delegations
        AppHost.conectar(pedido); // the order

        assertEquals("1001", texto(pedido, R.id.editTextNumPedido));
        assertEquals("Supermercados El Sol, S.L.", texto(pedido, R.id.editTextClienteDeno));
        assertEquals("05/12/2026", texto(pedido, R.id.editTextFechaServir));
        assertEquals("FP02", texto(pedido, R.id.editTextFormaPagoCod));
        assertEquals("310.74", texto(pedido, R.id.editTextNeto));
        assertEquals("336.04", texto(pedido, R.id.editTextTotal));
        // The delegation spinner selects the saved order's delegation, D01.
        assertEquals("D01", ((ItemListaCodDeno) ((Spinner) pedido.findViewById(R.id.searchableSpinnerDelegaciones)).getSelectedItem()).codigo);
        ListView lineas = pedido.findViewById(R.id.listViewlineasPedido);
        // The header plus three lines.
        assertEquals(4, lineas.getAdapter().getCount());
        // A sent order hides both the add-line and the finalize buttons.
        assertEquals(View.GONE, pedido.findViewById(R.id.buttonInsertarArticulo).getVisibility());
        assertEquals(View.GONE, pedido.findViewById(R.id.buttonFinalizar).getVisibility());

        lineas.performItemClick(null, 1, 1);
        // Touching a line or saving from the menu only shows a toast.
        assertEquals("El pedido ya fue enviado. No se pueden modificar las líneas.", ShadowToast.getTextOfLatestToast());
        shadowOf(pedido).clickMenuItem(R.id.action_menu_grabar);
        assertEquals("El pedido no es modificable.", ShadowToast.getTextOfLatestToast());

        assertEquals("VER FIRMA", texto(pedido, R.id.buttonFirmar));
        pedido.findViewById(R.id.buttonFirmar).performClick();
        Activity firma = AppHost.siguiente(pedido);
        ViewSignature zona = firma.findViewById(R.id.viewSignature1);
        // The pad opens disabled and its button reads VOLVER, so the signature can only be viewed.
        assertFalse(zona.isEnabled());
        assertEquals("VOLVER", texto(firma, R.id.buttonFinalizarFirma));
        // the order's stored signature (a 67-byte PNG in the stand-in's data) is drawn on the pad
        assertTrue(firma.getIntent().getStringExtra("pd_firma").startsWith("iVBORw0KGgo"));
        // Robolectric describes a bitmap decoded from bytes by their count, so this shows the
        // stored signature was decoded onto the pad.
        assertTrue(shadowOf(zona.getBitmap()).getDescription().contains("Bitmap for 67 bytes"));
    }

    @Test
    public void trasUnaBusquedaQueNoSeLeeLaFilaTocadaEsLaQueSeVe() throws Exception {
        for (Class<?> clase : new Class<?>[]{BuscarRegistroActivity.class, BuscarArticuloActivity.class}) {
            // Both search screens are opened directly: the record search on the warehouses table
            // and the article search on articles.
            Activity buscar = AppHost.abrir(new Intent(RuntimeEnvironment.getApplication(), clase).putExtra("arg", "")
                    .putExtra("tabla", clase == BuscarRegistroActivity.class ? "almacenes" : "articulos")
                    .putExtra("ventana", "_android_crm_new").putExtra("accion", "a_buscar_registro"));
            if (clase == BuscarArticuloActivity.class)
                AppHost.conectar(buscar); // groups and families
            buscar.findViewById(R.id.buttonBuscar).performClick();
            AppHost.conectar(buscar);
            // a second search whose reply has no rows to read
            buscar.findViewById(R.id.buttonBuscar).performClick();
            // The second search's connection screen is taken and waited for; its reply is then set
            // by hand to one with only an ok result.
            Activity conexion = AppHost.siguiente(buscar);
            AppHost.esperar(conexion);
            ConnectionResult.setResult("{\"resultado\":\"ok\"}");
            AppHost.devolver(conexion);
            ListView filas = buscar.findViewById(R.id.listViewRegistros);
            filas.performItemClick(null, 1, 1);
            // The code handed back must be the one shown on row 1, which the first search filled.
            assertEquals(((ItemListaCodDeno) filas.getItemAtPosition(1)).codigo, shadowOf(buscar).getResultIntent().getStringExtra("codigo"));
        }
    }

    @Test
    public void grabarPideTodosLosDatosQueFaltanYLineas() throws Exception {
        // Opened directly with an empty order code, so no server request is answered.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PedidoActivity.class)
                .putExtra("usuario", "ana").putExtra("cdpd", "");
        Activity pedido = AppHost.abrir(intent);
        // The warehouse is emptied so that all four mandatory fields are blank.
        escribir(pedido, R.id.editTextAlmacenCod, "");

        pedido.findViewById(R.id.buttonFinalizar).performClick();
        // One click shows two toasts: the latest about missing data, and an earlier one about the
        // missing lines.
        assertEquals("Faltan datos por completar. Revise.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("No se han añadido líneas al pedido."));
        for (int id : new int[]{R.id.editTextClienteCod, R.id.editTextFechaServir, R.id.editTextAlmacenCod, R.id.editTextFormaPagoCod})
            assertEquals("Campo obligatorio", String.valueOf(((TextView) pedido.findViewById(id)).getError()));

        // every field filled, still no lines
        escribir(pedido, R.id.editTextClienteCod, "C0001");
        escribir(pedido, R.id.editTextFechaServir, "22/12/2026");
        escribir(pedido, R.id.editTextAlmacenCod, "A01");
        escribir(pedido, R.id.editTextFormaPagoCod, "FP01");
        // Reset so that showedToast sees only the toasts from the second click.
        ShadowToast.reset();
        pedido.findViewById(R.id.buttonFinalizar).performClick();
        assertEquals("Faltan datos por completar. Revise.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("No se han añadido líneas al pedido."));
        for (int id : new int[]{R.id.editTextClienteCod, R.id.editTextFechaServir, R.id.editTextAlmacenCod, R.id.editTextFormaPagoCod})
            assertNull(((TextView) pedido.findViewById(id)).getError());
    }
}
