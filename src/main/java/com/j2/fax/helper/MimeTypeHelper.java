package com.j2.fax.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.j2.fax.Main;
import com.j2.fax.util.Keys;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * MIME types and extensions of attachments, and which of them can be faxed.
 */
public class MimeTypeHelper {

    /**
     * Extensions the fax service converts: documents, spreadsheets, presentations, text and images.
     */
    private static final List<String> SEND_FAX_EXTENSIONS = Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "ps", "html", "htm",
            "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff");

    /**
     * Lower-case extension after the last dot of the file name, "" when there is none.
     */
    public static String getExtensionFromPath(String path) {
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * Null when the extension is unknown.
     */
    public static String getMimeTypeFromExtension(String extension) {
        if (extension == null) {
            return null;
        }
        extension = extension.toLowerCase(Locale.US);
        if (Keys.Constants.POSTSCRIPT_EXTENSION.equals(extension)) {
            return Keys.Constants.POSTSCRIPT_MIMETYPE;
        }
        if (Keys.Constants.RICH_TEXT_FORMAT_EXTENSION.equals(extension)) {
            return Keys.Constants.MSWORD_MIMETYPE;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Null when the type is unknown.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        if (Keys.Constants.POSTSCRIPT_MIMETYPE.equals(mimeType)) {
            return Keys.Constants.POSTSCRIPT_EXTENSION;
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    public static String getMimeTypeFromPath(String path) {
        return getMimeTypeFromExtension(getExtensionFromPath(path));
    }

    /**
     * Type of a file to upload; unknown files go as generic binary data.
     */
    public static String getMimeType(String path) {
        String mimeType = getMimeTypeFromPath(path);
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    /**
     * A content URI asks its provider, a file URI goes by its extension.
     */
    public static String getMimeTypeFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            return Main.getContext().getContentResolver().getType(uri);
        }
        return getMimeTypeFromPath(uri.getPath());
    }

    public static boolean isFileSupportedForSendFax(String path) {
        return SEND_FAX_EXTENSIONS.contains(getExtensionFromPath(path));
    }

    /**
     * Whether a file of this type can be faxed (its extension is one the service converts).
     */
    public static boolean isValidMimeType(Uri uri) {
        String extension = getExtensionFromMimeType(getMimeTypeFromUri(uri));
        if (extension == null) {
            extension = getExtensionFromPath(uri.getPath());
        }
        return SEND_FAX_EXTENSIONS.contains(extension.toLowerCase(Locale.US));
    }

    /**
     * Whether an installed app can show a file of this type: asks the package manager with a test
     * file name carrying the extension.
     */
    public static boolean isMimeTypeAvailableToViewFax(Context context, String mimeType, String extension) {
        File testFile = new File(context.getCacheDir() + Keys.Constants.FILE_TESTER_TEMP_FILENAME + extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(testFile), mimeType);
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
