package com.ellazo.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR code scanner the login opens: the camera scanner of the zxing embedded library, declared
 * as the app's own activity. The scanned text returns on IntentIntegrator.REQUEST_CODE (49374).
 */
public class ActivityQRScanner extends CaptureActivity {
}
