/*
 * Checks that the package's launcher intent opens LoginActivity with both text fields and the
 * "Enviar" button. It doesn't extend ConServidor, so no server is started.
 */
package globalsystem.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void elLanzadorAbreElFormularioDeLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the launcher intent, as the device does, rather than naming the activity class.
        Activity login = AppHost.abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.editTextUsu) instanceof EditText);
        assertTrue(login.findViewById(R.id.editTextPassword) instanceof EditText);
        assertEquals("Enviar", ((Button) login.findViewById(R.id.btnEnviar)).getText().toString());
    }
}
