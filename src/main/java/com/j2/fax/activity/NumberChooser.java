/*
 * Lets the user pick and reserve a fax number through a chain of server lookups: geolocation, then
 * countries, then regions or a postal code, then cities, then the numbers of one city. Each lookup
 * runs on an RxJava io thread and its reply is handled on the main thread. There a handler refills
 * one spinner's adapter, picks a default position from the geolocation and starts the next lookup,
 * either through that spinner's listener or by a direct handler call. Geolocation and the country
 * list are read from shared preferences when cached there. Each listed number not yet marked
 * reserved is reserved as it arrives; submitNumber hands the chosen one to the caller, and
 * onDestroy releases the rest.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.helper.SnackbarHelper;
import com.j2.fax.rest.models.response.GetCitiesGenericResponse;
import com.j2.fax.rest.models.response.GetGeolocationsResponse;
import com.j2.fax.rest.models.response.GetInventoryCountriesResponse;
import com.j2.fax.rest.models.response.GetPhoneNumbersFromCityResponse;
import com.j2.fax.rest.models.response.ReservePhoneNumberResponse;
import com.j2.fax.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements TextWatcher so the activity itself watches the postal code field. The same instance
 * is removed and added again around programmatic text changes, so a restored postal code does not
 * start a city lookup.
 */
public class NumberChooser extends FaxActivity implements TextWatcher {

	private final static String LOG_TAG = "NumberChooser";

	// Saved items
	private static final String SAVED_SEARCH_MODE = "SEARCH_MODE";
	/**
	 * Bundle keys for the state written in onSaveInstanceState; the restore runs only when the
	 * countries entry is present, except for the reserved numbers.
	 */
	private static final String SAVED_COUNTRIES_JSON = "COUNTRIES_JSON";
	private static final String SAVED_REGIONS_JSON = "REGIONS_JSON";
	private static final String SAVED_POSTAL_CODE = "POSTAL_CODE";
	private static final String SAVED_PHONE_NUMBERS_JSON = "PHONE_NUMBERS_JSON";
	private static final String SAVED_CITIES_JSON = "CITIES_JSON";
	private static final String SAVED_GEOLOCATION_JSON = "GEOLOCATION_JSON";
	/**
	 * The list entries hold the spinner labels and the position entries hold the selected indices.
	 * Restoring both shows the same entries and selections again without new requests.
	 */
	private static final String SAVED_COUNTRIES_LIST = "COUNTRIES_LIST";
	private static final String SAVED_REGIONS_LIST = "REGIONS_LIST";
	private static final String SAVED_CITIES_LIST = "CITIES_LIST";
	private static final String SAVED_PHONE_NUMBERS_LIST = "PHONE_NUMBERS_LIST";
	private static final String SAVED_COUNTRIES_POSITION = "COUNTRIES_POSITION";
	private static final String SAVED_REGIONS_POSITION = "REGIONS_POSITION";
	private static final String SAVED_CITIES_POSITION = "CITIES_POSITION";
	private static final String SAVED_PHONE_NUMBERS_POSITION = "PHONE_NUMBERS_POSITION";
	/**
	 * These three flags are written and read only together with the search state, so each one is
	 * present in the bundle whenever SAVED_COUNTRIES_JSON is.
	 */
	private static final String SAVED_KEEP_NUMBER = "SAVED_KEEP_NUMBER";
	private static final String SAVED_IS_UPGRADE = "SAVED_IS_UPGRADE";
	private static final String SAVED_SHOW_NUMBER_CHOOSER = "SAVED_SHOW_NUMBER_CHOOSER";
	/**
	 * Written on every save, unlike the other keys, and read back before any of the other state.
	 */
	private static final String SAVED_RESERVED_NUMBERS = "SAVED_RESERVED_NUMBERS";

	// Search steps
	// Postal Code > Country > City > Phone number
	private static final int SEARCH_BY_POSTAL_CODE = 0;
	// Country > Region > City > Phone number
	private static final int SEARCH_BY_REGION = 1;
	/**
	 * Toll-free mode offers only a fixed US entry, hides the country, region, city and postal code
	 * rows, and labels cities by name.
	 */
	private static final int SEARCH_BY_TOLL_FREE = 2;

	// Adapters and their data
	private final ArrayList<String> countriesList = new ArrayList<String>();
	/**
	 * Each adapter wraps the list field above it, so adapter add and clear calls change that list.
	 * onSaveInstanceState therefore saves the lists directly as the spinner contents.
	 */
	private ArrayAdapter<String>    countriesAdapter;
	private final ArrayList<String> regionsList = new ArrayList<String>();
	private ArrayAdapter<String>    regionsAdapter;
	private final ArrayList<String> citiesList = new ArrayList<String>();
	private ArrayAdapter<String>    citiesAdapter;
	private final ArrayList<String> phoneNumbersList = new ArrayList<String>();
	private ArrayAdapter<String>    phoneNumbersAdapter;
	/**
	 * Cleaned numbers reserved on this screen. All except the selected one are released in
	 * onDestroy, unless the screen is only recreated for a configuration change, which keeps them.
	 */
	private final ArrayList<String> reservedNumbers = new ArrayList<String>();
	/**
	 * Holds only the countries shown in the spinner, in the same order, so a countries spinner
	 * position indexes this list directly. handleGetCountriesResponse rebuilds it on each reply.
	 */
	private GetInventoryCountriesResponse getInventoryCountriesResponse = new GetInventoryCountriesResponse();
	/**
	 * Holds the regions of the selected country in spinner order; handleRegionsOnItemSelected
	 * reads a region code by spinner position.
	 */
	private JSONArray                     regionsJSONArray                = new JSONArray();
	/**
	 * Holds the cities in the order of the cities spinner, so handleCitiesOnItemSelected can take
	 * a city code by position.
	 */
	private GetCitiesGenericResponse      getCitiesGenericResponse         = new GetCitiesGenericResponse();
	/**
	 * The last numbers reply for the selected city. Positions in the numbers spinner index its
	 * list, which getSelectedReservedDid and getSelectedReservedDidInt rely on.
	 */
	private GetPhoneNumbersFromCityResponse
	                                      getPhoneNumbersFromCityResponse = new GetPhoneNumbersFromCityResponse();

