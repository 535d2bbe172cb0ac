/*
 * Walks one login session through its branches: an empty user, a wrong password, a correct one
 * that fills DatosUsuario and opens MainActivity, a retry with the server stopped, and leaving
 * from the back-press dialog. Every step reuses the same login activity, so each one checks the
 * form state the previous step left behind.
 */
package globalsystem.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import globalsystem.crm.items.DatosUsuario;
import host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EntradaTest extends ConServidor {

    @Test
    public void elVendedorEntraYLosErroresVuelvenAlFormulario() throws Exception {
        Activity login = abrirLogin();
        TextView usuario = login.findViewById(R.id.editTextUsu), password = login.findViewById(R.id.editTextPassword);
        // With no user typed, the click only shows a toast and starts nothing.
        login.findViewById(R.id.btnEnviar).performClick();
        assertEquals("No se ha indicado usuario.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        enviarLogin(login, "ana", "mal");
        assertEquals("Usuario o contraseña incorrectos.", ShadowToast.getTextOfLatestToast());
        // A rejected login keeps the user but clears the password.
        assertEquals("ana", usuario.getText().toString());
        assertEquals("", password.getText().toString());

        enviarLogin(login, "ana", "ana123");
        MainActivity main = (MainActivity) AppHost.siguiente(login);
        assertEquals("ana", main.getIntent().getStringExtra("usuario"));
        assertEquals("V01", DatosUsuario.cdvd);
        assertEquals("Ana García López", DatosUsuario.vd_deno);
        assertEquals("Almacén Central Madrid", DatosUsuario.vd_amdeno);
        AppHost.conectar(main);

        // With the server stopped, the connection screen stays open instead of finishing and shows
        // its details, settings and accept buttons.
        servidor.stop();
        Activity conexion = enviarLogin(login, "ana", "ana123");
        assertFalse(conexion.isFinishing());
        for (int boton : new int[]{R.id.buttonDetalles, R.id.buttonConfigurarConexion, R.id.buttonAceptar})
            assertEquals(View.VISIBLE, conexion.findViewById(boton).getVisibility());
        conexion.findViewById(R.id.buttonDetalles).performClick();
        assertTrue(((TextView) conexion.findViewById(R.id.textViewDetalles)).getText().toString().contains("Fallo al conectar con la IP pública."));
        conexion.findViewById(R.id.buttonAceptar).performClick();
        // devolver returns the connection screen's result to login, which shows the red error text
        // and enables the form again.
        AppHost.devolver(conexion);
        TextView mensaje = login.findViewById(R.id.textViewMensaje);
        assertEquals("Ha ocurrido un error al conectar con el servidor. Revise la red y los parámetros de conexión", mensaje.getText().toString());
        assertEquals(login.getResources().getColor(android.R.color.holo_red_dark), mensaje.getCurrentTextColor());
        assertTrue(usuario.isEnabled() && password.isEnabled() && login.findViewById(R.id.btnEnviar).isEnabled());

        login.onBackPressed();
        AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Desea salir de la aplicación?", shadowOf(salir).getMessage().toString());
        salir.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the queued main-looper work, so the finish requested by the positive button
        // has happened before isFinishing is checked.
        AppHost.idle();
        assertTrue(login.isFinishing());
    }
}
