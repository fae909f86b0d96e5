/*
 * Lists the account's fax numbers and switches to the one tapped. A tap makes that number current,
 * drops all cached account data so nothing from the previous number is reused, and then finishes
 * with result 27.
 */
package com.j2.fax.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.adapter.MailboxesListAdapter;
import com.j2.fax.cache.CacheController;
import com.j2.fax.struct.ApiCallInfo;

public class SwitchMailboxes extends FaxListActivity {

	private ListView listView;
	private MailboxesListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switch_mailboxes);
		super.setScreenName(11);

		setupAdapter();
		
		actionBar.setTitle("Fax Numbers");

	}

	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiResult) {
	}

	private void setupAdapter() {
		adapter = new MailboxesListAdapter(this);
		adapter.notifyDataSetChanged();
		
		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	 @Override
        public void onItemClick(AdapterView<?> lv, View v, int position, long id)
            {
        	 	// The tapped position indexes the array form of mailboxDidList, so the adapter's
        	 	// rows must be in the same order as that collection.
        	 	Main.setEfaxNumber(Main.mailboxDidList.toArray()[position].toString());
                CacheController.clearAllCachedAccountData();
        	 	setResult(27);
				finish();
            }
        });
	}
}
