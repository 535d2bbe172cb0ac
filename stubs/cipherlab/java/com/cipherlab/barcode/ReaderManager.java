// Stand-in of the CipherLab barcode SDK (device maker's, not served by any registry), for building
// and running off the device: only the members BarcodeManager calls; settings are kept in memory,
// in this ReaderManager instance, with no reader behind them.
package com.cipherlab.barcode;

import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.cipherlab.barcode.decoderparams.UserPreference;

public class ReaderManager {

    private final ReaderOutputConfiguration outputConfiguration = new ReaderOutputConfiguration();
    private final UserPreference userPreference = new UserPreference();

    // Copies the kept output settings into config.
    public void Get_ReaderOutputConfiguration(ReaderOutputConfiguration config) {
        config.enableKeyboardEmulation = outputConfiguration.enableKeyboardEmulation;
    }

    // Keeps the output settings of config.
    public void Set_ReaderOutputConfiguration(ReaderOutputConfiguration config) {
        outputConfiguration.enableKeyboardEmulation = config.enableKeyboardEmulation;
    }

    // Copies the kept user settings into preference.
    public void Get_UserPreferences(UserPreference preference) {
        preference.triggerMode = userPreference.triggerMode;
    }

    // Keeps the user settings of preference.
    public void Set_UserPreferences(UserPreference preference) {
        userPreference.triggerMode = preference.triggerMode;
    }
}
