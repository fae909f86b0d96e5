package com.j2.fax.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.struct.Folder;

import java.util.ArrayList;

/**
 * Folder list screen, plus the mapping between the folder names shown to the user and the names
 * the server API uses (the system folders differ, custom folders are the same in both).
 */
public class Folders extends ListActivity {

    private final ArrayList<String> folderNames = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * @return the API name of a displayed folder name; other names come back unchanged.
     */
    public static String getApiFolderName(String folderName) {
        Context context = Main.getContext();
        if (context.getString(R.string.inbox).equals(folderName)) {
            return context.getString(R.string.api_inbox);
        } else if (context.getString(R.string.sent_folder).equals(folderName)) {
            return context.getString(R.string.api_sent_folder);
        } else if (context.getString(R.string.trash_folder).equals(folderName)) {
            return context.getString(R.string.api_trash_folder);
        } else if (context.getString(R.string.signed_docs_folder).equals(folderName)) {
            return context.getString(R.string.api_signed_docs_folder);
        } else if (context.getString(R.string.statements_folder).equals(folderName)) {
            return context.getString(R.string.api_statements_folder);
        }
        return folderName;
    }

    /**
     * @return the displayed name of an API folder name; other names come back unchanged.
     */
    public static String getLocalizedFolderName(String apiFolderName) {
        Context context = Main.getContext();
        if (context.getString(R.string.api_inbox).equals(apiFolderName)) {
            return context.getString(R.string.inbox);
        } else if (context.getString(R.string.api_sent_folder).equals(apiFolderName)) {
            return context.getString(R.string.sent_folder);
        } else if (context.getString(R.string.api_trash_folder).equals(apiFolderName)) {
            return context.getString(R.string.trash_folder);
        } else if (context.getString(R.string.api_signed_docs_folder).equals(apiFolderName)) {
            return context.getString(R.string.signed_docs_folder);
        } else if (context.getString(R.string.api_statements_folder).equals(apiFolderName)) {
            return context.getString(R.string.statements_folder);
        }
        return apiFolderName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.currentActivity = this;
        adapter = new ArrayAdapter<>(this, R.layout.tag_list_row, R.id.text1, folderNames);
        setListAdapter(adapter);
        showFolders();
    }

    /**
     * Called when a folder list request made in the background has finished: 1 means the folder
     * cache was refreshed.
     */
    public void handleCompletedApiCall(int statusCode) {
        if (statusCode == 1) {
            showFolders();
        } else {
            ToastHelper.toastAlert(R.string.toast_servererror).show();
        }
    }

    private void showFolders() {
        folderNames.clear();
        for (Folder folder : CacheController.getFolderListCache().getFolderList()) {
            folderNames.add(getLocalizedFolderName(folder.folderName()));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String folderName = folderNames.get(position);
        Intent intent = new Intent(this, ViewFaxesActivity.class);
        intent.putExtra("folderPath", folderName);
        intent.putExtra("folderName", folderName.equals(getString(R.string.trash_folder))
                ? getString(R.string.api_trash_folder) : folderName);
        intent.putExtra("currentStart", 0);
        intent.putExtra("is_home", false);
        startActivityForResult(intent, 22);
    }
}
