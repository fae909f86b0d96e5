package com.j2.fax.struct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One attachment of an outgoing fax: the file to upload, its thumbnail and how it was added. It is
 * saved with the outgoing fax cache, the thumbnail as PNG bytes.
 */
public class FaxUploadPage implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum UploadTypes {FILE_ATTACHMENT, CAMERA_IMAGE}

    private final String attachmentPath;
    private transient Bitmap thumbnail;
    private final boolean isPortraitAttachment;
    private final UploadTypes uploadType;
    /**
     * False while the row is being dragged to a new position.
     */
    private boolean isRowVisible = true;

    public FaxUploadPage(String attachmentPath, Bitmap thumbnail, boolean isPortraitAttachment, UploadTypes uploadType) {
        this.attachmentPath = attachmentPath;
        this.thumbnail = thumbnail;
        this.isPortraitAttachment = isPortraitAttachment;
        this.uploadType = uploadType;
    }

    /**
     * For pages added without the portrait flag, e.g. camera images.
     */
    public FaxUploadPage(String attachmentPath, Bitmap thumbnail, UploadTypes uploadType) {
        this(attachmentPath, thumbnail, false, uploadType);
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public Uri getAttachmentUri() {
        return Uri.parse(attachmentPath);
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public boolean isCameraAttachment() {
        return uploadType == UploadTypes.CAMERA_IMAGE;
    }

    public boolean isFileAttachment() {
        return uploadType == UploadTypes.FILE_ATTACHMENT;
    }

    public boolean isRowVisible() {
        return isRowVisible;
    }

    public void setIsRowVisible(boolean isRowVisible) {
        this.isRowVisible = isRowVisible;
    }

    /**
     * Two pages are the same attachment when they upload the same file.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FaxUploadPage)) {
            return false;
        }
        String otherPath = ((FaxUploadPage) o).attachmentPath;
        return attachmentPath == null ? otherPath == null : attachmentPath.equals(otherPath);
    }

    @Override
    public int hashCode() {
        return attachmentPath == null ? 0 : attachmentPath.hashCode();
    }

    @Override
    public String toString() {
        return "FaxUploadPage{" + attachmentPath + ", " + uploadType + "}";
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] png = null;
        if (thumbnail != null && !thumbnail.isRecycled()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            png = bytes.toByteArray();
        }
        out.writeObject(png);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] png = (byte[]) in.readObject();
        thumbnail = (png != null) ? BitmapFactory.decodeByteArray(png, 0, png.length) : null;
    }
}
