// Stand-in of the CipherLab barcode SDK (device maker's, not served by any registry), for building
// and running off the device: only the members BarcodeManager uses.
package com.cipherlab.barcode.decoder;

// When the reader scans: while the trigger is held, or continuously.
public enum TriggerType {
    LevelMode,
    ContinuousMode
}