	/**
	 * Source of the default country, region, city and postal code. A null or incomplete value
	 * makes the getGeolocation helpers below return null.
	 */
	private GetGeolocationsResponse      getGeolocationResponse         = new GetGeolocationsResponse();
	private Spinner                      countries;
	private Spinner                      regions;
	private Spinner                      cities;
	private Spinner                      phoneNumbers;
	private EditText                     postalCode;
	/**
	 * Shown only while the selected country code is DE, both after a selection and after a
	 * restore.
	 */
	private TextView                     germanyMessage;
	/**
	 * Displays a single reserved number when the screen is not choosing among numbers.
	 */
	private TextView                     provisionedPaidNumber;
	private ProgressBar				 	 loadingSpinner;
	private Button                       nextBtn;
	private ImageButton backBtn;
	private TextView                     tabLocal;
	private LinearLayout                 tabLocalUnderLine;
	private TextView                     tabTollFree;
	private LinearLayout                 tabTollFreeUnderLine;
	/**
	 * Set by setSearchByViews and by handleGetGeolocation when no city is recommended. Read by
	 * afterTextChanged, handleGetCitiesResponse and onSaveInstanceState.
	 */
	private int                          searchMode                      = SEARCH_BY_POSTAL_CODE;
	// Rows whose visibility changes with the search mode and the selected country
	private LinearLayout containerTollFree, postalCodeRow, regionRow, cityRow, countryRow;
	/**
	 * keepNumber, isUpgrade and showNumberChooser all start true and, in this class, change only
	 * when restored from the bundle. Together they decide whether onSaveInstanceState writes the
	 * search state. The last two also decide whether a reserved number is shown as the paid
	 * number, and whether one paid number is fetched instead of the country list.
	 */
	private boolean keepNumber = true;
	private boolean isUpgrade = true;
	private boolean showNumberChooser = true;
	/**
	 * The last postal code that was acted on. It starts empty, so clearing an already empty field
	 * does nothing.
	 */
	private String previousPostalCode = "";
	/**
	 * True until the cities listener first fires. Until then the country and region listeners
	 * ignore selections, and the response handlers call the handlers themselves.
	 */
	private boolean isInitSelection = true;

	/**
	 * Views must be found before adapters are attached to them, and adapters must exist before the
	 * geolocation lookup, whose handlers fill them. With a cached geolocation, that whole chain up
	 * to the city request runs synchronously here. Listeners are attached later, in onResume.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.number_chooser);
		setupViews();
		setupAdapters();
		getCachedGeolocation();
	}

	/**
	 * Runs on every resume. The click and item listeners are replaced each time, but the text
	 * watcher is added again each time, so afterTextChanged can run more than once for one edit;
	 * the previousPostalCode check turns the repeats into no-ops.
	 */
	@Override public void onResume() {
		super.onResume();
		setupListeners();
	}

