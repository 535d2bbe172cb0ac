/*
 * Logs in and checks that MainActivity's reply sets the display preferences. It then opens orders
 * and tasks from the menu, confirms the exit dialog and checks that the login form comes back
 * empty and enabled. Finally the tasks screen's menu item must restart MainActivity with the
 * clear-top and single-top flags.
 */
package globalsystem.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import globalsystem.crm.items.DatosPreferencias;
import host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MenuPrincipalTest extends ConServidor {

    @Test
    public void elMenuAbreSusPantallasYAlSalirVuelveAlLoginVacio() throws Exception {
        // Set to false first, so the later check shows that the reply set it rather than a static
        // value left over from another test.
        DatosPreferencias.mostrar_dto = false;
        Activity login = abrirLogin();
        enviarLogin(login, "ana", "ana123");
        MainActivity main = (MainActivity) AppHost.siguiente(login);
        AppHost.conectar(main);
        assertTrue(DatosPreferencias.mostrar_dto && DatosPreferencias.mostrar_total_linea);

        main.findViewById(R.id.buttonPedidos).performClick();
        assertTrue(AppHost.siguiente(main) instanceof PedidosActivity);
        main.findViewById(R.id.buttonTareas).performClick();
        Activity tareas = AppHost.siguiente(main);
        // The tasks screen gets the user name as an intent extra.
        assertEquals("ana", tareas.getIntent().getStringExtra("usuario"));

        main.onBackPressed();
        AlertDialog salir = (AlertDialog) ShadowDialog.getLatestDialog();
        salir.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // idle lets the confirmed finish run; devolver then hands MainActivity's result to login,
        // which clears its fields.
        AppHost.devolver(main);
        for (int campo : new int[]{R.id.editTextUsu, R.id.editTextPassword, R.id.textViewMensaje})
            assertEquals("", ((TextView) login.findViewById(campo)).getText().toString());
        assertTrue(login.findViewById(R.id.editTextUsu).isEnabled() && login.findViewById(R.id.btnEnviar).isEnabled());

        // Tras el resultado de MainActivity: el relevo de Robolectric guarda un solo código por pantalla destino.
        // Las lecturas que las pantallas abiertas han pedido no se atienden aquí.
        while (shadowOf(main.getApplication()).getNextStartedActivity() != null) ;
        // The started-activity queue has just been drained, so the next intent read is the one
        // this menu item starts.
        shadowOf(tareas).clickMenuItem(R.id.action_menu_principal);
        Intent inicio = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
        // Compares the flags for equality, so any extra flag also fails.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, inicio.getFlags());
    }
}
