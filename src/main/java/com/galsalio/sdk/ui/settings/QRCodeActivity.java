package com.galsalio.sdk.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galsalio.sdk.logging.DefaultLogger;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a QR code with the camera and returns its text as the data URI of a RESULT_OK;
 * UserSettingsActivity opens the voucher screen when the URI has target=voucher.
 */
public class QRCodeActivity extends Activity implements ZXingScannerView.ResultHandler {

    private static final String TAG = DefaultLogger.makeLogTag(QRCodeActivity.class);
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        DefaultLogger.d(TAG, "Scanned " + rawResult.getBarcodeFormat() + ": " + rawResult.getText());
        Intent data = new Intent();
        data.setData(Uri.parse(rawResult.getText()));
        setResult(RESULT_OK, data);
        finish();
    }
}
