package com.j2.fax.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.Fragment;

import com.j2.fax.R;
import com.j2.fax.fragment.CreateSignatureWithCameraFragment;

import java.io.FileOutputStream;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Toolbar activity showing a CreateSignatureWithCameraFragment. It also shrinks each captured
 * photo to the preview size before the fragment shows it.
 */
public class CreateSignatureWithCameraActivity extends AbstractActivityWithToolBar {
    @Override
    protected Fragment createFragment() {
        return new CreateSignatureWithCameraFragment();
    }

    /**
     * Rewrites the JPEG at path, decoded at the largest power-of-two reduction that still covers
     * width x height, off the main thread; then the fragment restarts the camera preview and shows
     * the new picture.
     */
    public void startCameraBitmapConversion(final String path, final int width, final int height) {
        Observable.fromCallable(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= Math.max(width, 1)
                    && options.outHeight / (sampleSize * 2) >= Math.max(height, 1)) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                FileOutputStream out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bitmap.recycle();
            }
            return path;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(convertedPath -> {
                    CreateSignatureWithCameraFragment fragment = (CreateSignatureWithCameraFragment)
                            getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
                    if (fragment != null) {
                        fragment.handleCameraBitmapConversion();
                    }
                }, Throwable::printStackTrace);
    }
}
