package com.j2.fax.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the device address book through Android's contacts provider. A contact is identified by
 * its pid, the provider's contact _ID as a string.
 */
public class ContactsHelper {

    private final Context context;

    public ContactsHelper(Context context) {
        this.context = context;
    }

    /**
     * Fills names and pids as parallel lists with the device contacts, sorted by display name. A
     * non-null filter keeps only names containing it. Without the contacts permission it is asked
     * for and the lists stay empty.
     */
    public static void getContacts(Activity activity, String filter, ArrayList<String> names, ArrayList<String> pids) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_CONTACTS }, 0);
            return;
        }

        String selection = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL";
        String[] selectionArgs = null;
        if (filter != null) {
            selection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            selectionArgs = new String[] { "%" + filter + "%" };
        }

        Cursor cursor = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                pids.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the company of the contact, or null when none is stored.
     */
    public String getOrganization(String pid) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Organization.COMPANY },
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { pid, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE }, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds the contact's e-mail addresses (emails true) or phone numbers (emails false) to values,
     * and the matching type label ("Work", "Fax Work", ...) at the same index of types.
     */
    public void populateContactInformation(boolean emails, String pid, ArrayList<String> values, ArrayList<String> types) {
        Uri uri;
        String valueColumn, typeColumn, labelColumn, contactIdColumn;
        if (emails) {
            uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            valueColumn = ContactsContract.CommonDataKinds.Email.ADDRESS;
            typeColumn = ContactsContract.CommonDataKinds.Email.TYPE;
            labelColumn = ContactsContract.CommonDataKinds.Email.LABEL;
            contactIdColumn = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
        } else {
            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            valueColumn = ContactsContract.CommonDataKinds.Phone.NUMBER;
            typeColumn = ContactsContract.CommonDataKinds.Phone.TYPE;
            labelColumn = ContactsContract.CommonDataKinds.Phone.LABEL;
            contactIdColumn = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        }

        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { valueColumn, typeColumn, labelColumn },
                contactIdColumn + " = ?", new String[] { pid }, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(1);
                String label = cursor.getString(2);
                CharSequence typeLabel = emails
                        ? ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, label)
                        : ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label);
                values.add(cursor.getString(0));
                types.add(typeLabel.toString());
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the contact's photo, or null when it has none.
     */
    public static Bitmap getContactPhoto(ContentResolver contentResolver, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
        if (photoStream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(photoStream);
        } finally {
            try {
                photoStream.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }
}
