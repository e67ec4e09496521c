// Stand-in for the ZBar scanner library (com.dm.zbar.android.scanner.ZBarScannerActivity): shows
// the scanner layout and nothing else, as there is no camera to scan with. A test plays the scan
// by handing the caller RESULT_OK with the String extra "SCAN_RESULT" through Robolectric; Back
// gives RESULT_CANCELED.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_layout);
	}
}
