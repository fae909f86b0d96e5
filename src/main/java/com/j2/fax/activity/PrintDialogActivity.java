package com.j2.fax.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;

import com.j2.fax.R;
import com.j2.fax.helper.ToastHelper;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints a fax PDF through the system print dialog. Started from the fax viewer's share chooser
 * with the PDF's path as data and the extras "Title" (the print job's name) and "PageCount".
 * The screen closes once the print dialog is done with the document.
 */
public class PrintDialogActivity extends Activity {
    private static final String LOG_TAG = "PrintDialogActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() == null || getIntent().getData().getPath() == null) {
            ToastHelper.toastAlert(R.string.toast_print_fax_failed).show();
            finish();
            return;
        }
        String pdfPath = getIntent().getData().getPath();
        String title = getIntent().getStringExtra("Title");
        int pageCount = getIntent().getIntExtra("PageCount", PrintDocumentInfo.PAGE_COUNT_UNKNOWN);

        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        printManager.print(title, new PdfDocumentAdapter(pdfPath, title, pageCount), null);
    }

    /**
     * Hands the PDF file to the print framework as it is.
     */
    private class PdfDocumentAdapter extends PrintDocumentAdapter {
        private final String pdfPath;
        private final String title;
        private final int pageCount;

        PdfDocumentAdapter(String pdfPath, String title, int pageCount) {
            this.pdfPath = pdfPath;
            this.title = title;
            this.pageCount = pageCount;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(title + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount)
                    .build();
            // The file does not depend on the print attributes, so only the first layout changes it.
            callback.onLayoutFinished(info, oldAttributes == null);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            try (InputStream in = new FileInputStream(pdfPath);
                 OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                IOUtils.copy(in, out);
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                Log.e(LOG_TAG, "Writing " + pdfPath + " for printing failed", e);
                callback.onWriteFailed(e.getMessage());
            }
        }

        @Override
        public void onFinish() {
            finish();
        }
    }
}
