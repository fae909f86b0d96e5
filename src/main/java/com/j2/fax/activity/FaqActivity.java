/*
 * Sets up the FAQ screen: the activity uses the navigation-drawer layout and fills its list
 * fragment with the FAQ titles from resources. A tap builds an intent holding the title and the
 * description found at the same position in two parallel string arrays, so the two arrays must
 * stay aligned.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.j2.fax.R;
import com.j2.fax.fragment.FaqDetailsFragment;

/**
 * The FAQ list (R.array.faq_titles), reached from the navigation drawer; an entry opens
 * FaqDetailsActivity with its text from R.array.faq_descriptions.
 */
public class FaqActivity extends AbstractActivityWithToolBar {

    @Override
    protected Fragment createFragment() {
        return new FaqListFragment();
    }

    @Override
    protected int getLayoutResId() {
        // This layout provides the drawer_layout that initNavDrawer looks up; a layout without it
        // gets no drawer.
        return R.layout.activity_nav_drawer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_faq);
        // initNavDrawer searches the view hierarchy for drawer_layout, so it has to run after
        // super.onCreate.
        initNavDrawer();
    }

    public static class FaqListFragment extends ListFragment {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                    getResources().getStringArray(R.array.faq_titles)));
        }

        @Override
        public void onListItemClick(ListView listView, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), FaqDetailsActivity.class);
            intent.putExtra(FaqDetailsFragment.FAQ_DETAIL_TITLE, getResources().getStringArray(R.array.faq_titles)[position]);
            // The same position indexes faq_descriptions, so it needs at least as many entries as
            // faq_titles, in the same order; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            intent.putExtra(FaqDetailsFragment.FAQ_DETAIL_DESCRIPTION, getResources().getStringArray(R.array.faq_descriptions)[position]);
            startActivity(intent);
        }
    }
}
