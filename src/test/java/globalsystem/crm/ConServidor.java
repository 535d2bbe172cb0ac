package globalsystem.crm;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import gsbase.GsbaseServer;
import host.AppHost;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test gets the gsBase stand-in on a free loopback port, and the app's settings point at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServidor {

    protected GsbaseServer servidor;
    protected Properties ajustes;

    @Before
    public void arrancarServidor() throws Exception {
        ajustes = GsbaseServer.cargarAjustes();
        servidor = new GsbaseServer(ajustes);
        AppHost.configurar(ajustes, servidor.start("127.0.0.1", 0));
    }

    @After
    public void pararServidor() {
        servidor.stop();
    }

    /** LoginActivity from the launcher, as the device opens it. */
    protected static Activity abrirLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return AppHost.abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Types the user and password on the login screen and sends them through ConnectionActivity. */
    protected static Activity enviarLogin(Activity login, String usuario, String password) throws Exception {
        ((TextView) login.findViewById(R.id.editTextUsu)).setText(usuario);
        ((TextView) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.btnEnviar).performClick();
        return AppHost.conectar(login);
    }

    /** Logs in as a seller and returns MainActivity once its display preferences have arrived. */
    protected static MainActivity entrar(String usuario, String password) throws Exception {
        Activity login = abrirLogin();
        enviarLogin(login, usuario, password);
        MainActivity main = (MainActivity) AppHost.siguiente(login);
        AppHost.conectar(main);
        return main;
    }
}
