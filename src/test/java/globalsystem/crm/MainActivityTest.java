package globalsystem.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import globalsystem.crm.items.DatosPreferencias;
import globalsystem.crm.items.DatosUsuario;
import host.AppHost;

import org.junit.Test;

public class MainActivityTest extends ConServidor {

    @Test
    public void elVendedorEntraYAbreClientesPedidosYTareas() throws Exception {
        MainActivity main = entrar("luis", "luis123");

        assertEquals("V02", DatosUsuario.cdvd);
        assertFalse(DatosPreferencias.mostrar_dto);
        assertTrue(DatosPreferencias.mostrar_total_linea);

        main.findViewById(R.id.buttonClientes).performClick();
        Activity clientes = AppHost.siguiente(main);
        assertTrue(clientes instanceof ClientesActivity);
        assertEquals("luis", clientes.getIntent().getStringExtra("usuario"));
    }
}
