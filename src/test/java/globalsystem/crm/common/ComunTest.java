/*
 * Checks shared helpers in the common package. The tests cover the state texts for order and task
 * codes and the GPS position written into the order screen's coordinates field. They also cover
 * the configuration access screen, which closes after Acceder either way and starts the
 * preferences screen only for the accepted password.
 */
package globalsystem.crm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import globalsystem.crm.BaseActivity;
import globalsystem.crm.PedidoActivity;
import globalsystem.crm.R;
import globalsystem.crm.utils.ConfiguracionPreferenceActivity;
import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComunTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void textosDeLosEstados() {
        // The two arrays are parallel. An unknown code such as X maps to an empty text, and orders
        // and tasks share the same texts.
        String[] codigos = {"N", "I", "P", "F", "A", "X"};
        String[] textos = {"NO INICIADA", "INICIADA", "PAUSADA", "FINALIZADA", "ANULADA", ""};
        for (int i = 0; i < codigos.length; i++) {
            assertEquals(textos[i], clsComun.ObtenerTextoEstadoPedido(codigos[i]));
            assertEquals(textos[i], clsComun.ObtenerTextoEstadoTarea(codigos[i]));
        }
    }

    @Test
    public void laPosicionDelGpsSeEscribeEnLaPantallaDelPedido() throws Exception {
        BaseActivity pedido = (BaseActivity) AppHost.abrir(new Intent(app, PedidoActivity.class).putExtra("usuario", "ana"));
        TextView coordenadas = (TextView) pedido.findViewById(R.id.textViewCoordenadasGPS);
        // With no fix yet the call returns null; the field is filled only once a location arrives.
        assertNull(GssUtil.ObtenerPosicionGPS(pedido, pedido, coordenadas));

        Location pos = new Location(LocationManager.GPS_PROVIDER);
        pos.setLatitude(40.4168);
        pos.setLongitude(-3.7038);
        pos.setTime(System.currentTimeMillis());
        // The simulated fix goes through the shadow LocationManager, and idle delivers it. The
        // field then shows latitude and longitude joined by a comma.
        shadowOf((LocationManager) pedido.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(pos);
        AppHost.idle();
        assertEquals("40.4168,-3.7038", coordenadas.getText().toString());
    }

    /** Abre el acceso a la configuración, teclea la contraseña y pulsa Acceder. */
    private Activity acceder(String password) throws Exception {
        Activity acceso = AppHost.abrir(new Intent(app, AccesoConfiguracionActivity.class));
        ((EditText) acceso.findViewById(R.id.editTextPasswordConfig)).setText(password);
        acceso.findViewById(R.id.buttonAcceder).performClick();
        // The screen finishes after Acceder whether access was granted or not.
        assertTrue(acceso.isFinishing());
        return acceso;
    }

    @Test
    public void laContrasenaDeConfiguracionAbreLosAjustes() throws Exception {
        acceder("otra");
        assertEquals("Acceso denegado", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumes the intent it returns. Null here means the denied
        // attempt started nothing, so the later check sees only the second attempt's intent.
        assertNull(shadowOf(app).getNextStartedActivity());

        acceder("global");
        assertEquals("Acceso concedido", ShadowToast.getTextOfLatestToast());
        assertEquals(ConfiguracionPreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
