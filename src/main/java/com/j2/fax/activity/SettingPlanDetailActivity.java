package com.j2.fax.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.rest.models.response.GetOfferCodeDetailResponse;

/**
 * The account's current plan (from settings): free or paid, with the monthly fee and the pages
 * included, read from the offer code details cached in the local database.
 */
public class SettingPlanDetailActivity extends FaxActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_plan_detail);
        setTitleAndHomeIconEnabled(getString(R.string.title_current_plan));

        ((TextView) findViewById(R.id.tv_plan_name)).setText(Main.isFree ? R.string.plan_detail_free : R.string.plan_detail_paid);
        try {
            String offerCode = Main.getDbCacheController().getAccountInfoFromDB(Main.getEfaxNumber()).getOffercode();
            GetOfferCodeDetailResponse offerCodeDetail = Main.getDbCacheController().getOfferCodeDetailFromDb(offerCode);
            ((TextView) findViewById(R.id.tv_plan_fee)).setText(
                    getString(R.string.plan_detail_fee, offerCodeDetail.getPricing().getSubscriptionFeeFormatted()));
            ((TextView) findViewById(R.id.tv_plan_pages)).setText(
                    getString(R.string.plan_detail_pages, (int) Math.round(offerCodeDetail.getPricing().getFreeInboundPages())));
        } catch (Exception e) {
            // Without cached details only the plan type is shown.
            e.printStackTrace();
        }
    }
}
