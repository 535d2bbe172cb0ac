// Stand-in of the CipherLab barcode SDK (device maker's, not served by any registry), for building
// and running off the device: only the members BarcodeManager uses.
package com.cipherlab.barcode.decoder;

// How the reader hands a decoded code to the app: not as keystrokes, or through its input method.
public enum KeyboardEmulationType {
    None,
    InputMethod
}