	/**
	 * The kept number is the one at the numbers spinner's position. After submitNumber finishes
	 * the activity, that number therefore stays reserved for the caller while the others are
	 * released.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		// Removes unselected and unwanted reserved numbers
		if (!isChangingConfigurations()) {
			releaseAllReservedNumbersExcept(getSelectedReservedDid());
		}
		FaxActionBarActivity.closeProgressDialog();
	}

	/**
	 * Runs after onCreate has already started the geolocation chain. The lists restored here
	 * replace whatever that chain filled in synchronously, but replies to requests it started can
	 * still arrive later and refill the spinners.
	 */
	@Override public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_RESERVED_NUMBERS)) {
			// The saved strings are appended to the final list, which the adapters do not share.
			reservedNumbers.addAll(savedInstanceState.getStringArrayList(SAVED_RESERVED_NUMBERS));
		}
		//Bundle state passed from saved instance state should not be null or empty
		if(savedInstanceState != null && !savedInstanceState.isEmpty() && savedInstanceState.containsKey(SAVED_COUNTRIES_JSON)){
			try {
				if (savedInstanceState.containsKey(SAVED_COUNTRIES_JSON)) {
					Log.d(LOG_TAG, "onCreate: SAVED_COUNTRIES_JSON");
					try {
						Gson gson = new Gson();
						getInventoryCountriesResponse = gson.fromJson(savedInstanceState.getString(SAVED_COUNTRIES_JSON),GetInventoryCountriesResponse.class);
						// If the saved country list is missing or empty, it falls back to a JSON
						// string under UPGRADE_COUNTRIES in the same bundle.
						if (getInventoryCountriesResponse == null || getInventoryCountriesResponse.getCountries() == null || getInventoryCountriesResponse.getCountries().isEmpty()){
							getInventoryCountriesResponse = gson.fromJson(savedInstanceState.getString("UPGRADE_COUNTRIES"), GetInventoryCountriesResponse.class);
						}
						// A parse failure here or below goes to the inner catch, which skips the
						// remaining JSON fields. The flags, lists and selections that follow are
						// still restored.
						regionsJSONArray = new JSONArray(savedInstanceState.getString(SAVED_REGIONS_JSON));
						getCitiesGenericResponse = gson.fromJson(savedInstanceState.getString(SAVED_CITIES_JSON),GetCitiesGenericResponse.class);
						getPhoneNumbersFromCityResponse = gson.fromJson(savedInstanceState.getString(SAVED_PHONE_NUMBERS_JSON),GetPhoneNumbersFromCityResponse.class);
						String geoString = savedInstanceState.getString(SAVED_GEOLOCATION_JSON);
						// The geolocation is restored only when it was saved, and falls back to
						// UPGRADE_GEOLOCATION in the same bundle when it holds no geolocation.
						if (geoString != null) {
							getGeolocationResponse = gson.fromJson(geoString, GetGeolocationsResponse.class);
							if (getGeolocationResponse == null || getGeolocationResponse.getGeolocation() == null){
								getGeolocationResponse = gson.fromJson(savedInstanceState.getString("UPGRADE_GEOLOCATION"), GetGeolocationsResponse.class);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// getInt and getBoolean return 0 or false for a missing key. In this branch
					// every one of these keys was written together with SAVED_COUNTRIES_JSON.
					searchMode = savedInstanceState.getInt(SAVED_SEARCH_MODE);
					keepNumber = savedInstanceState.getBoolean(SAVED_KEEP_NUMBER);
					isUpgrade = savedInstanceState.getBoolean(SAVED_IS_UPGRADE);
					showNumberChooser = savedInstanceState.getBoolean(SAVED_SHOW_NUMBER_CHOOSER);
					// clear also empties the backing list fields, so after the addAll calls those
					// fields hold exactly the saved labels.
					countriesAdapter.clear();
					countriesAdapter.addAll(savedInstanceState.getStringArrayList(SAVED_COUNTRIES_LIST));
					countriesAdapter.notifyDataSetChanged();
					regionsAdapter.clear();
					regionsAdapter.addAll(savedInstanceState.getStringArrayList(SAVED_REGIONS_LIST));
					regionsAdapter.notifyDataSetChanged();
					citiesAdapter.clear();
					citiesAdapter.addAll(savedInstanceState.getStringArrayList(SAVED_CITIES_LIST));
					citiesAdapter.notifyDataSetChanged();
					phoneNumbersAdapter.clear();
					phoneNumbersAdapter.addAll(savedInstanceState.getStringArrayList(SAVED_PHONE_NUMBERS_LIST));
					phoneNumbersAdapter.notifyDataSetChanged();
					//set selection of adapter elements without firing the listeners (false)
					countries.setSelection(savedInstanceState.getInt(SAVED_COUNTRIES_POSITION), false);
					regions.setSelection(savedInstanceState.getInt(SAVED_REGIONS_POSITION), false);
					cities.setSelection(savedInstanceState.getInt(SAVED_CITIES_POSITION), false);
					phoneNumbers.setSelection(savedInstanceState.getInt(SAVED_PHONE_NUMBERS_POSITION), false);
					// Restores both the row visibility and searchMode, before the country code is
					// read from the restored selection.
					setSearchByViews(searchMode);
					String countryCode = getSelectedCountryCode();
					if (countryCode != null && countryCode.equalsIgnoreCase(Locale.GERMANY.getCountry())) {
						germanyMessage.setVisibility(View.VISIBLE);
					} else {
						germanyMessage.setVisibility(View.GONE);
					}
					// Restores the postal code without triggering the text watcher
					postalCode.removeTextChangedListener(this);
					postalCode.setText(savedInstanceState.getString(SAVED_POSTAL_CODE));
					postalCode.addTextChangedListener(this);
				} else {
					Log.d(LOG_TAG, "else getCachedPaidNumber()");
					getCachedPaidNumber();
				}
 			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Example of the condition: with isUpgrade true and keepNumber false, the full search state is
	 * written. With isUpgrade true and keepNumber true, or with isUpgrade false and
	 * showNumberChooser false, only the reserved numbers are written.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(LOG_TAG, "onSaveInstanceState() called with: savedInstanceState = [" + outState + "]");
		try {
			// Reserved numbers are always written, so the recreated screen releases them in the end
			outState.putStringArrayList(SAVED_RESERVED_NUMBERS, reservedNumbers);
			// Other state is written only while numbers are being chosen. When it is not written,
			// the SAVED_COUNTRIES_JSON check in onRestoreInstanceState skips its restore.
			if ((!isUpgrade && showNumberChooser) || (isUpgrade && !keepNumber)) {
				Gson gson = new Gson();
				// Remembers search mode
				outState.putInt(SAVED_SEARCH_MODE, searchMode);
				outState.putBoolean(SAVED_KEEP_NUMBER, keepNumber);
				// Remembers spinners selected pos
				outState.putInt(SAVED_COUNTRIES_POSITION, countries.getSelectedItemPosition());
				outState.putInt(SAVED_REGIONS_POSITION, regions.getSelectedItemPosition());
				outState.putInt(SAVED_CITIES_POSITION, cities.getSelectedItemPosition());
				outState.putInt(SAVED_PHONE_NUMBERS_POSITION, phoneNumbers.getSelectedItemPosition());

				// Remembers user entry
				outState.putString(SAVED_POSTAL_CODE, postalCode.getText().toString());

				// Remembers # search request
				if (getInventoryCountriesResponse != null)
					outState.putString(SAVED_COUNTRIES_JSON, gson.toJson(getInventoryCountriesResponse));

				if (regionsJSONArray != null)
					outState.putString(SAVED_REGIONS_JSON, regionsJSONArray.toString());

				if (getCitiesGenericResponse != null)
					outState.putString(SAVED_CITIES_JSON, gson.toJson(getCitiesGenericResponse));

				if (getPhoneNumbersFromCityResponse != null)
					outState.putString(SAVED_PHONE_NUMBERS_JSON, gson.toJson(getPhoneNumbersFromCityResponse));

				if (getGeolocationResponse != null)
					outState.putString(SAVED_GEOLOCATION_JSON, gson.toJson(getGeolocationResponse));

				// Remembers adapter lists
				outState.putStringArrayList(SAVED_COUNTRIES_LIST, countriesList);
				outState.putStringArrayList(SAVED_REGIONS_LIST, regionsList);
				outState.putStringArrayList(SAVED_CITIES_LIST, citiesList);
				outState.putStringArrayList(SAVED_PHONE_NUMBERS_LIST, phoneNumbersList);
				outState.putBoolean(SAVED_IS_UPGRADE, isUpgrade);
				outState.putBoolean(SAVED_SHOW_NUMBER_CHOOSER, showNumberChooser);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Finds every view used later. It must run before setupAdapters and before any response
	 * handler touches a spinner or row.
	 */
	private void setupViews() {
		regions = (Spinner) findViewById(R.id.spin_regions);
		countries = (Spinner) findViewById(R.id.spin_country);
		cities = (Spinner) findViewById(R.id.spin_cities);
		phoneNumbers = (Spinner) findViewById(R.id.spin_phoneNumbers);
		postalCode = (EditText) findViewById(R.id.et_postalCode);
		germanyMessage = (TextView) findViewById(R.id.tv_pcity_chooser_germany_message);
		provisionedPaidNumber = (TextView) findViewById(R.id.tv_provisioned_paid_number);
		loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
		tabLocal = (TextView) findViewById(R.id.tv_local);
		tabLocalUnderLine = (LinearLayout) findViewById(R.id.ll_local_underline);
		tabTollFree = (TextView) findViewById(R.id.tv_tollfree);
		tabTollFreeUnderLine = (LinearLayout) findViewById(R.id.ll_toll_underline);
		containerTollFree = (LinearLayout) findViewById(R.id.ll_toll_container);
		postalCodeRow = (LinearLayout) findViewById(R.id.ll_postalCode_row);
		regionRow = (LinearLayout) findViewById(R.id.ll_regions_row);
		cityRow = (LinearLayout) findViewById(R.id.ll_cities_row);
		countryRow = (LinearLayout) findViewById(R.id.ll_country_row);
		nextBtn = (Button) findViewById(R.id.btn_next);
		backBtn = (ImageButton) findViewById(R.id.ib_status_backButton);
	}

	/**
	 * Each adapter is built over its list field. The numbers spinner uses its own item layout,
	 * while the drop-down layout is shared.
	 */
	private void setupAdapters() {
		countriesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_right_align, countriesList);
		countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countries.setAdapter(countriesAdapter);
		regionsAdapter = new ArrayAdapter<String>(this, R.layout.spinner_right_align, regionsList);
		regionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		regions.setAdapter(regionsAdapter);
		citiesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_right_align, citiesList);
		citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cities.setAdapter(citiesAdapter);
		phoneNumbersAdapter = new ArrayAdapter<String>(this, R.layout.spinner_right_align_24, phoneNumbersList);
		phoneNumbersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		phoneNumbers.setAdapter(phoneNumbersAdapter);
	}

	/**
	 * Makes the chosen tab bold with the highlight color and primary underline, and gives the
	 * other tab the opposite colors. SEARCH_BY_REGION has no case, so that mode leaves both tabs
	 * as they are.
	 */
	private void hightlightTab(int searchMode) {
		switch (searchMode) {
			case SEARCH_BY_POSTAL_CODE:
				tabLocal.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				tabLocal.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.link_highlight_color));
				tabLocalUnderLine.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
				tabTollFree.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
				tabTollFree.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
				tabTollFreeUnderLine.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.link_highlight_color));
				break;
			case SEARCH_BY_TOLL_FREE:
				tabTollFree.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				tabTollFree.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.link_highlight_color));
				tabTollFreeUnderLine.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
				tabLocal.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
				tabLocal.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
				tabLocalUnderLine.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.link_highlight_color));
				break;
		}
	}

	private void setupListeners() {
		// Restarts the chain from the geolocation. handleGetGeolocation can still switch the mode
		// to SEARCH_BY_REGION when no city is recommended.
		tabLocal.setOnClickListener(v -> {
			setSearchByViews(SEARCH_BY_POSTAL_CODE);
			getCachedGeolocation();
			hightlightTab(SEARCH_BY_POSTAL_CODE);
		});
		// The request is sent before the mode changes. Its reply is delivered on the main thread
		// after this handler returns, so handleGetCitiesResponse already sees SEARCH_BY_TOLL_FREE
		// and labels the cities by name.
		tabTollFree.setOnClickListener(v -> {
			getTollFreeCitiesFromCountry("US");
			germanyMessage.setVisibility(View.GONE);
			setSearchByViews(SEARCH_BY_TOLL_FREE);
			hightlightTab(SEARCH_BY_TOLL_FREE);
		});
		nextBtn.setOnClickListener(v -> submitNumber());
		backBtn.setOnClickListener(v -> onBackPressed());
		countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.d(LOG_TAG, "countries onItemSelected() position = " + position + ", SEARCH_MODE = " + searchMode + ", upgradeNumberMode = " + keepNumber);
				// Selections are ignored until a city has been selected once
				if (!isInitSelection) {
					handleCountriesOnItemSelected(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		regions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.d(LOG_TAG, "regions onItemSelected() position = " + position + ", SEARCH_MODE = " + searchMode + ", upgradeNumberMode = " + keepNumber);
				// Clears the postal code on every region selection, even while isInitSelection is
				// true. In postal code mode a non-empty field then clears the cities and numbers
				// through afterTextChanged.
				postalCode.setText("");
				// Selections are ignored until a city has been selected once
				if (!isInitSelection) {
					handleRegionsOnItemSelected(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		cities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.d(LOG_TAG, "cities onItemSelected() position = " + position + ", SEARCH_MODE = " + searchMode + ", upgradeNumberMode = " + keepNumber);
				// Cleared before the handler runs, so from the first city selection on, the
				// country and region listeners act on user selections.
				isInitSelection = false;
				handleCitiesOnItemSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		phoneNumbers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only logs; the selection is read when submitting and on destroy, through the
				// spinner position.
				Log.d(LOG_TAG, "phoneNumbers onItemSelected() position = " + position + ", SEARCH_MODE = " + searchMode + ", upgradeNumberMode = " + keepNumber);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		postalCode.addTextChangedListener(this);
	}

	/**
	 * This method is called to notify you that, within <code>s</code>, the <code>count</code> characters beginning at <code>start</code> have just replaced old
	 * text that had length <code>before</code>. It is an error to attempt to make changes to <code>s</code> from this callback.
	 *
	 * @param s
	 *         {@link CharSequence}
	 * @param start
	 *         int
	 * @param before
	 *         int
	 * @param count
	 *         int
	 */
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d(LOG_TAG, "onTextChanged() s = " + s.toString() + ", count = " + count);
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * This method is called to notify you that, somewhere within <code>s</code>, the text has been changed.
	 *
	 * @param s
	 *         {@link Editable}
	 */
	@Override public void afterTextChanged(Editable s) {
		// Acts only when the text differs from previousPostalCode and the mode is postal code.
		// previousPostalCode is updated only in that case, so text changed in another mode is
		// compared against the last value acted on in postal code mode.
		String postalCode = s.toString();
		Log.d(LOG_TAG, "afterTextChanged() previousPostalCode = " + previousPostalCode);
		Log.d(LOG_TAG, "afterTextChanged() postalCode = " + postalCode);
		//react to postal code changes only in SEARCH_BY_POSTAL_CODE search mode
		if (!previousPostalCode.equals(postalCode) && searchMode == SEARCH_BY_POSTAL_CODE) {// Postal code changed
			previousPostalCode = postalCode;//cache it
			handlePostalCodeAfterTextChanged(postalCode);
		}
	}

	/**
	 * Rebuilds the country list from a reply, keeping only countries with availability, then
	 * selects a default and starts the region and city lookups for it. Exceptions are logged and
	 * leave the spinner partly filled.
	 */
	private void handleGetCountriesResponse(GetInventoryCountriesResponse inventoryCountriesResponse) {
		try {
			if (countries != null) {
				// Clears country items for former search
				if (getInventoryCountriesResponse != null) {
					// Empties the former response's list before replacing the field, so nothing
					// keeps the old entries through that object.
					getInventoryCountriesResponse.getCountries().clear();
					getInventoryCountriesResponse = null;
				}
				getInventoryCountriesResponse = new GetInventoryCountriesResponse();
				// Clears the view for former search
				countriesAdapter.clear();
				int countriesCount = 0;
				boolean defaultCountryFound = false;
				boolean appCountryFound = false;
				int defaultCountryPosition = 0;
				int appCountryPosition = 0;
				int selectedPosition = 0;
				if (searchMode != SEARCH_BY_TOLL_FREE) {
					for (GetInventoryCountriesResponse.Country country : inventoryCountriesResponse.getCountries()) {
						String countryCodeFromResponse = country.getCode();
						if (country.getHasAvailability()) {
							getInventoryCountriesResponse.getCountries().add(country);
							countriesAdapter.add(country.getName());
							// Handle selected country by default
							// Try by default country (from location service) to select country and region and city spinners
							// If not found
							// Try by app locale country to select country and region and city spinners
							// If not found then just selection is the first item in the spinner (at pos:0)
							if (countryCodeFromResponse.equalsIgnoreCase(getGeolocationCountryCode())) {
								defaultCountryFound = true;
								defaultCountryPosition = countriesCount;
							} else if (countryCodeFromResponse.equalsIgnoreCase(Main.getCountryCode())) {
								appCountryFound = true;
								appCountryPosition = countriesCount;
							}
							countriesCount++;
						}
					}
					// The geolocation match wins, then the app country, then position 0, because
					// defaultCountryPosition starts at 0.
					if (!defaultCountryFound && appCountryFound) {
						selectedPosition = appCountryPosition;
					} else {
						selectedPosition = defaultCountryPosition;
					}
				} else {
					//there is exception for TollFree numbers, we can only have US numbers so we prebuild the US
					String countryJson = "{\"code\":\"US\",\"name\":\"United States\",\"calling_code\":1,\"has_availability\":true," +
							"\"has_toll_free_availability\":true}";
					Gson gson = new Gson();
					GetInventoryCountriesResponse.Country country = gson.fromJson(countryJson, GetInventoryCountriesResponse.Country.class);
					getInventoryCountriesResponse.getCountries().add(country);
					countriesAdapter.add(country.getName());
				}
				countriesAdapter.notifyDataSetChanged();
				// setSelection to the position already shown fires no listener, so the handler is
				// called directly. In the other branch it is called directly only while
				// isInitSelection is true, because the countries listener ignores selections then.
				if (selectedPosition == countries.getSelectedItemPosition()) {
					handleCountriesOnItemSelected(selectedPosition);
				} else {
					countries.setSelection(selectedPosition, true);
					if (isInitSelection) {
						handleCountriesOnItemSelected(selectedPosition);
					}
				}
			} else {
				Log.d(LOG_TAG, "handleGetCountriesResponse() countries == NULL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refills the regions spinner and selects the region matching the geolocation, then starts the
	 * city lookup through handleRegionsOnItemSelected. The country code is read first, for the
	 * case where no regions are given.
	 */
	private void handleGetRegionsResponse(JSONArray regionsJSONArray) {
		try {
			String geolocationCountryCode = getSelectedCountryCode();
			int regionsCount = 0;
			int selectedPosition = 0;
			if (regionsJSONArray != null) {
				this.regionsJSONArray = new JSONArray();
				// Clears the view for former search
				regionsAdapter.clear();
				boolean defaultRegionFound = false;
				// Every region is added whatever its availability, so the spinner position equals
				// the JSON index.
				for (int i = 0, size = regionsJSONArray.length(); i < size; i++) {
					JSONObject regionObject = regionsJSONArray.getJSONObject(i);
					String name = regionObject.getString("name");
					String regionCodeFromResponse = regionObject.getString("code");
					boolean regionHasAnyAvailability = regionObject.optBoolean("has_availability");
					if (regionHasAnyAvailability) {
						this.regionsJSONArray.put(regionObject);
						regionsAdapter.add(name);
					} else {
						this.regionsJSONArray.put(regionObject);
						regionsAdapter.add(name);
					}
					regionsCount++;
					// Will store to select them in the spinner
					if (regionCodeFromResponse.equalsIgnoreCase(getGeolocationRegionCode())) {
						defaultRegionFound = true;
						selectedPosition = regionsCount - 1;//since regionsCount was already incremented
					}
				}
				if (!defaultRegionFound) {
					Log.d(LOG_TAG, "handleGetRegionsResponse() regionFound = false");
				}
				regionsAdapter.notifyDataSetChanged();
				// Same rule as for countries: the handler is called directly when the position
				// does not change, or when the listener would ignore the change because
				// isInitSelection is true.
				if (selectedPosition == regions.getSelectedItemPosition()) {
					Log.d(LOG_TAG, "selection:" + selectedPosition);
					handleRegionsOnItemSelected(selectedPosition);
				} else {
					regions.setSelection(selectedPosition, true);
					// The regions listener ignores selections while isInitSelection is true
					if (isInitSelection) {
						handleRegionsOnItemSelected(selectedPosition);
					}
				}
			} else {
				Log.d(LOG_TAG, "handleGetRegionsResponse() regions == NULL");
				// Will move to the next step
				getCitiesFromCountry(geolocationCountryCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refills the cities spinner from a reply and selects the geolocation's recommended city, or
	 * position 0. The numbers lookup then follows through the handler or the cities listener.
	 */
	private void handleGetCitiesResponse(GetCitiesGenericResponse citiesGenericResponse) {
		try {
			boolean defaultCityFound = false;
			int selectedPosition = 0;
			if (citiesGenericResponse != null && citiesGenericResponse.getCities() != null) {
				this.getCitiesGenericResponse = new GetCitiesGenericResponse();
				// Clears the view for former search
				citiesAdapter.clear();
				List<GetCitiesGenericResponse.City> cities = citiesGenericResponse.getCities();
				for (int i = 0, size = cities.size(); i < size; i++) {
					GetCitiesGenericResponse.City city = cities.get(i);
					String cityCodeFromResponse = city.getCode();
					String displayName = "";
					// The label depends on the current mode: local-by-area-code text for postal
					// code, local-by-city text for region, and the plain name for toll-free.
					if (searchMode == SEARCH_BY_POSTAL_CODE) {
						displayName = city.getLocalByAreaCode();
					} else if (searchMode == SEARCH_BY_REGION) {
						displayName = city.getLocalByCity();
					} else {
						displayName = city.getName();
					}
					this.getCitiesGenericResponse.getCities().add(city);
					citiesAdapter.add(displayName);
					if (cityCodeFromResponse.equalsIgnoreCase(getGeolocationCityCode())) {
						defaultCityFound = true;
						selectedPosition = i;
						Log.d(LOG_TAG, "handleGetCitiesResponse() cityFound = true");
					}
				}
				if (!defaultCityFound) {
					Log.d(LOG_TAG, "handleGetCitiesResponse() cityFound = false");
				}
				citiesAdapter.notifyDataSetChanged();
				// Unlike countries and regions before the first city selection, a changed city
				// position is left to the cities listener. That listener always acts, so calling the
				// handler here as well would request the numbers twice.
				if (selectedPosition == this.cities.getSelectedItemPosition()) {
					handleCitiesOnItemSelected(selectedPosition);
				} else {
					this.cities.setSelection(selectedPosition, true);
				}

			} else {
				Log.d(LOG_TAG, "handleGetCitiesResponse() citiesGenericResponse == NULL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the numbers of a city, requests a reservation for each one not yet reserved, then
	 * closes the loading dialog and enables Next when any number is listed.
	 */
	private void handleGetPhoneNumbersResponse(GetPhoneNumbersFromCityResponse getPhoneNumbersFromCityResponse) {
		try {
			if (phoneNumbers != null) {
				// Stored before the loop, so spinner positions index this reply's list in
				// getSelectedReservedDid.
				this.getPhoneNumbersFromCityResponse = getPhoneNumbersFromCityResponse;
				phoneNumbersAdapter.clear();
				for (GetPhoneNumbersFromCityResponse.PhoneNumber pNumber : getPhoneNumbersFromCityResponse.getPhoneNumbers()) {
					String phoneNumber = pNumber.getPhoneNumber();
					String displayPhoneNumber = pNumber.getInternationalFormat();
					Boolean isReserved = pNumber.getIsReserved();
					// Each reservation is a separate request. Its reply reaches
					// handleReserveNumber later and adds the number to reservedNumbers, so a
					// number is only released on destroy once its reservation reply has arrived.
					if (isReserved == false) {//check if the number hasn't been reserved before and reserve it
						reservePhoneNumber(phoneNumber);//we reserve all available numbers for now, so we can release later the unselected ones
					}
					phoneNumbersAdapter.add(displayPhoneNumber);
				}
				// Closes the dialog opened by getGeolocation, handleCountriesOnItemSelected or
				// getCitiesFromPostalCode.
				closeProgressDialog();
				setNextButtonEnabled(validateInputs());
				phoneNumbersAdapter.notifyDataSetChanged();
			} else {
				Log.d(LOG_TAG, "handleGetPhoneNumbersResponse() phoneNumbers == NULL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the replies of both the reservation requests and the release requests. The number
	 * from every reply is appended to reservedNumbers.
	 */
	private void handleReserveNumber(ReservePhoneNumberResponse response) {
		try {
			String phoneNumber = response.getPhoneNumber();
			Boolean isReserved = response.getIsReserved();
			//when neither upgrading nor choosing among numbers,
			//the reserved number is shown as the provisioned paid number
			if (isUpgrade != true && showNumberChooser != true) {
				handleReservedPaidNumber(phoneNumber);
			}
			Log.d(LOG_TAG, "phoneNumber: " + phoneNumber + " , isReserved: " + isReserved);
			//this will hold the reserved numbers to be released later on,
			//later on simply because we don't know what number the user
			//will choose yet
			reservedNumbers.add(StringUtils.cleanNumber(phoneNumber));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is stored even when null. A null reply or a missing geolocation ends the chain
	 * here. A recommended city leads to the country list, or to one paid number when not choosing;
	 * otherwise the mode becomes region search and the country list is loaded.
	 */
	private void handleGetGeolocation(GetGeolocationsResponse getGeolocationResponse) {
		try {
			this.getGeolocationResponse = getGeolocationResponse;
			if (getGeolocationResponse != null && getGeolocationResponse.getGeolocation() != null) {
				if (getGeolocationResponse.getGeolocation().getRecommendedCity() != null && !getGeolocationResponse.getGeolocation().getRecommendedCity().isEmpty()) {
					//when choosing among numbers, request the list of countries,
					//otherwise a single paid number
					if (showNumberChooser) {
						getCachedCountries1();
					} else {
						getCachedPaidNumber();
					}
				} else {
					//if geolocation doesn't recommend a city, then search by region
					//so the user can choose among the cities
					searchMode = SEARCH_BY_REGION;
					getCachedCountries1();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the number and hides the loading spinner; used for a cached paid number and for a
	 * reserved one.
	 */
	private void handleReservedPaidNumber(String phoneNumber) {
		provisionedPaidNumber.setText(phoneNumber);
		loadingSpinner.setVisibility(View.GONE);
	}

	/**
	 * Reserves only the first number of the reply. An empty list throws, the exception is logged,
	 * and nothing is reserved.
	 */
	private void handleGetPaidNumber(GetPhoneNumbersFromCityResponse getPhoneNumbersFromCityResponse) {
		try {
			List<GetPhoneNumbersFromCityResponse.PhoneNumber> list = getPhoneNumbersFromCityResponse.getPhoneNumbers();
			GetPhoneNumbersFromCityResponse.PhoneNumber phoneNumber = list.get(0);
			String phone = phoneNumber.getPhoneNumber();
			reservePhoneNumber(phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the country list for the app locale; replies go to handleGetCountriesResponse, and
	 * errors to the shared exception handler.
	 */
	private void getCountries() {
		Main.getMapiInterface().getInventoryCountries(Main.getFormattedSupportedLocale())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<GetInventoryCountriesResponse>() {

					@Override public void onCompleted() {
					}

					@Override public void onError(Throwable throwable) {
						Log.e(LOG_TAG, "Rx onError(): "+ throwable.getMessage());
						FaxActionBarActivity.apiRequestExceptionHandle(throwable);
					}

					@Override public void onNext(GetInventoryCountriesResponse response) {
						handleGetCountriesResponse(response);
					}
				});
	}

	/**
	 * Toll-free, country, region and postal code city lookups all reply through
	 * getCitiesSubscriber. Only the postal code lookup opens the loading dialog itself.
	 */
	private void getTollFreeCitiesFromCountry(String countryCode) {
		Main.getMapiInterface().getTollFreeCitiesFromCountry(countryCode, Main.getFormattedSupportedLocale())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(getCitiesSubscriber());
	}

	private void getCitiesFromCountry(String countryCode) {
		Main.getMapiInterface().getCitiesFromCountry(countryCode, Main.getFormattedSupportedLocale())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(getCitiesSubscriber());
	}

	private void getCitiesFromRegion(String countryCode, String regionCode) {
		Main.getMapiInterface().getCitiesFromRegion(countryCode, regionCode, Main.getFormattedSupportedLocale())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(getCitiesSubscriber());
	}

	private void getCitiesFromPostalCode(String countryCode, String postalCode) {
		showProgressDialog(getString(R.string.loading));
		Main.getMapiInterface().getCitiesFromPostalCode(countryCode, postalCode, Main.getFormattedSupportedLocale())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(getCitiesSubscriber());
	}

	/**
	 * Returns a fresh subscriber for each request, because an RxJava 1 Subscriber is unsubscribed
	 * once its stream ends and cannot be subscribed again.
	 */
	private Subscriber<GetCitiesGenericResponse> getCitiesSubscriber() {
		return new Subscriber<GetCitiesGenericResponse>() {
			@Override
			public void onCompleted() {
			}

			@Override public void onError(Throwable e) {
				// For an HTTP error the body is read as JSON with an error field. INVALID_VALUE
				// shows the invalid zip code alert, and an unreadable or non-JSON body is only
				// logged. For every error the dialog is closed.
				if (e instanceof HttpException) {
					HttpException exception = (HttpException)e;
					String responseBodyString;
					try {
						responseBodyString = exception.response().errorBody().string();
						JSONObject errorObject = new JSONObject(responseBodyString);
						String errorCode = (String)errorObject.get("error");
						if ("INVALID_VALUE".equals(errorCode)) {
							SnackbarHelper.snackbarAlert(getString(R.string.toast_signup_free_zip_code_invalid)).show();
						}
					} catch (IOException | JSONException e1) {
						e1.printStackTrace();
					}
				}
				FaxActionBarActivity.closeProgressDialog();
			}

			@Override
			public void onNext(GetCitiesGenericResponse response) {
				Log.d(LOG_TAG, "getCitiesSubscriber getCitiesGenericResponse");
				handleGetCitiesResponse(response);
			}
		};
	}

	/**
	 * Requests the numbers for one city code. The reply refills the numbers spinner and triggers
	 * the reservations.
	 */
	private void getPhoneNumbers(String cityCode) {
		Main.getMapiInterface().getPhoneNumbersFromCity(cityCode)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<GetPhoneNumbersFromCityResponse>() {
					@Override
					public void onCompleted() {
					}

					@Override public void onError(Throwable throwable) {
						Log.e(LOG_TAG, "Rx onError(): "+ throwable.getMessage());
						FaxActionBarActivity.apiRequestExceptionHandle(throwable);
					}

					@Override
					public void onNext(GetPhoneNumbersFromCityResponse response) {
						handleGetPhoneNumbersResponse(response);
					}
				});
	}

	/**
	 * Reserves one number. The reply adds it to reservedNumbers through handleReserveNumber.
	 */
	private void reservePhoneNumber(String phoneNumber) {
		Main.getMapiInterface().reservePhoneNumber(phoneNumber)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ReservePhoneNumberResponse>() {
					@Override
					public void onCompleted() {
					}

					@Override public void onError(Throwable throwable) {
						Log.e(LOG_TAG, "Rx onError(): "+ throwable.getMessage());
						FaxActionBarActivity.apiRequestExceptionHandle(throwable);
					}

					@Override
					public void onNext(ReservePhoneNumberResponse response) {
						handleReserveNumber(response);
					}
				});
	}

	/**
	 * Opens the loading dialog, which handleGetPhoneNumbersResponse closes at the end of the
	 * chain. Errors go to the shared exception handler.
	 */
	private void getGeolocation() {
		showProgressDialog(getString(R.string.loading));
		Main.getMapiInterface().getGeolocation(Main.getFormattedSupportedLocale())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<GetGeolocationsResponse>() {
					@Override
					public void onCompleted() {
					}

					@Override public void onError(Throwable throwable) {
						Log.e(LOG_TAG, "Rx onError(): "+ throwable.getMessage());
						FaxActionBarActivity.apiRequestExceptionHandle(throwable);
					}

					@Override
					public void onNext(GetGeolocationsResponse response) {
						handleGetGeolocation(response);
					}
				});
	}
	
	/**
	 * Uses the geolocation cached in upgradePreferences when the stored string is not empty, and
	 * requests it otherwise. A cached string that fails to parse is only logged, and no request is
	 * made.
	 */
	private void getCachedGeolocation() {
		SharedPreferences prefs = getSharedPreferences("upgradePreferences", MODE_PRIVATE);
		String jsonGeoLocations = prefs.getString("UPGRADE_GEOLOCATION", "");
		if (!jsonGeoLocations.isEmpty()){
			try {
				Gson gson = new Gson();
				GetGeolocationsResponse response = gson.fromJson(jsonGeoLocations, GetGeolocationsResponse.class);
				handleGetGeolocation(response);
			}catch (Exception e){
				e.printStackTrace();
			}
		} else {
			getGeolocation();
		}
	}

	/**
	 * The cached string in signupPreferences is parsed as a country list. An empty string means
	 * nothing is cached, so the countries are requested instead.
	 */
	private void getCachedCountries1() {
		Log.d(LOG_TAG, "getCachedCountries1()");
		SharedPreferences prefs = getSharedPreferences("signupPreferences", MODE_PRIVATE);
		String jsonGeoLocations = prefs.getString("UPGRADE_COUNTRIES", "");
		if (!jsonGeoLocations.isEmpty()){
			try {
				Gson gson = new Gson();
				GetInventoryCountriesResponse response = gson.fromJson(jsonGeoLocations, GetInventoryCountriesResponse.class);
				handleGetCountriesResponse(response);
			}catch (Exception e){
				e.printStackTrace();
			}
		} else {
			getCountries();
		}
	}

	/**
	 * Asks for a single number in the given city; handleGetPaidNumber reserves it.
	 */
	private void getPaidNumber(String cityCode) {
		Main.getMapiInterface().getOnePhoneNumberFromCity(cityCode)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<GetPhoneNumbersFromCityResponse>() {
					@Override
					public void onCompleted() {
					}

					@Override public void onError(Throwable throwable) {
						Log.e(LOG_TAG, "Rx onError(): "+ throwable.getMessage());
						FaxActionBarActivity.apiRequestExceptionHandle(throwable);
					}

					@Override
					public void onNext(GetPhoneNumbersFromCityResponse response) {
						handleGetPaidNumber(response);
					}
				});
	}

	/**
	 * A reserved paid number saved in signupPreferences is shown as it is. Otherwise one number is
	 * requested for the geolocation's recommended city, or for an empty city code when no
	 * geolocation is stored.
	 */
	private void getCachedPaidNumber() {
		SharedPreferences sharedPreferences =
				getSharedPreferences("signupPreferences", MODE_PRIVATE);
		String reservedPaidDid = sharedPreferences.getString("reservedPaidDid", "");
		String cityCode = "";
		if(getGeolocationResponse != null) {
			cityCode = getGeolocationResponse.getGeolocation().getRecommendedCity();
		}
		//if there is a reserved paid number in the shared preferences
		//then handle it
		//or request a number from MAPI
		if(!reservedPaidDid.isEmpty() && reservedPaidDid.length() > 0){
			handleReservedPaidNumber(reservedPaidDid);
		} else {
			getPaidNumber(cityCode);
		}
	}

	/**
	 * Replaces the response along with the adapter contents, so city positions and the list stay
	 * aligned.
	 */
	private void clearCities() {
		getCitiesGenericResponse = new GetCitiesGenericResponse();
		citiesAdapter.clear();
		citiesAdapter.notifyDataSetChanged();
	}

	/**
	 * Also disables Next, since validateInputs sees an empty numbers adapter.
	 */
	private void clearDIDs() {
		getPhoneNumbersFromCityResponse = new GetPhoneNumbersFromCityResponse();
		phoneNumbersAdapter.clear();
		phoneNumbersAdapter.notifyDataSetChanged();
		setNextButtonEnabled(validateInputs());
	}

	/**
	 * Indexes the filtered country list with the spinner position. An empty list or a position of
	 * -1 throws, the exception is logged, and null is returned.
	 */
	private String getSelectedCountryCode() {
		try {
			String countryCode = null;
			if (getInventoryCountriesResponse != null && countries != null)
				countryCode = getInventoryCountriesResponse.getCountries().get(countries.getSelectedItemPosition()).getCode();
			return countryCode;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the international format of the selected number for display, or null when the list
	 * or position is invalid.
	 */
	private String getSelectedReservedDidInt(){
		try {
			List<GetPhoneNumbersFromCityResponse.PhoneNumber> list = getPhoneNumbersFromCityResponse.getPhoneNumbers();
			GetPhoneNumbersFromCityResponse.PhoneNumber phoneNumber = list.get(phoneNumbers.getSelectedItemPosition());
			String int_phone_number = phoneNumber.getInternationalFormat();
			return int_phone_number;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the selected did by the user in the phone number spinner
	 * @return
	 */
	private String getSelectedReservedDid() {
		try{
			if (getPhoneNumbersFromCityResponse != null) {
				List<GetPhoneNumbersFromCityResponse.PhoneNumber> list = getPhoneNumbersFromCityResponse.getPhoneNumbers();
				GetPhoneNumbersFromCityResponse.PhoneNumber phoneNumber = list.get(phoneNumbers.getSelectedItemPosition());
				String did = phoneNumber.getPhoneNumber();
				return did;
			}
		} catch (ArrayIndexOutOfBoundsException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the country associated with the location of the device, else the country from {@link Main#getCountryCode()}, else null on failure
	 * @return
	 */
	private String getGeolocationCountryCode(){
		try {
			String countryCode = getGeolocationResponse.getGeolocation().getCountry().getCode();
			if (countryCode == null || countryCode.isEmpty())
				countryCode = Main.getCountryCode();
			return countryCode;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the postal code associated with the location of the device if available
	 * Returns empty string if no postal code available, null on failure
	 * @return
	 */
	private String getGeolocationPostalCode(){
		try {
			if (getGeolocationResponse != null
					&& getGeolocationResponse.getGeolocation() != null
					&& getGeolocationResponse.getGeolocation().getPostalCodes() != null
					&& !getGeolocationResponse.getGeolocation().getPostalCodes().isEmpty()) {
				List<String> postalCodes = getGeolocationResponse.getGeolocation().getPostalCodes();
				return postalCodes.get(0);
			}
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
		return "";
	}

	/**
	 * Returns the city associated with the location of the device if it is supported else will return null
	 * There will be no fall back.
	 * @return
	 */
	private String getGeolocationCityCode(){
		try {
			return getGeolocationResponse.getGeolocation().getRecommendedCity();
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the region associated with the location of the device if it is supported else will return null
	 * There will be no fall back.
	 * @return
	 */
	private String getGeolocationRegionCode(){
		try {
			return getGeolocationResponse.getGeolocation().getInventoryRegion();
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sets searchMode and the visibility for the mode. Region mode shows only the regions spinner
	 * and the postal code row, and leaves the other rows as they were.
	 */
	private void setSearchByViews(int selectedSearchBy) {
		searchMode = selectedSearchBy;
		switch (selectedSearchBy) {
			case SEARCH_BY_POSTAL_CODE:
				countryRow.setVisibility(View.VISIBLE);
				postalCode.setVisibility(View.VISIBLE);
				postalCodeRow.setVisibility(View.VISIBLE);
				regionRow.setVisibility(View.VISIBLE);
				cityRow.setVisibility(View.VISIBLE);
				break;
			case SEARCH_BY_REGION:
				regions.setVisibility(View.VISIBLE);
				postalCodeRow.setVisibility(View.VISIBLE);
				break;
			case SEARCH_BY_TOLL_FREE:
				postalCodeRow.setVisibility(View.GONE);
				countryRow.setVisibility(View.GONE);
				regionRow.setVisibility(View.GONE);
				cityRow.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Handles the selected country
	 * And its inventory regions if available
	 * @param position the country item position in the dropdown list
	 */
	private void handleCountriesOnItemSelected(int position) {
		showProgressDialog(getString(R.string.loading));
		try {
			final GetInventoryCountriesResponse.Country countryFromResponse = getInventoryCountriesResponse.getCountries().get(position);
			String countryCodeFromResponse = countryFromResponse.getCode();
			if (countryCodeFromResponse.equalsIgnoreCase(Locale.GERMANY.getCountry())) {
				germanyMessage.setVisibility(View.VISIBLE);
			} else {
				germanyMessage.setVisibility(View.GONE);
			}
			if (countryCodeFromResponse.equalsIgnoreCase(Locale.CANADA.getCountry()) || countryCodeFromResponse.equalsIgnoreCase(Locale.US.getCountry())) {
				containerTollFree.setVisibility(View.VISIBLE);
			} else {
				containerTollFree.setVisibility(View.GONE);
			}
			if (countryFromResponse.getRegions() != null) {
				regionRow.setVisibility(View.VISIBLE);
				// The regions are serialised with Gson and parsed as a JSONArray, so
				// handleGetRegionsResponse reads them by field name.
				handleGetRegionsResponse(new JSONArray(new Gson().toJson(countryFromResponse.getRegions())));
			} else {
				regionRow.setVisibility(View.GONE);
			}
			// US cities are not requested here; they come from the region path or from a postal
			// code typed by the user.
			if (countryCodeFromResponse.equalsIgnoreCase(Locale.US.getCountry())) {
				postalCodeRow.setVisibility(View.VISIBLE);
				getGeolocationPostalCode();
			} else {
				postalCodeRow.setVisibility(View.GONE);//no need for postal code for other countries
				getCitiesFromCountry(countryCodeFromResponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The position indexes regionsJSONArray, which handleGetRegionsResponse fills in spinner
	 * order. The city lookup uses the currently selected country.
	 */
	private void handleRegionsOnItemSelected(int position) {
		Log.d(LOG_TAG, "handleRegionsOnItemSelected() position = " + position);
		try {
			JSONObject object = (JSONObject)regionsJSONArray.get(position);
			String regionCode = object.getString("code");
			getCitiesFromRegion(getSelectedCountryCode(), regionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The position indexes the cities list kept in spinner order; the city code starts the numbers
	 * lookup.
	 */
	private void handleCitiesOnItemSelected(int position) {
		try {
			final GetCitiesGenericResponse.City city = getCitiesGenericResponse.getCities().get(position);
			final String cityCode = city.getCode();
			getPhoneNumbers(cityCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fewer than five characters clears the cities and numbers. Example: 9021 clears both, while
	 * 90210 requests the cities for the selected country and that code.
	 */
	private void handlePostalCodeAfterTextChanged(String postalCode) {
		if (!(postalCode.length() > 4)) {
			clearCities();
			clearDIDs();
			return;
		}
		getCitiesFromPostalCode(getSelectedCountryCode(), postalCode);
	}

	/**
	 * Returns result code 157 with the display and raw forms of the selected number, either of
	 * which can be null. finish then leads to onDestroy, which releases every other reserved
	 * number.
	 */
	private void submitNumber() {
		Intent result = new Intent();
		result.putExtra("faxNumberDisplay", getSelectedReservedDidInt());//the international formatted number for display
		result.putExtra("faxNumber", getSelectedReservedDid());//the selected did number
		setResult(157, result);
		finish();
	}

	/**
	 * ArrayList.remove drops only the first match, so a number listed twice still gets one release
	 * request. Each remaining entry gets its own request.
	 */
	private void releaseAllReservedNumbersExcept(String selectedNumber) {
		// We are not going to release the selected did number by the user
		reservedNumbers.remove(StringUtils.cleanNumber(selectedNumber));
		for (int i = 0; i < reservedNumbers.size(); i++) {
			releaseReservedPaidNumber(reservedNumbers.get(i));
		}
	}

	/**
	 * The release reply is handled by handleReserveNumber like a reservation reply, which appends
	 * the number to reservedNumbers again.
	 */
	private void releaseReservedPaidNumber(String reservedPaidDid) {
		Main.getMapiInterface().unReservePhoneNumbers(reservedPaidDid)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ReservePhoneNumberResponse>() {
					@Override public void onCompleted() {
					}

					@Override public void onError(Throwable throwable) {
						Log.e(LOG_TAG, "Rx onError(): "+ throwable.getMessage());
						FaxActionBarActivity.apiRequestExceptionHandle(throwable);
					}

					@Override public void onNext(ReservePhoneNumberResponse response) {
						handleReserveNumber(response);
					}
				});
	}

	private void setNextButtonEnabled(boolean enabled) {
		nextBtn.setEnabled(enabled);
	}

	/**
	 * Next is enabled only while at least one number is listed.
	 */
	public boolean validateInputs() {
		return phoneNumbersAdapter.getCount() > 0;
	}

}
