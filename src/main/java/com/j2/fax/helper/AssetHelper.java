package com.j2.fax.helper;

import com.j2.fax.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files bundled in the app's assets.
 */
public class AssetHelper {

    /**
     * The whole asset as UTF-8 text, "" when it cannot be read.
     */
    public static String readFromAsset(String fileName) {
        try (InputStream in = Main.getContext().getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
