/*
 * Static helpers that switch two settings of a CipherLab barcode reader: keyboard-emulation output
 * and trigger mode. Each one reads the reader's current settings into a new object, changes one
 * field and writes the whole object back, so all other settings are kept. The methods come in
 * on/off pairs and do not depend on each other.
 */
package globalsystem.crm.utils;

import com.cipherlab.barcode.ReaderManager;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoder.TriggerType;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.cipherlab.barcode.decoderparams.UserPreference;

public class BarcodeManager {

    /**
     * With emulation set to None, scans are no longer typed into the focused field through the
     * input method.
     */
    public static void DesactivarBarcodeInputMethod(ReaderManager readerManager){
        ReaderOutputConfiguration ReaderConfig = new ReaderOutputConfiguration();
        readerManager.Get_ReaderOutputConfiguration( ReaderConfig );
        ReaderConfig.enableKeyboardEmulation = KeyboardEmulationType.None;
        readerManager.Set_ReaderOutputConfiguration( ReaderConfig );
    }

    /**
     * ContinuousMode keeps the reader scanning without a held trigger; the matching off method
     * restores LevelMode, in which scanning lasts only while the trigger is held.
     */
    public static void ActivarBarcodeLectorContinuo(ReaderManager readerManager){
        UserPreference userPreference = new UserPreference();
        readerManager.Get_UserPreferences( userPreference );
        userPreference.triggerMode = TriggerType.ContinuousMode;
        readerManager.Set_UserPreferences( userPreference );
    }

    public static void DesactivarBarcodeLectorContinuo(ReaderManager readerManager){
        UserPreference userPreference = new UserPreference();
        readerManager.Get_UserPreferences( userPreference );
        userPreference.triggerMode = TriggerType.LevelMode;
        readerManager.Set_UserPreferences( userPreference );
    }

    public static void ActivarBarcodeInputMethod(ReaderManager readerManager){
        ReaderOutputConfiguration ReaderConfig = new ReaderOutputConfiguration();
        readerManager.Get_ReaderOutputConfiguration( ReaderConfig );
        ReaderConfig.enableKeyboardEmulation = KeyboardEmulationType.InputMethod;
        readerManager.Set_ReaderOutputConfiguration( ReaderConfig );
    }
}
