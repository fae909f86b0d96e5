/*
 * Lists the user's saved signature images so the user can tap one to return its file path and id
 * to the caller, or long-press one to select it for deletion. On create it reads an id → [name,
 * file path] map from the signature hash cache, and rebuilds the rows from it unless the map is
 * empty or expired; in that case it clears everything and requests the signature list from the
 * server. The API callback fills the map, downloads images not yet on disk, records each local
 * path, saves the map and rebuilds the rows. setViewValue draws each row and stores scaled bitmaps
 * in a disk LRU cache keyed by signature id. The kind and argument of an open dialog are carried
 * across configuration changes so the dialog can be rebuilt.
 */
package com.j2.fax.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.cache.DiskLruImageCache;
import com.j2.fax.cache.SignatureHashCacheObject;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.util.BitmapUtil;
import com.j2.fax.util.DownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureViewerList extends FaxListActivity implements SimpleAdapter.ViewBinder
{
	private static final String LOG_TAG = "SignatureViewerList";

	private final static String SIGNATURE = "SIGNATURE";
	private final static String SELECTED_SIGNATURE_POSITION = "selectedSignaturePosition";

	/**
	 * Dialog currently built by deleteSignaturePopup or userTryingToLeaveScreen; either button
	 * click sets it back to null, and onDestroy cancels it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Kind of the open dialog at index 0 and its argument at index 1, so it can be rebuilt after
	 * a configuration change.
	 */
	private int[] alertDialogArgs;
	/**
	 * Values stored in alertDialogArgs[0]; onRestoreInstanceState uses them to pick which dialog
	 * to rebuild.
	 */
	private static final int DIALOG_DELETE_SIGNATURE = 0;
	private static final int DIALOG_LEAVE_SCREEN = 1;

	private ListView listView;
	/**
	 * Index into listData of the long-pressed row, or -1 when no row is selected; it is saved and
	 * restored with the instance state.
	 */
	private int selectedSignaturePosition = -1;

	/**
	 * Ids whose image file deleteOldSignatures found in the signatures directory, mapped to the
	 * file name; getSignatureImages skips downloading these ids.
	 */
	private final HashMap<String, String> mSignatureIds = new HashMap<String, String>();
	/**
	 * Signature id → list holding the name at SIGNATURE_NAME_INDEX and the local file path at
	 * SIGNATURE_FILEPATH_INDEX; insertion order sets the row order.
	 */
	private LinkedHashMap<String, ArrayList<String>> mSignatureObjectsHash;

	/**
	 * Rows backing the adapter, each a one-entry map under the SIGNATURE key; the index of a row
	 * here equals its ListView position.
	 */
	private final List<Map<String, ListItem>> listData = new ArrayList<Map<String, ListItem>>();
	private SimpleAdapter adapter;
	private DiskLruImageCache diskCache;
	private static final int DISK_CACHE_SIZE = 1024 * 1024; // 1MB

	public static final String SIGNATURE_FILEPATH = "SIGNATURE_FILEPATH";
	public static final String SIGNATURE_IMAGE_ID = "SIGNATURE_IMAGE_ID";

	private static final int SIGNATURE_FILEPATH_INDEX = 1;
	private static final int SIGNATURE_NAME_INDEX = 0;

	/**
	 * Set only by initDirectoryPath, and the static delete helpers build their File from it, so
	 * initDirectoryPath must run before any of them.
	 */
	private static String SIGNATURES_DIRECTORY_PATH;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signature_list);
		super.setScreenName(22);
		listView = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(listView);
		// The path must be set before loading starts, because getSignatureImages builds each image
		// path from it.
		SignatureViewerList.initDirectoryPath(this);

		// The adapter must exist before initSignatureList, which calls notifyDataSetChanged on it.
		setupAdapter();

		SignatureHashCacheObject signatureHashCache = CacheController.getSignatureHashCache();
		mSignatureObjectsHash = signatureHashCache.getSignatureObjectsHash();

		// A missing, empty or expired cached map triggers a network reload; otherwise the rows are
		// built straight from the cached map.
		if (mSignatureObjectsHash == null || mSignatureObjectsHash.size() == 0 || signatureHashCache.isTimeoutExpired())
		{
			forceReloadSignatures(true);
		}
		else
		{
			initSignatureList();
		}
		
		setTitleAndHomeIconEnabled(getString(R.string.title_view_signatures));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putInt(SELECTED_SIGNATURE_POSITION, selectedSignaturePosition);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// This runs after onCreate, so listData only has rows if they were built from the cache.
		// For example, a saved position of 3 with two rows falls out of range and is reset to -1.
		selectedSignaturePosition = savedInstanceState.getInt(SELECTED_SIGNATURE_POSITION);
		if (selectedSignaturePosition >= 0 && selectedSignaturePosition < listData.size())
		{
			selectSignature(selectedSignaturePosition);
		}
		else
		{
			selectedSignaturePosition = -1;
		}

		// The array comes from onRetainCustomNonConfigurationInstance. The leave dialog is always
		// rebuilt, but the delete dialog is rebuilt only if its row position still exists.
		if (getLastCustomNonConfigurationInstance() != null)
		{
			int[] dialogArgs = (int[]) getLastCustomNonConfigurationInstance();
			if (dialogArgs[0] == DIALOG_LEAVE_SCREEN)
			{
				userTryingToLeaveScreen(dialogArgs[1]);
			}
			else if (dialogArgs[1] >= 0 && dialogArgs[1] < listData.size())
			{
				deleteSignaturePopup(dialogArgs[1]);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		int[] alertBox = null;
		// Only a dialog that is still showing is carried over; it is dismissed here so it does not
		// outlive this instance, and it is rebuilt from its args after recreation.
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
			alertBox = alertDialogArgs;
		}
		return alertBox;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// The create item is shown only when storage is enabled, while reload is always shown.
		if (Main.isStorageEnabled)
		{
			menu.findItem(R.id.Create_Signature).setVisible(true);
		}

		menu.findItem(R.id.Reload).setVisible(true);
		return true;
	}

	@Override
	public void onDestroy()
	{
		if (diskCache != null)
		{
			// Closing the cache here is what setViewValue's isClosed check guards against.
			diskCache.close();
		}
		if (alertDialog != null)
		{
			alertDialog.cancel();
			alertDialog = null;
		}
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		pb.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
		super.onDestroy();
	}

	private void initSignatureList()
	{
		listData.clear();
		// Opens the brand-named disk cache with a 1 MB limit, storing PNG at quality 100, each
		// time the rows are rebuilt.
		diskCache = new DiskLruImageCache(this, Main.brand + "SignatureDiskCache", DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 100);

		Iterator<HashMap.Entry<String, ArrayList<String>>> iter = mSignatureObjectsHash.entrySet().iterator();
		while ( iter.hasNext() )
		{
			HashMap.Entry<String, ArrayList<String>> entry = iter.next();
			
			String signatureImageId = entry.getKey(); 

			// Every map value must already hold both the name and the path, or
			// get(SIGNATURE_FILEPATH_INDEX) throws; in the API path, getSignatureImages adds the
			// path before this runs.
			initListItem(
					listData,
					signatureImageId,
					mSignatureObjectsHash.get(signatureImageId).get(SIGNATURE_NAME_INDEX),
					mSignatureObjectsHash.get(signatureImageId).get(SIGNATURE_FILEPATH_INDEX));
		}
		adapter.notifyDataSetChanged();
	}

	private void initListItem(List<Map<String, ListItem>> list, String signatureImageId, String signatureName, String signatureImageFilePath)
	{
		// Rows are wrapped in a map because SimpleAdapter binds by key; new rows always start
		// unselected.
		Map<String, ListItem> itemData = new HashMap<String, ListItem>();
		ListItem listItem = new ListItem();
		listItem.signatureImageId = signatureImageId;
		listItem.signatureName = signatureName;
		listItem.signatureImageFilePath = signatureImageFilePath;
		listItem.isSelected = false;
		itemData.put(SIGNATURE, listItem);
		list.add(itemData);
	}

	private void setupAdapter()
	{
		// The SIGNATURE key is bound to the row view; since setViewValue returns true, it does all
		// the drawing for each row.
		adapter = new SimpleAdapter(this, listData, R.layout.signature_item, new String[] { SIGNATURE }, new int[] { R.id.signature_row });
		adapter.setViewBinder(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// A tap is ignored while the row's loading spinner is visible, which setViewValue
				// does only while the image file is not yet on disk.
				if (view.findViewById(R.id.loading_image) == null || view.findViewById(R.id.loading_image).getVisibility() != View.VISIBLE)
				{
					Map<String, ListItem> itemData = (Map<String, ListItem>) adapter.getItem(position);

					String imageFilePath = itemData.get(SIGNATURE).signatureImageFilePath;
					String imageId = itemData.get(SIGNATURE).signatureImageId;

					Log.d(LOG_TAG, "FilePath Returned:" + imageFilePath);
					Intent data = new Intent();
					data.putExtra(SIGNATURE_FILEPATH, imageFilePath);
					data.putExtra(SIGNATURE_IMAGE_ID, imageId);
					// Returns the tapped row's file path and id as extras, with RESULT_OK set on
					// Main.currentActivity, then closes this screen.
					Main.currentActivity.setResult(Activity.RESULT_OK, data);
					finish();
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				Log.d(LOG_TAG, "onItemLongClick Position: " + position);
				// Returning true consumes the long press, so no tap is delivered after it.
				selectSignature(position);
				return true;
			}
		});
	}
	
	/**
	 * Resolves the theme's listPreferredItemHeight and converts it to pixels with the display
	 * metrics; for example, 64dp at density 2 gives 128.
	 */
	public int getListItemHeight()
	{
		TypedValue typedValue = new TypedValue();
		DisplayMetrics outMetrics = new DisplayMetrics();
		getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(outMetrics);
		
		return Math.round(TypedValue.complexToDimension(typedValue.data, outMetrics));
	}
	
	/**
	 * Rounds dip × density; for example, 10dp at density 1.5 gives 15 pixels.
	 */
	public int calculatePixelsFromDip(float dip)
	{
		float scale = getResources().getDisplayMetrics().density;
		return Math.round(dip * scale);
	}
	
	/**
	 * First scales the drawable to the target's shorter side and keeps scale 1 when the sides are
	 * equal; if the width then overflows it refits to the width, or else to the height. For
	 * example, target 200×100 and drawable 400×100 give scale 1, then width 400 > 200 refits to
	 * 0.5, returning [200, 50].
	 */
	public ArrayList<Float> getListItemDrawableDimensions(float targetWidth, float targetHeight, float drawableWidth, float drawableHeight)
	{
		Log.d(LOG_TAG, "getListItemDrawableScale: " + targetWidth + " , " + targetHeight + " - " + drawableWidth + " , " + drawableHeight);
		
		ArrayList<Float> drawableDimensions = new ArrayList<Float>();
		float preferredScaleToFit = 1.0f;
		
		if (targetWidth > targetHeight)
			preferredScaleToFit = targetHeight / drawableHeight;
		else if (targetWidth < targetHeight)
			preferredScaleToFit = targetWidth / drawableWidth;
		
		float newDrawableWidth = drawableWidth * preferredScaleToFit;
		float newDrawableHeight = drawableHeight * preferredScaleToFit;
		
		// If Drawable is larger than the Height or Width, resize the Drawable to fit if possible
		if (newDrawableWidth > targetWidth)
		{
			preferredScaleToFit = targetWidth / drawableWidth;
			newDrawableWidth = drawableWidth * preferredScaleToFit;
			newDrawableHeight = drawableHeight * preferredScaleToFit;
		}
		else if (newDrawableHeight > targetHeight)
		{
			preferredScaleToFit = targetHeight / drawableHeight;
			newDrawableWidth = drawableWidth * preferredScaleToFit;
			newDrawableHeight = drawableHeight * preferredScaleToFit;
		}
		
		drawableDimensions.add(0, newDrawableWidth);
		drawableDimensions.add(1, newDrawableHeight);
		
		return drawableDimensions;
	}
	
	/**
	 * Uses the same steps as getListItemDrawableDimensions but returns only the factor, which
	 * setViewValue uses. For example, target 300×120 and drawable 600×300 give 120/300 = 0.4, so
	 * 240×120 fits and 0.4 is returned.
	 */
	public float getListItemDrawableScale(float targetWidth, float targetHeight, float drawableWidth, float drawableHeight)
	{
		Log.d(LOG_TAG, "getListItemDrawableScale: " + targetWidth + " , " + targetHeight + " - " + drawableWidth + " , " + drawableHeight);
		
		float preferredScaleToFit = 1.0f;
		
		if (targetWidth > targetHeight)
			preferredScaleToFit = targetHeight / drawableHeight;
		else if (targetWidth < targetHeight)
			preferredScaleToFit = targetWidth / drawableWidth;
		
		float newDrawableWidth = drawableWidth * preferredScaleToFit;
		float newDrawableHeight = drawableHeight * preferredScaleToFit;
		
		// If Drawable is larger than the Height or Width, resize the Drawable to fit if possible
		if (newDrawableWidth > targetWidth)
		{
			preferredScaleToFit = targetWidth / drawableWidth;
		}
		else if (newDrawableHeight > targetHeight)
		{
			preferredScaleToFit = targetHeight / drawableHeight;
		}
		return preferredScaleToFit;
	}
	
	public void setListItemTextView(View view, Drawable drawableLeft, String text, int paddingLeft, int textColor)
	{
		TextView listItemTextView = (TextView) view.findViewById(R.id.list_signature_item);
		listItemTextView.setCompoundDrawables(drawableLeft, null, null, null);
		listItemTextView.setPadding(paddingLeft, 0, 0, 0);
		listItemTextView.setText(text);
		listItemTextView.setTextColor(textColor);
	}
	
	public void setListItemImageView(View view, Bitmap bitmap, int visiblity)
	{
		ImageView listItemImageView = (ImageView) view.findViewById(R.id.list_signature_image);
		listItemImageView.setImageBitmap(bitmap);
		listItemImageView.setVisibility(visiblity);
	}
	
	public void setListItemView(View view, int backgroundResource, int progressImageVisibility)
	{
		view.setBackgroundResource(backgroundResource);
		// This spinner's visibility is also what onItemClick checks before returning a signature.
		view.findViewById(R.id.loading_image).setVisibility(progressImageVisibility);
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation)
	{
		// Data is the ListItem stored under the SIGNATURE key by initListItem.
		ListItem tempItem = (ListItem) data;
		
		int listItemHeight = getListItemHeight();
		// Images get half the list's width and the theme's item height as their bounding box.
		int listImageItemWidth = Math.round(listView.getWidth() / 2.0f);
		
		int paddingLeft = calculatePixelsFromDip(10.0f);
		
		try
		{
			// Here we want to verify if the image exist before caching.
			File f = new File(tempItem.signatureImageFilePath);
			// A missing file means the download has not finished, so the row shows loading text
			// and the spinner; a present file shows the image and the name.
			if (!f.exists())
			{
				setListItemTextView(view, null, getResources().getString(R.string.signature_loading), paddingLeft, Color.BLACK);
				setListItemImageView(view, null, View.GONE);
				if (tempItem.isSelected)
				{
					setListItemView(view, R.color.fax_list_selector_on_pressed, View.VISIBLE);
				}
				else 
					setListItemView(view, Color.TRANSPARENT , View.VISIBLE);
			}
			else
			{
				// Locking on the cache class serializes access to the disk cache across all
				// instances of this screen.
				synchronized (DiskLruImageCache.class)
				{
					String diskCacheKey = tempItem.signatureImageId;
					
					if (diskCache != null && !diskCache.isClosed())
					{
						// On a hit the stored scaled bitmap is reused. On a miss the file is
						// decoded, scaled and stored, then read back. For example, a list 1080
						// wide gives a 540×128 box, and an 800×400 bitmap scales by 128/400 = 0.32
						// to 256×128.
						if (diskCache.containsKey(diskCacheKey))
	                    {
	                        Log.d(LOG_TAG, "Signature is in Disk Cache: " + diskCacheKey);
	                        setListItemImageView(view, diskCache.getBitmap(diskCacheKey), View.VISIBLE);
	                    }
	                    else
	                    {
	                    	Log.d(LOG_TAG, "Signature is NOT in Disk Cache: " + diskCacheKey);
	                    	Bitmap bm = BitmapUtil.getBitmapForSignature(Uri.parse(tempItem.signatureImageFilePath));
	                    	
                            if (bm != null)
                            {
                            	float scale = getListItemDrawableScale(listImageItemWidth, listItemHeight, bm.getWidth(), bm.getHeight());
                            	
                            	Matrix m = new Matrix();
                            	m.preScale(scale, scale);
                            	Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
                            	diskCache.put(diskCacheKey, scaledBitmap);
	                            
	                            setListItemImageView(view, diskCache.getBitmap(diskCacheKey), View.VISIBLE);
                            }
	                    }
					}
				}
				
				// A null name is shown as a single space.
				String name = tempItem.signatureName != null ? tempItem.signatureName : " ";
				setListItemTextView(view, null, name, paddingLeft, Color.BLACK);
				
				// Selected rows get the pressed-selector background; the spinner is hidden either
				// way, because the image exists.
				if (tempItem.isSelected)
				{
					setListItemView(view, R.color.fax_list_selector_on_pressed, View.GONE);
				}
				else 
					setListItemView(view, Color.TRANSPARENT , View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Returning true tells SimpleAdapter the view is fully bound.
		return true;
	}
	
	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiResult)
	{
		// Results are told apart by URL substring: the signature list, a delete, or an image
		// download.
		JSONObject apiResults = apiResult.getApiResult();

		if (apiResults != null)
		{
			if (apiResult.getUrl().contains("digitizedSignature/getOvrlys?mc=getOvrlys&"))
			{
				try 
				{
					 // A response without result.ovrlys returns early and leaves the list and map
					 // unchanged.
					 if (!apiResults.has("result"))
					 {
						 return;
					 }
					 else if (!apiResults.getJSONObject("result").has("ovrlys"))
					 {
						 return;
					 }
				} 
				catch (JSONException e) 
				{
					return;
				}
					
				// Each ovrlys element is read for its "name" and "id" strings.
				JSONArray jsonArray = apiResults.optJSONObject("result").optJSONArray("ovrlys");
				int len = jsonArray.length();

				// The empty-state view is shown or hidden by the element count.
				setIfSignaturesAvailable(len > 0);
				
				if (len > 0)
				{
					for (int i = 0; i < len; i++)
					{
						try
						{
							// The new list holds only the name at index 0; entries that fail to
							// parse are skipped and get no row.
							ArrayList <String> tempList = new ArrayList<String>();
							tempList.add(0, jsonArray.getJSONObject(i).getString("name") );
							mSignatureObjectsHash.put(jsonArray.getJSONObject(i).getString("id"), tempList );
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					
					// getSignatureImages must run first, because initSignatureList reads the path
					// it adds at index 1.
					getSignatureImages();
					initSignatureList();
				}
				closeProgressDialog();
			}
			else if (apiResult.getUrl().contains("digitizedSignature/removeOvrlys?mc=removeOvrlys&id="))
			{
				// The row, file and map entry were already removed in deleteSignature, so this
				// only refreshes the empty state and the list, then shows a toast.
				GoogleAnalyticsTrackingHelper.sendEvent(this, "View Fax", "Delete Signature", null, 0L);
				setIfSignaturesAvailable(listData.size()>0);
				adapter.notifyDataSetChanged();
				closeProgressDialog();
				
				ToastHelper.toastAlert(R.string.toast_signature_deleted).show();
			}
			else if (apiResult.getUrl().contains("digitizedSignature/getOvrlyImage?ovrlyID="))
			{
				// A finished image download rebinds the rows, so those whose file now exists show
				// the image; the cache timestamp is also renewed.
				adapter.notifyDataSetChanged();
				CacheController.getSignatureHashCache().setTimeLastCached();
				closeProgressDialog();
			}
		}
	}
	
	/**
	 * Prunes stale files first, so that mSignatureIds lists the images already on disk, then
	 * downloads only the missing ones. Each path is the directory plus id plus ".png", e.g. id abc
	 * gives <dir>abc.png. The map is then saved to the cache.
	 */
	private void getSignatureImages()
	{
		if (mSignatureObjectsHash != null)
		{
			deleteOldSignatures();
			
			Iterator<HashMap.Entry<String, ArrayList<String>>> iter = mSignatureObjectsHash.entrySet().iterator();
			while ( iter.hasNext() )
			{
				HashMap.Entry<String, ArrayList<String>> entry = iter.next();
				String signatureId = entry.getKey(); 
				
				if (!mSignatureIds.containsKey(signatureId))
				{
					startSignatureStampDownload(Url.getSignatureImageUrl(signatureId), signatureId, "");
				}
				//update the hashmap value with location on phone of the new image
				mSignatureObjectsHash.get(signatureId).add(1, SIGNATURES_DIRECTORY_PATH + signatureId + ".png");
			}
			CacheController.getSignatureHashCache().setSignatureObjectsHash(mSignatureObjectsHash);
			CacheController.saveCachedData(CacheController.SIGNATURE_HASH_CACHE);
		}
	}

	/**
	 * Deletes every entry directly inside the signatures directory; the directory itself is kept.
	 */
	public static void deleteSignaturesDirectory()
	{
		File saveDirectory = new File(SignatureViewerList.SIGNATURES_DIRECTORY_PATH);
		if (saveDirectory != null)
		{
			if (saveDirectory.isDirectory())
			{
				String[] children = saveDirectory.list();

				for (int i = 0, imax = children.length; i < imax; i++)
				{
					new File(saveDirectory, children[i]).delete();
				}
			}
		}
	}
	
	/**
	 * A file's stem is its name up to the last dot, so abc.png gives abc.
	 */
	public static void deleteSignatureFile(String deleteSignatureId)
	{
		File saveDirectory = new File(SignatureViewerList.SIGNATURES_DIRECTORY_PATH);
		if (saveDirectory != null)
		{
			if (saveDirectory.isDirectory())
			{
				String[] children = saveDirectory.list();

				for (int i = 0, imax = children.length; i < imax; i++)
				{
					String signatureId = new String(children[i].substring(0, children[i].lastIndexOf(".") ));
					
					Log.i(LOG_TAG, "Signature ID: " + signatureId + " ; " + children[i]);

					// A file is removed only when its stem equals deleteSignatureId.
					if (deleteSignatureId.equals(signatureId))
					{
						//delete the file
						new File(saveDirectory, children[i]).delete();
					}
				}
			}
		}
	}
	
	public static void initDirectoryPath(Context context)
	{
		// The path is the download save directory, then the eFax number, then "/signatures/", so
		// each number has its own folder.
		SIGNATURES_DIRECTORY_PATH = DownloadUtils.getSaveDirectoryPath()
				+ Main.getEfaxNumber() + 
				"/signatures/";
		
	}

	/**
	 * Deletes files whose stem is not a key of mSignatureObjectsHash and records the rest in
	 * mSignatureIds, so the map must be filled before this is called.
	 */
	public void deleteOldSignatures()
	{
		File saveDirectory = new File(SignatureViewerList.SIGNATURES_DIRECTORY_PATH);
		if (saveDirectory != null)
		{
			if (saveDirectory.isDirectory())
			{
				String[] children = saveDirectory.list();

				for (int i = 0, imax = children.length; i < imax; i++)
				{
					String signatureId = new String(children[i].substring(0, children[i].lastIndexOf(".") ));
					
					Log.i(LOG_TAG, "Signature ID: " + signatureId + " ; " + children[i]);
					
					if (!mSignatureObjectsHash.containsKey(signatureId))
					{
						//delete the file
						new File(saveDirectory, children[i]).delete();
					}
					else
					{
						mSignatureIds.put(signatureId, children[i]);
					}
				}
			}
		}
	}

	/**
	 * Empties the disk cache (or opens it), the rows, the known ids, the map and the stored
	 * signature cache, then requests the list; the rows are rebuilt in apiRequestPostProcessing.
	 * isFirstTimeLoading is only passed to the URL builder.
	 */
	public void forceReloadSignatures(boolean isFirstTimeLoading)
	{
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		pb.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
		
		if(diskCache != null)
		{
			diskCache.clearCache();
		}
		else
		{
			diskCache = new DiskLruImageCache(this, Main.brand + "SignatureDiskCache", DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 100);
		}
		
		listData.clear();
		mSignatureIds.clear();
		if (mSignatureObjectsHash == null)
		{
			mSignatureObjectsHash = new LinkedHashMap<String, ArrayList<String>>();
		}
		else
		{
			mSignatureObjectsHash.clear();
		}
		
		CacheController.clearCachedData(CacheController.SIGNATURE_HASH_CACHE);
		startApiCall(Url.getSignatureImageIdsUrl(isFirstTimeLoading), getString(R.string.api_loading_signatures));
		
	}
	
	/**
	 * Keeps a single selection by clearing the previous row's flag first, then enters contextual
	 * action mode and rebinds so the background changes.
	 */
	public void selectSignature(int position)
	{
		if (selectedSignaturePosition > -1)
			listData.get(selectedSignaturePosition).get(SIGNATURE).isSelected = false;
		listData.get(position).get(SIGNATURE).isSelected = true;
		selectedSignaturePosition = position;
		enableContextualActionMode(true);
		adapter.notifyDataSetChanged();
	}

	public void deselectSignature()
	{
		if (selectedSignaturePosition > -1)
			listData.get(selectedSignaturePosition).get(SIGNATURE).isSelected = false;
		selectedSignaturePosition = -1;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Acts on the current selection, which is -1 when no row is selected.
	 */
	public void deleteSignaturePopup()
	{
		deleteSignaturePopup(selectedSignaturePosition);
	}

	/**
	 * Yes leaves action mode and deletes the row. The args are stored so the dialog can be rebuilt
	 * after a configuration change, and it is not shown while the activity is finishing.
	 */
	public void deleteSignaturePopup(final int signaturePosition)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_alert_holo_light)
				.setTitle(R.string.popup_delete_signature_title)
				.setMessage(R.string.popup_delete_signature_message)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog = null;
					}
				})
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog = null;
						enableContextualActionMode(false);
						deleteSignature(signaturePosition);
					}
                });
		alertDialog = builder.create();
		alertDialogArgs = new int[] { DIALOG_DELETE_SIGNATURE, signaturePosition };

		if (!isFinishing()) {
			alertDialog.show();
        }
	}

	/**
	 * The id is read before the row is removed. Local state is removed and saved before the server
	 * delete starts, and the selection is reset because the row indices shift.
	 */
	public void deleteSignature(int signaturePosition)
	{
		ListItem listItem = listData.get(signaturePosition).get(SIGNATURE);
		String signatureId = listItem.signatureImageId;

		selectedSignaturePosition = -1;

		deleteSignatureFile(signatureId);
		diskCache.removeBitmap(signatureId);
		listData.remove(signaturePosition);
		mSignatureIds.remove(signatureId);
		mSignatureObjectsHash.remove(signatureId);
		
		CacheController.getSignatureHashCache().setSignatureObjectsHash(mSignatureObjectsHash);
		CacheController.saveCachedData(CacheController.SIGNATURE_HASH_CACHE);
		adapter.notifyDataSetChanged();
		
		startApiCall(Url.getDeleteSignature(signatureId), getString(R.string.api_deleting_signature));
		
	}
	
	/**
	 * Yes sets the requested result code only when it is above 0, then finishes; No just drops the
	 * dialog.
	 */
	public void userTryingToLeaveScreen(final int requestedResultCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_alert_holo_light)
				.setTitle(getString(R.string.popup_exit_without_saving_alert_title))
				.setMessage(getString(R.string.popup_exit_without_saving_alert_message))
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog = null;
					}
				})
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog = null;

						if (requestedResultCode > 0) {
	                        setResult(requestedResultCode);
                        }
						finish();
					}
				});

		alertDialog = builder.create();
		alertDialogArgs = new int[] { DIALOG_LEAVE_SCREEN, requestedResultCode };
		alertDialog.show();
	}

	public static String getSignaturesDirectoryPath()
	{
		return SIGNATURES_DIRECTORY_PATH;
	}

	/**
	 * Reads the intent's boolean extra, and is false when the extra is absent.
	 */
	public boolean userAddedSignature()
	{
		Intent intent = getIntent();
		boolean addedSignature = false;
		if (intent.getBooleanExtra("newScreenPushedOnFaxViewerWithSignatureAdded", false))
			addedSignature = true;
		return addedSignature;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 46 with result code 1 reloads the list, passing false for first-time
		// loading; everything else goes to the superclass.
		if( 46 == requestCode && 1 == resultCode)
		{
			Log.d(LOG_TAG,"Created Signature reloading...");
			forceReloadSignatures(false);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * True hides the no-signatures view, and false shows it.
	 */
	public void setIfSignaturesAvailable(boolean show)
	{
		if (show)
		{
			findViewById(R.id.singature_viewer_no_signatures).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.singature_viewer_no_signatures).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Row model bound by setViewValue; isSelected picks the row background, and the path decides
	 * between the loading state and the image.
	 */
	private class ListItem
	{
		public String signatureName;
		public String signatureImageFilePath;
		public String signatureImageId;
		public boolean isSelected;
	}
}
