/*
 * Lets the user pick a destination folder for fax messages, or sends them straight to trash, then
 * calls the move API and updates the local cache. onCreate reads the message IDs, source folder
 * and mode flags from the launching intent. In delete mode it calls moveFax at once with the trash
 * folder; otherwise it shows the picker, and onResume fills it from the cached folders so that a
 * row click calls moveFax. rxMoveFax maps the folder name to its API form and runs the request on
 * an IO thread, delivering the response on the main thread. onMoveMessageResponse then rewrites
 * each message's cached folder, adjusts both folder totals and finishes with a result code.
 */
package com.j2.fax.dialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.Folders;
import com.j2.fax.dbcache.FoldersEntity;
import com.j2.fax.http.Url;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.util.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

import retrofit2.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Result codes returned to the caller: 138 with skip_next_get_messages on cancel, 1 on a
 * successful move, and 0 when the request fails or the API reports anything other than "1".
 */
public class MoveToFolderPopup extends ListActivity {
    private static final String TAG = "MoveToFolderPopup";
    private static final String LOG_TAG = "MoveToFolderPopup";

    private ImageButton cancelButton;
    /**
     * Taken as-is from the "MessageIds" extra and passed unchanged to the move API.
     */
    private String messageIds;
    /**
     * When true, no layout is inflated and the messages go straight to trash.
     */
    private Boolean isDelete;
    /**
     * When true, the source folder stays in the destination list.
     */
    private Boolean isSearchMode;
    /**
     * Read from the "FromFolderId" extra, but compared against localized folder names and used as
     * the key whose cached total is reduced after a move.
     */
    private String fromFolderName;
    /**
     * Backs the list adapter, so a clicked row position indexes straight into it.
     */
    private ArrayList<String> folderList;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before any other work so that code reading Main.currentActivity refers to this
        // popup.
        Main.currentActivity = this;
        // The launching intent must carry extras; the picker path relies on MessageIds and
        // FromFolderId being set.
        Bundle bundle = getIntent().getExtras();
        messageIds = bundle.getString("MessageIds");
        fromFolderName = bundle.getString("FromFolderId");
        // getBoolean returns false for a missing key, so an intent without isDelete opens the
        // picker.
        isDelete = bundle.getBoolean("isDelete");
        isSearchMode = bundle.getBoolean("isSearchMode");

