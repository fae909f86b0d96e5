/*
 * Records a finger-drawn signature and uploads it as a PNG. onCreate reads the signature count
 * that goes into the name. Save runs only once the view holds a stroke: the drawing is written to
 * newFingerSignature.png in the save directory, then uploaded on an IO thread, with the reply
 * handled on the main thread. Success sets result 1, clears the signature cache and finishes.
 * onDestroy deletes that same PNG whatever the outcome.
 */
package com.j2.fax.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.util.DownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The user draws a signature with a finger; Save uploads it as a new signature named "Signature"
 * plus the "signatureCount" extra, as the camera screen does, and returns result 1.
 */
public class FingerSigningActivity extends FaxActionBarActivity {
    private static final String LOG_TAG = "FingerSigningActivity";

    private SignatureView signatureView;
    private int signatureCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signatureView = new SignatureView(this);
        setContentView(signatureView);
        setTitleAndHomeIconEnabled(getString(R.string.create_signature_title));
        // Without the extra the count is 0, so the upload is named "Signature0".
        signatureCount = getIntent().getIntExtra("signatureCount", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.Signature_Save).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.Signature_Save) {
            // The flag turns true only on a finger move, so a tap that never moves is treated as
            // no signature and brings up the error toast.
            if (signatureView.hasSignature()) {
                GoogleAnalyticsTrackingHelper.sendEvent(this, "View Fax", "Finger Signature - Save", "Create Finger Signature", 0L);
                saveNewSignature("Signature" + signatureCount);
            } else {
                ToastHelper.toastAlert(R.string.create_signature_no_signature_yet_error).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temporary PNG that saveNewSignature writes. It runs whether the upload
        // succeeded, failed or never started.
        new File(DownloadUtils.getSaveDirectoryPath() + "newFingerSignature.png").delete();
    }

    /**
     * Writes the drawing as a PNG and uploads it under sigName.
     */
    private void saveNewSignature(String sigName) {
        File directory = new File(DownloadUtils.getSaveDirectoryPath());
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // A fixed file name, so each save overwrites the previous drawing.
        File signatureFile = new File(directory, "newFingerSignature.png");
        try {
            FileOutputStream out = new FileOutputStream(signatureFile);
            // PNG is lossless, so the quality argument of 100 has no effect. The bitmap is the
            // view's current size.
            signatureView.getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stream is closed before the upload below reads the file.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.toastAlert(R.string.toast_create_signature_error).show();
            return;
        }

        // The dialog is closed in onNext or onCompleted on success. On failure it is left to
        // apiRequestExceptionHandle.
        showProgressDialog(getString(R.string.api_saving_new_signature_from_camera));
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/png"), signatureFile);
        Main.getMyAccountInterface().storeOvrly(sigName, requestFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericMyAccountResponse>() {
                    @Override
                    public void onCompleted() {
                        closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Create Signature - Finger", null, 0L);
                        apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GenericMyAccountResponse response) {
                        closeProgressDialog();
                        // Success needs a non-null response, result and return code, and a code of
                        // exactly 1. Any other reply keeps the screen open with an error toast, so
                        // the user can save again.
                        if (response != null && response.getApiResult() != null && response.getApiResult().getReturnCode() != null
                                && response.getApiResult().getReturnCode() == 1) {
                            setResult(1);
                            // The cached signature data is cleared only after the server accepted
                            // the new signature.
                            CacheController.clearCachedData(CacheController.SIGNATURE_HASH_CACHE);
                            ToastHelper.toastAlert(R.string.toast_create_signature_success).show();
                            finish();
                        } else {
                            ToastHelper.toastAlert(R.string.toast_create_signature_error).show();
                        }
                    }
                });
    }

    /**
     * Black strokes drawn by touch on a white page.
     */
    static class SignatureView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean hasSignature = false;

        SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // A 4 dp stroke converted to pixels; at density 2.0 this gives 8 px.
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        }

        boolean hasSignature() {
            return hasSignature;
        }

        Bitmap getSignatureBitmap() {
            // createBitmap throws for a zero width or height, so this needs the view to have been
            // laid out. draw runs onDraw, so the white background is part of the PNG.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Each DOWN starts a new subpath with moveTo, so separate strokes are not joined by a
            // line.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
                hasSignature = true;
            } else {
                // UP, CANCEL and any other action return false and add nothing to the path.
                return false;
            }
            invalidate();
            return true;
        }
    }
}
