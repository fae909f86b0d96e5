/*
 * Shows an upgrade prompt whose lead-in text depends on boolean extras, fills in the telesales
 * number and closes when its button is tapped.
 */
package com.j2.fax.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.util.StringUtils;

//Display promotional information to user asking them to upgrade their plan
public class UpsellPopup extends Activity{
	
	private Button closeButton;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upsell_dialog);
        
        TextView upsellInfoTextView;
        Bundle b = getIntent().getExtras();
        // Forward mode wins when both flags are set; with neither, the layout's own text stays.
        if(b != null && b.getBoolean("upsell_forward_mode")){
        	upsellInfoTextView = (TextView)findViewById(R.id.upsell_popup_info);
            upsellInfoTextView.setText(getString(R.string.upsell_popup_like_to_forward_faxes));
        }
        else if(b != null && b.getBoolean("upsell_efax_contacts_mode")){
        	upsellInfoTextView = (TextView)findViewById(R.id.upsell_popup_info);
            upsellInfoTextView.setText(getString(R.string.upsell_popup_like_to_add_efax_contacts));
        }
        
        TextView upsellStringView = (TextView)findViewById(R.id.upsell_text);
        // Replaces the %TELESALES_NUMBER% placeholder with the formatted default number, which
        // Linkify then turns into a tappable phone link.
        upsellStringView.setText(getString(R.string.upsell_popup_upsell_text).replace("%TELESALES_NUMBER%", 
        		  StringUtils.formatPhoneNumber(Main.getDefaultTsNumber())));
        
        Linkify.addLinks(upsellStringView, Linkify.PHONE_NUMBERS);
        	  
        closeButton = (Button)findViewById(R.id.upselldialog_ok);
        closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
        });
	}
}
