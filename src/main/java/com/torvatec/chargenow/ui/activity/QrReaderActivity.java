package com.torvatec.chargenow.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;

import com.torvatec.chargenow.R;
import com.torvatec.chargenow.data.enums.FragmentTag;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.io.IOException;

/**
 * Activity to show the camera with the qr reader
 */
public class QrReaderActivity extends NoLeftMenuActivity implements
        QRCodeReaderView.OnQRCodeReadListener, SurfaceHolder.Callback {

    private static final int QR_CODE = 1;
    private static final String EVSEID_TEXT = "evseid=";
    private QRCodeReaderView qrdecoderview;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    Camera.Parameters params;
    private boolean isTurnedOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_reader);
        initializeViews();
    }

    private void initializeViews() {
        qrdecoderview = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        qrdecoderview.setOnQRCodeReadListener(this);
        mHolder = qrdecoderview.getHolder();
        mHolder.addCallback(this);
        ImageButton torch = (ImageButton) findViewById(R.id.torch);
        // The torch button is only visible when the device reports a camera flash, so the flash
        // toggles can only be reached on such devices.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            torch.setVisibility(View.VISIBLE);
        } else {
            torch.setVisibility(View.GONE);
        }
        torch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isTurnedOn follows the last mode this screen set.
                if (!isTurnedOn) {
                    turnOnFlash();
                } else {
                    turnOffFlash();
                }
            }
        });
    }

    private void turnOnFlash() {
        qrdecoderview.setTorchEnabled(true);
        isTurnedOn = true;
    }

    private void turnOffFlash() {
        qrdecoderview.setTorchEnabled(false);
        isTurnedOn = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The reader view opens the camera and shows its preview on this surface itself.
        mHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the references are dropped here; the camera belongs to qrdecoderview's camera
        // manager.
        mCamera = null;
        mHolder = null;
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("text", extractEvseId(text));
        // QR_CODE (1) is sent as the result code in place of RESULT_OK, so the caller has to check
        // for 1.
        setResult(QR_CODE, resultIntent);
        onBackPressed();
    }

    /**
     * Method to extract the Evseid using the qrcode
     *
     * @param url the scanned qr code
     * @return the evseid
     */
    private String extractEvseId(String url) {
        // For "a?evseid=X1", indexOf gives 2 and adding 7 gives 9, so the result is "X1".
        // Everything after the marker is returned, including any later parameters. A code without
        // the marker is taken whole as the EVSE id.
        if (url.indexOf(EVSEID_TEXT) < 0) {
            return url;
        }
        int startEvseId = url.indexOf(EVSEID_TEXT) + EVSEID_TEXT.length();
        return url.substring(startEvseId);
    }

    public void cameraNotFound() {
        Log.e(FragmentTag.QR_READER.toString(), "ERROR: Camera not found");
    }

    public void QRCodeNotFoundOnCamImage() {
        Log.e(FragmentTag.QR_READER.toString(), "Code Not Found");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview runs only while the screen is resumed and is stopped again in onPause.
        qrdecoderview.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        qrdecoderview.stopCamera();
    }
}
