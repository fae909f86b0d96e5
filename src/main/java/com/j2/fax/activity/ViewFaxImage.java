/*
 * Reads the image path from the intent, titles the screen with the file name, and puts the bitmap
 * that BitmapUtil scales to the screen into the layout's image view.
 */
package com.j2.fax.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.j2.fax.R;
import com.j2.fax.util.BitmapUtil;

import java.io.File;

/**
 * Shows an attached image (path in the "viewFaxImageFilename" extra) fitted to the screen.
 */
public class ViewFaxImage extends FaxActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_fax_image);

        String filename = getIntent().getStringExtra("viewFaxImageFilename");
        // Only the last path segment becomes the title: a path ending in scan.jpg shows scan.jpg.
        setTitleAndHomeIconEnabled(new File(filename).getName());

        ImageView image = (ImageView) findViewById(R.id.iv_view_fax_image);
        image.setImageBitmap(BitmapUtil.getBitmapFitToScreen(Uri.parse(filename)));
    }
}
