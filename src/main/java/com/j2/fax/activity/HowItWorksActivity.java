package com.j2.fax.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j2.fax.R;
import com.j2.fax.struct.ApiCallInfo;

public class HowItWorksActivity extends FaxActivity {

    private static final String LOG_TAG = "HowItWorksActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews looks up views by id, so it must run after the layout is set.
        setContentView(R.layout.how_it_works_layout);
        initViews();
        setTitleAndHomeIconEnabled(getString(R.string.how_it_works_title));
    }

    private void initViews() {
        initHowItWorksRow(R.id.how_it_works_1, R.drawable.how_it_works_image_1,
                "1", getString(R.string.how_it_works_1_title), getString(R.string.how_it_works_1_content));

        initHowItWorksRow(R.id.how_it_works_2, R.drawable.how_it_works_image_2, "2",
                getString(R.string.how_it_works_2_title), getString(R.string.how_it_works_2_content));

        initHowItWorksRow(R.id.how_it_works_3, R.drawable.how_it_works_image_3,
                "3", getString(R.string.how_it_works_3_title), getString(R.string.how_it_works_3_content));
    }

    /**
     * accepts two strings and returns a Spannable that applies a separate appearance to each of them
     *
     * @param title   string shown first, styled as a title
     * @param content string shown after the title, styled as body text
     * @return custom Spannable that includes both appearances
     */
    private Spannable customStringBuilder(String title, String content) {

        // Title and content share one string so a single TextView shows both. The span ranges
        // below index into it: a 4-char title with a 20-char content gives the title 0..4 and the
        // content 4..24.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(title + content);
        TextAppearanceSpan titleSpan = new TextAppearanceSpan(this, R.style.BasicText_Red);
        TextAppearanceSpan titleContent = new TextAppearanceSpan(this, R.style.BasicText_Inverse);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from taking on the span's
        // style.
        stringBuilder.setSpan(titleSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(titleContent, title.length(), title.length() + (content.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return stringBuilder;
    }

    /**
     * initHowItWorksRow fills the layout of one step in How it works
     *
     * @param rowId            layout id
     * @param drawable         represent icon resource which will locate in each row
     * @param number           the number of the step
     * @param title            the title of the step
     * @param content          the content for each step
     */
    private void initHowItWorksRow(int rowId, int drawable, String number, String title, String content) {
        RelativeLayout howItWorksRow;
        TextView howItWorksNumber;
        TextView howItWorksContent;
        ImageView howItWorksImage;

        // All three rows reuse the same child ids, so children are looked up inside the row.
        // Looking them up on the activity would return the first row's views every time.
        howItWorksRow = (RelativeLayout) findViewById(rowId);
        howItWorksNumber = (TextView) howItWorksRow.findViewById(R.id.how_it_works_number);
        howItWorksContent = (TextView) howItWorksRow.findViewById(R.id.how_it_works_content);
        howItWorksImage = (ImageView) howItWorksRow.findViewById(R.id.how_it_works_row_image);

        howItWorksNumber.setText(number);
        howItWorksContent.setText(customStringBuilder(title, content));
        howItWorksImage.setImageResource(drawable);

    }

    /**
     * This screen handles no API results, so any that arrive here are ignored.
     */
    @Override
    public void apiRequestPostProcessing(ApiCallInfo apiResult) {
        // do nothing
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        invalidateDefaultMenu(menu);
        return true;
    }

}
