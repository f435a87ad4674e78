package com.fenrifen.dinneranddarts;

import com.journeyapps.barcodescanner.CaptureActivity;

/** QR capture screen for registration codes; ScanOptions.setCaptureActivity names it. */
public final class RegistrationCaptureActivity extends CaptureActivity {
}