        // Delete mode skips setContentView; the activity stays open until the move response or
        // error handler finishes it.
        if (isDelete) {
            moveFax(messageIds, getString(R.string.api_trash_folder));
        } else {
            setContentView(R.layout.popup_move_to_folder);
            initFields();
            initListeners();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, delete mode included, but the list is bound only when folders
        // exist and this is not a delete.
        CharSequence[] foldersArr = getFolderCharSequenceArrForMove();
        if (foldersArr != null && !isDelete) {
            // Show the move to modal
            folderList = new ArrayList<>(foldersArr.length);
            for (CharSequence folder : foldersArr) {
                try {
                    Log.d(LOG_TAG, "folder : " + folder);
                    // A folder named Documents, matched without regard to case, is dropped here on
                    // top of the folders already hidden by getFolderCharSequenceArrForMove.
                    if (folder != null && !folder.toString().equalsIgnoreCase("Documents")) {
                        folderList.add(folder.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Add our list of folder names and bind them to the view
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.tag_list_row, R.id.text1, folderList);
            getListView().setAdapter(adapter);


        }
    }

    private void initFields() {
        cancelButton = findViewById(R.id.ib_status_dismissButton);
    }

    private void initListeners() {
        // Cancel reuses the launching intent with skip_next_get_messages set and returns code 138,
        // so the caller can tell a cancel apart from a move.
        cancelButton.setOnClickListener(view -> {
            Intent replyIntent = getIntent();

            replyIntent.putExtra("skip_next_get_messages", true);
            setResult(138, replyIntent);
            finish();
        });

        // Names in folderList are display names; rxMoveFax converts them to their API form.
        getListView().setOnItemClickListener((parent, view1, position, id) ->
                moveFax(messageIds, folderList.get(position)));
    }

    private void moveFax(String messageIds, String destFolder) {
        Log.d(TAG, "moveFax() called with: messageIds = [" + messageIds + "], destFolder = [" + destFolder + "]");
        // Both the delete path and row clicks come through here.
        rxMoveFax(messageIds, destFolder);
    }
    /**
     * Api call to move a fax to a different folder
     */
    private Subscription rxMoveFax(String messageId, final String toFolder) {
        Log.d(TAG, "rxMoveFax() called with: messageId = [" + messageId + "], toFolder = [" + toFolder + "]");
        // A destination equal to the localized trash name shows the delete text; any other
        // destination shows the move text.
        final String progressMessageText = toFolder.equals(getString(R.string.trash_folder)) ? getString(R.string.api_delete_messages) : getString(R.string.api_move_messages);
        FaxActionBarActivity.showProgressDialog(progressMessageText);
        final String encodedToFolder;
        // Localized trash and inbox names are swapped for their API equivalents, and every other
        // name is URL-encoded.
        if (toFolder.equals(getString(R.string.trash_folder))) {
            encodedToFolder = getString(R.string.api_trash_folder);
        } else if (toFolder.equals(getString(R.string.inbox))) {
            encodedToFolder = getString(R.string.api_inbox);
        } else {
            encodedToFolder = Url.urlEncode(toFolder);
        }
        // The account number is URL-encoded as well; the request runs on the IO scheduler and the
        // callbacks run on the main thread, where the dialog and views can be touched.
        return Main.getMyAccountInterface().moveMessage(Url.urlEncode(Main.getEfaxNumber()), messageId, encodedToFolder)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<GenericVersionAndResultResponse>>() {

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted() called");
                        // onNext runs before this, so onMoveMessageResponse has usually already
                        // called finish by the time the progress dialog closes.
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Rx onError(): " + e.getMessage());
                        e.printStackTrace();
                        // On a failed request the shared handler reports the error, then the popup
                        // closes with result 0 so the caller treats the move as not done.
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                        FaxActionBarActivity.closeProgressDialog();
                        MoveToFolderPopup.this.setResult(0);
                        MoveToFolderPopup.this.finish();
                    }

                    @Override
                    public void onNext(Response<GenericVersionAndResultResponse> genericVersionAndResultResponse) {
                        Log.d(TAG, "moveFax() moveMessageResponse Result: " + genericVersionAndResultResponse.body().getResult());
                        onMoveMessageResponse(genericVersionAndResultResponse, toFolder);
                    }

                });
    }

    /**
     * Handle response from the Move Message API Call
     */
    private void onMoveMessageResponse(Response<GenericVersionAndResultResponse> genericVersionAndResultResponse, String destFolder) {
        Log.d(TAG, "onMoveMessageResponse() called with: genericVersionAndResultResponse = [" + genericVersionAndResultResponse + "], destFolder = [" + destFolder + "]");

        String result = genericVersionAndResultResponse.body().getResult();
        // Only the exact string "1" counts as success; null, empty or any other value takes the
        // cancelled branch.
        if (result != null && !result.isEmpty() && result.equals("1")) {
            // result came back good, map the api inbox folder to the local inbox name
            if (getResources().getString(R.string.api_inbox).equalsIgnoreCase(destFolder))
                destFolder = getResources().getString(R.string.inbox);
            // The IDs are read back from the messageId query parameter of the URL that was
            // actually requested, then decoded and split on commas; for example, messageId=12%2C34
            // gives two IDs, 12 and 34.
            String messageUrl = genericVersionAndResultResponse.raw().request().url().toString();
            String messageIds = URLDecoder.decode(StringUtils.getQueryStringParamValue(messageUrl, "messageId"));
            String[] messageIdArray = messageIds.split(",");
            if (messageIdArray.length > 0) {
                for (String messageId : messageIdArray) {
                    // Each ID is moved to destFolder in the cache under the current account
                    // number.
                    Main.getDbCacheController().updateMessageFolder(Main.getEfaxNumber(), messageId, destFolder);
                }
            }
            // increase destination folder total count and decrease source folder total count by number of moved messages

            Integer count = Main.getDbCacheController().getTotalMessageCount(Main.getEfaxNumber(), destFolder);
            // Example: a destination total of 5, a source total of 10 and two IDs moved give a
            // destination total of 7 and a source total of 8, while a destination total of 0 stays
            // 0.
            Integer countOld = Main.getDbCacheController().getTotalMessageCount(Main.getEfaxNumber(), fromFolderName);
            // A folder not listed yet (total 0) keeps its total, so it is fetched in full when opened.
            if (count > 0) Main.getDbCacheController().setTotalMessageCount(Main.getEfaxNumber(), destFolder, count + messageIdArray.length);
            Main.getDbCacheController().setTotalMessageCount(Main.getEfaxNumber(), fromFolderName, countOld - messageIdArray.length);
            // Result 1 tells the caller that the move succeeded and the cache was updated.
            setResult(1);
            finish();
        } else {
            // assume error and set result not ok
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Gets the folder names a message can be moved to
     */
    private CharSequence[] getFolderCharSequenceArrForMove() {
        // get list of folders
        ArrayList<FoldersEntity> list = Main.getDbCacheController().getFolders(Main.getEfaxNumber());

        // size starts at the cached folder count and drops by one for each hidden folder, so the
        // array below is sized for the folders that are kept.
        int size = list.size();
        // With no cached folders this returns null, which onResume treats as nothing to show.
        if (size > 0) {
            for (int i = 0; i < list.size(); i++) {
                // Sent and signed-docs folders are hidden in every mode; the source folder,
                // matched by its localized name, is hidden only outside search mode.
                if (getString(R.string.sent_folder).equalsIgnoreCase(list.get(i).getFolderName())
                        || getString(R.string.signed_docs_folder).equalsIgnoreCase(list.get(i).getFolderName())) {
                    // hide the sent folder and document folder
                    size--;
                } else if (!isSearchMode && fromFolderName.equalsIgnoreCase(Folders.getLocalizedFolderName(list.get(i).getFolderName()))) {
                    // hide the source folder
                    size--;
                }
            }
            CharSequence[] folders = new CharSequence[size];
            int nIndex = 0;
            // Example, not search mode, folders A, Sent, B, C, D, source X: size is 5 - 1 = 4,
            // so A, B, C and D land at 0, 1, 2 and 3. With source B instead, size is 3 and
            // A, C and D fill 0, 1 and 2.
            for (int i = 0; i < list.size(); i++) {
                // don't add the sent folder or signature docs folder
                String thisFolderName = list.get(i).getFolderName();
                // These are the counting loop's conditions written as their negation, so the
                // number of folders kept matches size.
                if (!getString(R.string.sent_folder).equalsIgnoreCase(thisFolderName)
                        && !getString(R.string.signed_docs_folder).equalsIgnoreCase(thisFolderName)
                        && (!fromFolderName.equalsIgnoreCase(Folders.getLocalizedFolderName(thisFolderName)) || isSearchMode)) {
                    // position shifted back by the number of skipped folders
                    int newIndex = i - nIndex;
                    // newIndex counts the kept folders before this one, so with matching
                    // conditions it stays below size.
                    if (newIndex < size) {
                        folders[newIndex] = thisFolderName;
                    }
                } else {
                    // nIndex counts the folders skipped so far, which makes i - nIndex the next
                    // free slot.
                    nIndex++;
                }
            }
            return folders;
        }
        return null;
    }

}
