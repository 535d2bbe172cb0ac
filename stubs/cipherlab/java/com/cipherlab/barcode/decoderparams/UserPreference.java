// Stand-in of the CipherLab barcode SDK (device maker's, not served by any registry), for building
// and running off the device: only the members BarcodeManager uses.
package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.TriggerType;

// User settings, read and written through ReaderManager.Get_/Set_UserPreferences.
public class UserPreference {
    public TriggerType triggerMode = TriggerType.LevelMode;
}
