/*
 * Tests the helpers that configure a CipherLab reader and the receiver that puts decoded data into
 * a field. BarcodeManager switches keyboard emulation and trigger mode on a ReaderManager, and the
 * Get_ calls read the results back. MyDataReceiver writes the "Decoder_Data" extra into its
 * EditText, but only for the reader's data action.
 */
package globalsystem.crm.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.cipherlab.barcode.ReaderManager;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoder.TriggerType;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.cipherlab.barcode.decoderparams.UserPreference;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** El lector de códigos de barras CipherLab y el receptor de sus lecturas. */
@RunWith(RobolectricTestRunner.class)
public class LectorBarrasTest {

    /**
     * The broadcast action the reader uses to hand decoded data to apps.
     */
    private static final String LECTURA = "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP";

    @Test
    public void configuraElLectorYLeeSusAjustes() {
        ReaderManager lector = new ReaderManager();
        ReaderOutputConfiguration salida = new ReaderOutputConfiguration();
        UserPreference preferencias = new UserPreference();

        // Turning off the input method gives KeyboardEmulationType.None, and continuous reading
        // gives ContinuousMode.
        BarcodeManager.DesactivarBarcodeInputMethod(lector);
        BarcodeManager.ActivarBarcodeLectorContinuo(lector);
        // The Get_ calls fill the objects passed in, so the same two objects are reused for the
        // second check.
        lector.Get_ReaderOutputConfiguration(salida);
        lector.Get_UserPreferences(preferencias);
        assertEquals(KeyboardEmulationType.None, salida.enableKeyboardEmulation);
        assertEquals(TriggerType.ContinuousMode, preferencias.triggerMode);

        // The opposite calls give InputMethod and LevelMode.
        BarcodeManager.ActivarBarcodeInputMethod(lector);
        BarcodeManager.DesactivarBarcodeLectorContinuo(lector);
        lector.Get_ReaderOutputConfiguration(salida);
        lector.Get_UserPreferences(preferencias);
        assertEquals(KeyboardEmulationType.InputMethod, salida.enableKeyboardEmulation);
        assertEquals(TriggerType.LevelMode, preferencias.triggerMode);
    }

    @Test
    public void elCodigoLeidoLlegaASuCampoYOtrasAccionesNo() {
        Context ctx = RuntimeEnvironment.getApplication();
        EditText campo = new EditText(ctx);
        MyDataReceiver receptor = new MyDataReceiver(campo);
        // The receiver is registered only for the data action.
        ctx.registerReceiver(receptor, new IntentFilter(LECTURA));

        ctx.sendBroadcast(new Intent(LECTURA).putExtra("Decoder_Data", "8412345678905"));
        // The broadcast is delivered only when queued work runs.
        AppHost.idle();
        assertEquals("8412345678905", campo.getText().toString());

        // onReceive is called directly, without the filter, so the receiver itself ignores the
        // other action and the field keeps its earlier value.
        receptor.onReceive(ctx, new Intent("com.cipherlab.barcodebaseapi.OTRA").putExtra("Decoder_Data", "999"));
        assertEquals("8412345678905", campo.getText().toString());
    }
}
