/*
 * Shows the user's stored signatures as a selectable list. They are fetched from the account
 * service and kept as PNG files in a per-number directory, with scaled copies in a small disk
 * bitmap cache. Data flows from the server response into mSignatureObjectsHash (id to name and
 * file path), then into the listData rows, and setViewValue binds each row by loading, scaling and
 * caching its image. A reload parses the list on the main thread, prunes stale files and rebuilds
 * the rows, then downloads missing images on an IO thread, re-binding the list as each one lands.
 * Tapping a ready row returns its path and id as the activity result, and a long press selects it
 * for the contextual delete, which removes it locally before calling the server.
 */
package com.j2.fax.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.CreateSignatureWithCameraActivity;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FingerSigningActivity;
import com.j2.fax.activity.SignatureListActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.cache.DiskLruImageCache;
import com.j2.fax.cache.SignatureHashCacheObject;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.FetchMapi;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.rest.models.response.GetOverlaysResponse;
import com.j2.fax.util.AppLog;
import com.j2.fax.util.BitmapUtil;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.PermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own SimpleAdapter.ViewBinder, so every row's SIGNATURE value is drawn by
 * setViewValue instead of the adapter's default text binding.
 */
public class SignatureListFragment extends Fragment implements SimpleAdapter.ViewBinder
{
	private static final String LOG_TAG = "SignatureListFragment";
	
	/**
	 * Static so the static delete and path helpers can share it; it stays null until
	 * initDirectoryPath runs, and it ends in a slash because file names are appended directly.
	 */
	private static String SIGNATURES_DIRECTORY_PATH;
	/**
	 * The single key of each row map in listData, and the only "from" key given to the
	 * SimpleAdapter.
	 */
	private static final String SIGNATURE = "SIGNATURE";
	private static final String SELECTED_SIGNATURE_POSITION = "selectedSignaturePosition";
	
	public static final String SIGNATURE_FILEPATH = "SIGNATURE_FILEPATH";
	public static final String SIGNATURE_IMAGE_ID = "SIGNATURE_IMAGE_ID";
	
	/**
	 * Positions inside each mSignatureObjectsHash value list: the name is stored first by
	 * handleGetSignatures, and the file path is added second by handleGetSignatureImage.
	 */
	private static final int SIGNATURE_NAME_INDEX = 0;
	private static final int SIGNATURE_FILEPATH_INDEX = 1;
	
	private ListView listView;
	private TextView noSignature;
	private SwipeRefreshLayout swipeContainer; 

	/**
	 * 1024*1024*1 = 1,048,576 bytes for the scaled-bitmap disk cache.
	 */
	private static final int DISK_CACHE_SIZE = 1024*1024*1;
	private DiskLruImageCache diskCache;
	/** The maps that will contain the signature objects */
	private LinkedHashMap<String, ArrayList<String>> mSignatureObjectsHash;
	/**
	 * Maps a signature id to the file name already present on disk; filled by deleteOldSignatures
	 * and read by handleGetSignatureImage to skip downloads.
	 */
	private final HashMap<String, String> mSignatureIds = new HashMap<>();
	/**
	 * Row data for the adapter, in the iteration order of mSignatureObjectsHash; each element is a
	 * one-entry map from SIGNATURE to a ListItem.
	 */
	public final List<Map<String, ListItem>> listData = new ArrayList<>();
	private SimpleAdapter adapter;
	
	/**
	 * Static, so it is shared by every instance; removeCreateSignatureDialog dismisses it.
	 */
	private static Dialog createSignatureDialog;
	
	/**
	 * Index into listData of the long-pressed row, or -1 when nothing is selected.
	 */
	private int selectedSignaturePosition = -1;
	private AlertDialog alertDialog;
	private FloatingActionsMenu menuMultipleActions;
	private RelativeLayout overlay;

	
	/**
	 * Model for one list row; isSelected drives the highlighted background in setViewValue.
	 */
	private class ListItem
    {
        public String signatureImageId;
        public String signatureName;
        public String signatureImageFilePath;
        public boolean isSelected;
	}
	
	public static SignatureListFragment newInstance(Bundle args)
	{
		SignatureListFragment fragment = new SignatureListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppLog.d(LOG_TAG, "onCreateView()");
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.signature_list, container, false);
        ((SignatureListActivity) getActivity()).setTitleAndHomeIconEnabled(getResources().getString(R.string.title_view_signatures));
        
        // These views come from the inflated layout, while the floating buttons and overlay are
        // looked up in the activity's own view tree.
        listView = v.findViewById(android.R.id.list);
        noSignature = v.findViewById(R.id.singature_viewer_no_signatures);
        swipeContainer = v.findViewById(R.id.swipeContainer);
        registerForContextMenu(listView);
        
        // The directory path must be set before any row path is built or any file is pruned.
        initDirectoryPath(getActivity());
        // The adapter has to exist before initSignatureList or a reload, because both call
        // adapter.notifyDataSetChanged.
        setupAdapter();

		SignatureHashCacheObject signatureHashCache = CacheController.getSignatureHashCache();

		mSignatureObjectsHash = signatureHashCache.getSignatureObjectsHash();
		// A missing, empty or timed-out cache triggers a server reload; otherwise the rows are
		// built straight from the cached map without a network call.
		if ( mSignatureObjectsHash == null || mSignatureObjectsHash.size() == 0
				|| signatureHashCache.isTimeoutExpired() )
		{
			forceReloadSignatures(true);
		}
		else
			initSignatureList();

		// Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> forceReloadSignatures(true));

		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);

		
		initFlatingActionButton(true);
		
        return v;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only the selection index is saved; rows are rebuilt from the cache or the server.
		outState.putInt(SELECTED_SIGNATURE_POSITION, selectedSignaturePosition);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        // Only request code 3 is handled, and only when the camera permission is now granted, so a
        // denial does nothing.
        if((requestCode == 3) && 
                PermissionUtil.isPermissionGranted(Manifest.permission.CAMERA))
        {
            startCaptureCameraSignature();
        }
	}
	
	public void startCaptureCameraSignature()
    {
        Intent intent = new Intent(Main.currentActivity, CreateSignatureWithCameraActivity.class);
        Bundle bundle = new Bundle();
        // The current row count is passed as "signatureCount" to the capture screen.
        bundle.putInt("signatureCount", listData.size());
        intent.putExtras(bundle);
        GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Create Camera Signature");
        // Request code 146 is the one onActivityResult checks before reloading the list.
        startActivityForResult(intent, 146);
    }
	
	public void initFlatingActionButton(Boolean isShow)
	{
	    AppLog.d(LOG_TAG, "initFlatingActionButton() called with: isShow = [" + isShow + "]");

        // Every floating button is found in the activity layout, so that layout must already hold
        // these ids when the fragment view is created.
        menuMultipleActions = getActivity().findViewById(R.id.multiple_actions);
        menuMultipleActions.setVisibility(View.VISIBLE);
        View createMenu = getActivity().findViewById(R.id.fab_expand_menu_button);
        createMenu.setOnClickListener(v ->
        {
            menuMultipleActions.toggle();
            // resetOverlay flips the overlay's visibility, so the overlay tracks each open or
            // close of the menu.
            resetOverlay();
        });

        FloatingActionButton actionA = getActivity().findViewById(R.id.action_a);
        actionA.setIcon(R.drawable.ic_floating_camera);
        actionA.setTitle(getResources().getString(R.string.create_signature_with_camera));
        actionA.setOnClickListener(v ->
        {
            menuMultipleActions.collapse();
            // Collapsing the menu is paired with another overlay flip, undoing the flip made when
            // the menu was opened.
            resetOverlay();
            removeCreateSignatureDialog(true);
            // When the permission is not yet granted, capture is started later from
            // onRequestPermissionsResult.
            if(PermissionUtil.checkCameraPermission(this))
            {
                startCaptureCameraSignature();
            }
        });

        FloatingActionButton actionB = getActivity().findViewById(R.id.action_b);
        actionB.setIcon(R.drawable.ic_floating_finger);
        actionB.setTitle(getResources().getString(R.string.create_signature_with_finger));
        actionB.setOnClickListener(v ->
        {
            menuMultipleActions.collapse();
            resetOverlay();
            Intent intent = new Intent(Main.currentActivity, FingerSigningActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("signatureCount", listData.size());
            intent.putExtras(bundle);
            removeCreateSignatureDialog(true);
            GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Create Finger Signature");
            // Uses the same request code 146 as the camera path, so either creator triggers the
            // reload in onActivityResult.
            startActivityForResult(intent, 146);

        });
	}
	
	/**
	 * Toggles the overlay rather than hiding it, so a balanced number of calls leaves it where it
	 * began.
	 */
	public void resetOverlay()
    {
        overlay = getActivity().findViewById(R.id.rl_overlay);
        if(overlay.getVisibility() == View.VISIBLE)
        {
            overlay.setVisibility(View.GONE);
        }
        else
        {
            overlay.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The manual reload runs only when a network is available; offline it shows a toast and
        // still consumes the menu event.
        if(id == R.id.Reload) {
            if (Main.getHttpConnection().isNetworkAvailable()) {
                forceReloadSignatures(true);
            }
            else
                ToastHelper.toastAlert(getString(R.string.no_connection)).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    public void onDestroy() {
        if(diskCache != null)
        {
            // Closes the disk cache; initSignatureList reopens one if it finds it closed.
            diskCache.close();
        }

        if( alertDialog != null )
        {
            // Cancels a delete confirmation that is still open so it does not outlive the
            // fragment.
            alertDialog.cancel();
            alertDialog = null;
        }

        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        super.onDestroy();
    }
	
	/**
	 * Rebuilds listData from mSignatureObjectsHash; every value list must already hold both the
	 * name and the file path, because both indices are read.
	 */
	private void initSignatureList()
	{
		// Clears the list view so this can be used for re-entry with a force reload after timeout
		listData.clear();

		// Reopens the disk cache when it was never made or was closed by onDestroy, since
		// setViewValue skips caching while it is closed.
		if ( diskCache == null || diskCache.isClosed() )
		{
			diskCache = new DiskLruImageCache(getActivity(), Main.brand + "SignatureDiskCache", DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 100);
		}

		for( Map.Entry<String, ArrayList<String>> entry : mSignatureObjectsHash.entrySet() )
		{
			String key = entry.getKey();

			initListItem(listData, key,
						 mSignatureObjectsHash.get(key).get(SIGNATURE_NAME_INDEX),
						 mSignatureObjectsHash.get(key).get(SIGNATURE_FILEPATH_INDEX) );
		}
		
		adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Wraps one signature in a ListItem under the SIGNATURE key and appends it, unselected, to the
	 * given list.
	 */
	private void initListItem(List<Map<String, ListItem>> data, String signatureImageId, String signatureName, String signatureImageFilePath )
	{
		Map<String, ListItem> map = new HashMap<>();
		ListItem listItem = new ListItem();
		listItem.signatureImageId = signatureImageId;
		listItem.signatureName = signatureName;
		listItem.signatureImageFilePath = signatureImageFilePath;
		listItem.isSelected = false;

		map.put(SIGNATURE, listItem);
		data.add(map);
	}
	
	private void setupAdapter()
	{		
		// Binds the SIGNATURE key of each row map to the R.id.signature_row view; the actual
		// drawing is delegated to setViewValue through setViewBinder.
		adapter = new SimpleAdapter(getActivity(), 
				listData, 
                R.layout.signature_item, 
                new String[] { SIGNATURE }, 
                new int[] { R.id.signature_row } );
        adapter.setViewBinder(this);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener((parent, view, position, id) -> {
			
			// Ignore clicks while the signature image is still loading
			if ( view.findViewById( R.id.loading_image ) != null
					&& view.findViewById( R.id.loading_image ).getVisibility() == View.VISIBLE )
			{
				return;
			}
			
            @SuppressWarnings("unchecked")
            Map<String, ListItem> map = (Map<String, ListItem>) adapter.getItem(position);
            String filePath = map.get(SIGNATURE).signatureImageFilePath;
			String signatureImageId = map.get(SIGNATURE).signatureImageId;
            Log.d(LOG_TAG, "FilePath Returned:" + filePath);
            Intent data = new Intent();
            data.putExtra(SIGNATURE_FILEPATH, filePath);
			data.putExtra(SIGNATURE_IMAGE_ID, signatureImageId);
			// The chosen path and id go back to the calling screen as RESULT_OK, and the hosting
			// activity closes.
			Main.currentActivity.setResult(Activity.RESULT_OK, data);
            Main.currentActivity.finish();
        });
        
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
			
			Log.d(LOG_TAG, "onItemLongClick Position: " + position);
			// A long press selects the row and opens the contextual delete mode instead of
			// returning a result.
			selectSignature(position);
			
			return true;
		});
	}
	
	@SuppressWarnings("deprecation")
	public int getListItemHeight()
	{
		// Resolve the preferred list item height in pixels
		TypedValue tv = new TypedValue();
		DisplayMetrics metrics = new DisplayMetrics();
		
		// Resolves the theme's preferred list item height and converts it to pixels with the
		// display metrics; setViewValue uses it as the image height limit.
		getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    	windowManager.getDefaultDisplay().getMetrics(metrics);
		
		return Math.round(TypedValue.complexToDimension(tv.data, metrics));
	}
	
	/**
	 * Converts dp to whole pixels with the screen density, e.g. 10 dp at density 2.0 gives 20 px
	 * and at density 1.5 gives 15 px.
	 */
	public int calculatePixelsFromDip(float dp )
	{
		int px = 0;
		final float scale = getResources().getDisplayMetrics().density;
		px = Math.round(dp * scale);
		// return as a whole pixel number
		return px;
	}
	
	/**
	 * Same fitting rule as getListItemDrawableScale, but returns the resulting size as [width,
	 * height] instead of the scale.
	 */
	public ArrayList<Float> getListItemDrawableDimensions(float scaledWidth, float scaledHeight, float drawableWidth, float drawableHeight )
	{
		Log.d(LOG_TAG, "getListItemDrawableScale: " + scaledWidth + " , " + scaledHeight + " - " + drawableWidth + " , " + drawableHeight);
		
		float drawableScale = 1;
		
		// First fit the image to the box's shorter side; a square box keeps the scale at 1 before
		// the overflow check below.
		if ( scaledWidth > scaledHeight) // Landscape
		{
			drawableScale = scaledHeight / drawableHeight;
		}
		else if ( scaledWidth < scaledHeight) // Portrait
		{
			drawableScale = scaledWidth / drawableWidth;
		}

		float newWidth = drawableWidth * drawableScale;
		float newHeight = drawableHeight * drawableScale;
		
		// If the first fit still overflows, refit to the side that overflows. For example, a
		// 540x96 box with a 2000x100 image gives 0.96 first, then a width of 1920 > 540 refits to
		// 0.27, i.e. 540x27.
		if ( newWidth > scaledWidth )
		{
			drawableScale = scaledWidth / drawableWidth;
			newWidth = drawableWidth * drawableScale;
			newHeight = drawableHeight * drawableScale;
		}
		else if ( newHeight > scaledHeight )
		{
			drawableScale = scaledHeight / drawableHeight;
			newWidth = drawableWidth * drawableScale;
			newHeight = drawableHeight * drawableScale;
		}
		
		ArrayList<Float> drawableDimensions = new ArrayList<>();
		drawableDimensions.add(0, newWidth);
		drawableDimensions.add(1, newHeight);

		return drawableDimensions;
	}

	/**
	 * Returns one factor that fits the image inside the box while keeping its aspect ratio. For
	 * example, a 540x96 box with a 600x200 image gives 96/200 = 0.48, i.e. 288x96, which fits, so
	 * 0.48 is returned.
	 */
	public float getListItemDrawableScale(float scaledWidth, float scaledHeight, float drawableWidth, float drawableHeight )
	{
		Log.d(LOG_TAG, "getListItemDrawableScale: " + scaledWidth + " , " + scaledHeight + " - " + drawableWidth + " , " + drawableHeight);
		float drawableScale = 1;
		
		if ( scaledWidth > scaledHeight) // Landscape
		{
			drawableScale = scaledHeight / drawableHeight;
		}
		else if ( scaledWidth < scaledHeight) // Portrait
		{
			drawableScale = scaledWidth / drawableWidth;
		}
		  
		float newWidth = drawableWidth * drawableScale;
		float newHeight = drawableHeight * drawableScale;
		
		// The refit in this branch covers images whose aspect ratio differs enough from the box
		// that the first fit overflows the other side.
		if ( newWidth > scaledWidth )
	    {
	    	drawableScale = scaledWidth / drawableWidth;
	    }
	    else if ( newHeight > scaledHeight )
	    {
	    	drawableScale = scaledHeight / drawableHeight;
	    }
		
		return drawableScale;
	}
	
	/**
	 * The visibility argument applies to the image view itself, not to the progress view.
	 */
	public void setListItemImageView(View view, Bitmap image, int loadingImageVisibility )
	{
		ImageView imageView = view.findViewById( R.id.list_signature_image );
		imageView.setImageBitmap(image);
		imageView.setVisibility(loadingImageVisibility);
	}

	public void setListItemTextView(View view, Drawable image, String displayString, int padding, int color )
	{
		TextView textView = view.findViewById( R.id.list_signature_item );
		textView.setCompoundDrawables(image, null, null, null);
		textView.setPadding(padding, 0, 0, 0);
		textView.setText(displayString);
		textView.setTextColor(color);
	}
	
	/**
	 * A background of 0 clears the selection highlight; the visibility argument applies to the
	 * progress view.
	 */
	public void setListItemView(View view, int backgroundResId, int loadingImageVisibility )
	{
		view.setBackgroundResource(backgroundResId);
		View progressBar = view.findViewById(R.id.loading_image);
		progressBar.setVisibility(loadingImageVisibility);
	}
	
	/**
	 * Draws one row: a missing file shows a loading state, otherwise the image comes from the disk
	 * cache or is decoded, scaled and cached first. Any exception is printed and the row is still
	 * reported as handled, because true is always returned, so the adapter never falls back to its
	 * own binding.
	 */
	public boolean setViewValue(View view, Object data, String textRepresentation)
    {
		ListItem listItem = (ListItem) data;
		// The image box is half the list's width by the preferred item height, e.g. a 1080 px wide
		// list gives a 540 px wide box.
		int actionBarHeight = getListItemHeight();
		int imageWidth = Math.round(listView.getWidth() / 2.0F);
		int displayStringPadding = calculatePixelsFromDip((float) 10);
		
		try
		{
			File imageFile = new File(listItem.signatureImageFilePath);

			// The file is written by downloadSignature, so until it exists the row shows loading
			// text and a visible progress view, which also blocks taps on it.
			if ( !imageFile.exists() )
			{
				setListItemTextView( view, null, getResources().getString(R.string.loading), displayStringPadding, Color.BLACK );
				setListItemImageView( view, null, View.GONE );
				
				if ( listItem.isSelected )
				{
					setListItemView( view, R.color.fax_list_selector_on_pressed, View.VISIBLE );
				}
				else
				{
					setListItemView( view, 0, View.VISIBLE );
				}
				
				return true;
			}
			
			String imageId = listItem.signatureImageId;
			Bitmap result = null;
			
			// Reads and writes to the disk cache are serialized on the cache class so that
			// concurrent binds do not interleave; a closed cache is skipped, leaving the image
			// view as it was.
			synchronized (DiskLruImageCache.class)
			{
				if (diskCache != null && !diskCache.isClosed())
				{
					if ( diskCache.containsKey(imageId) )
					{
						Log.d(LOG_TAG, "Signature is in Disk Cache: " + imageId);
						// Cache hits are keyed by signature id and are already scaled, so no
						// decoding happens.
						setListItemImageView(view, diskCache.getBitmap(imageId), View.VISIBLE);
					}
					else
					{
						Log.d(LOG_TAG, "Signature is NOT in Disk Cache: " + imageId);
						result = BitmapUtil.getBitmapForSignature( Uri.parse(listItem.signatureImageFilePath) );

						if(result != null)
						{
							int width = result.getWidth();
							int height = result.getHeight();
							// Dimensions are clamped to at least 1 so the scale divisions below
							// never divide by zero.
							if ( width <= 0 )
							{
								width = 1;
							}
							if ( height <= 0 )
							{
								height = 1;
							}

							float scale = getListItemDrawableScale(imageWidth,
									actionBarHeight,
									width,
									height);
							Matrix matrix = new Matrix();
							matrix.preScale(scale, scale);
							// The scaled copy replaces the decoded bitmap and is stored in the
							// cache, then read back from the cache for display.
							result = Bitmap.createBitmap(result, 0, 0, width, height,
									matrix, false);
							diskCache.put(imageId, result);
							setListItemImageView(view, diskCache.getBitmap(imageId), View.VISIBLE);
						}
				    }
				}	
			}
			// Reached for any file that exists, including when the cache was closed or the decode
			// returned null; the name text and highlight are still set.
			setListItemTextView( view, null, listItem.signatureName, displayStringPadding, Color.BLACK );
			
			if ( listItem.isSelected )
			{
				setListItemView( view, R.color.fax_list_selector_on_pressed, View.GONE );
			}
			else
			{
				setListItemView( view, 0, View.GONE );
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
    	return true;
    }
	
	/**
	 * Deletes all Signature Files from SIGNATURES_DIRECTORY_PATH
	 */
	public static void deleteSignaturesDirectory()
	{
		// The path is null until initDirectoryPath runs, in which case nothing is deleted.
		File signaturesDirectory = SIGNATURES_DIRECTORY_PATH != null ? new File(SIGNATURES_DIRECTORY_PATH) : null;
		if (signaturesDirectory != null && signaturesDirectory.isDirectory())
		{
			String[] children = signaturesDirectory.list();
			for (String aChildren : children)
			{
				// Only direct children are deleted; the directory itself stays.
				new File(signaturesDirectory, aChildren).delete();
			}
		}
	}
	
	public static void deleteSignatureFile(String sigId)
	{
		File defaultDirectory = new File(SIGNATURES_DIRECTORY_PATH);
		if (defaultDirectory.isDirectory())
		{
			String[] children = defaultDirectory.list();
			for (int i = 0; i < children.length; i++)
			{
				// The id is the file name up to its last dot, e.g. "abc.png" gives "abc".
				String temp = children[i].substring(0, children[i].lastIndexOf("."));
				
				Log.i(LOG_TAG, "Signature ID: " + temp + " ; " + children[i]);
				// A file is deleted only when its name without the extension equals sigId.
				if (sigId.equals(temp))
				{
					new File(defaultDirectory, children[i]).delete();
				}

			}
		}
	}
	
	public static void initDirectoryPath(Context context)
	{
        // Builds the directory from the save directory plus the account's fax number, so each
        // number keeps its own signature files.
        String signaturesDirPath = DownloadUtils.getSaveDirectoryPath()+ Main.getEfaxNumber() + "/signatures/";
		SIGNATURES_DIRECTORY_PATH = signaturesDirPath;

		File signaturesDirectory = new File(SIGNATURES_DIRECTORY_PATH);
		// The directory is created on first use, together with any missing parent directories.
		if (!signaturesDirectory.exists())
		{
			signaturesDirectory.mkdirs();
		}
	}
	
	/**
	 * Deletes Signature Files from SIGNATURES_DIRECTORY_PATH that do not exist in mSignatureObjectsHash
	 */
	public void deleteOldSignatures()
	{
		File defaultDirectory = new File(SIGNATURES_DIRECTORY_PATH);
		if (defaultDirectory.isDirectory())
		{
			String[] children = defaultDirectory.list();
			for (int i = 0; i < children.length; i++)
			{
				// Same id extraction as deleteSignatureFile: the name before the last dot.
				String temp = children[i].substring(0, children[i].lastIndexOf("."));
				
				Log.i(LOG_TAG, "Signature ID: " + temp + " ; " + children[i]);
			
				// Files whose id is no longer listed by the server are removed.
				if ( !mSignatureObjectsHash.containsKey(temp) )
				{
					new File(defaultDirectory, children[i]).delete();
				}
				else
				{
					// Used by handleGetSignatureImage to check whether a file already exists
					mSignatureIds.put(temp, children[i]);
				}

			}
		}
	}
	
	/**
	 * Drops every local copy of the list (bitmap cache, rows, selection, known files, map and
	 * stored cache) and then refetches everything from the server.
	 */
	public void forceReloadSignatures(boolean removeCachedFiles)
	{
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

		if ( diskCache != null )
		{
			diskCache.clearCache();
		}
		else
		{
			diskCache = new DiskLruImageCache(getActivity(), Main.brand + "SignatureDiskCache", DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 100);
		}
		
		// The delete bar closes while the rows are still there, since it acts on the selection.
		((SignatureListActivity)getActivity()).enableContextualActionMode(false);
		listData.clear();
		selectedSignaturePosition = -1;
		mSignatureIds.clear();
		// Clearing the map matters because handleGetSignatures only adds entries, so old ids would
		// otherwise survive.
		mSignatureObjectsHash.clear();
		
		CacheController.clearCachedData(CacheController.SIGNATURE_HASH_CACHE);
		
		rxGetSignatures();
	}
	
	/**
	 * Keeps a single selection: the previous row is cleared before the new one is marked, and the
	 * adapter redraws both highlights.
	 */
	public void selectSignature(int position)
	{
		if ( selectedSignaturePosition > -1 )
		{
			// -1 means nothing was selected, so there is nothing to unmark.
			listData.get(selectedSignaturePosition).get(SIGNATURE).isSelected = false;
		}
		
		listData.get(position).get(SIGNATURE).isSelected = true;
		selectedSignaturePosition = position;
		
		((SignatureListActivity)getActivity()).enableContextualActionMode(true);

		adapter.notifyDataSetChanged();
	}
	
	public void deselectSignature()
	{
		if ( selectedSignaturePosition > -1 )
		{
			listData.get(selectedSignaturePosition).get(SIGNATURE).isSelected = false;
		}
		selectedSignaturePosition = -1;
		
		adapter.notifyDataSetChanged();
	}
	
	public void deleteSignaturePopup()
	{
		// Uses the current selection; this requires a row to be selected, since -1 is not a valid
		// row.
		deleteSignaturePopup(selectedSignaturePosition);
	}
	
	public void deleteSignaturePopup(final int position)
	{
		// Keeps the dialog in a field so onDestroy can cancel it; both buttons clear the field.
		alertDialog =  new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.ic_dialog_alert_holo_light)
			.setTitle(R.string.popup_delete_signature_title)
			.setMessage(R.string.popup_delete_signature_message )
			.setNegativeButton(R.string.no, (dialog, which) -> {
				
				alertDialog = null;
				
			})
			.setPositiveButton(R.string.yes, (dialog, which) -> {
				
				alertDialog = null;

				((SignatureListActivity)getActivity()).enableContextualActionMode(false);

				// position was captured when the dialog was built, so it must still point at the
				// same row when Yes is pressed.
				deleteSignature( position );
			})
			.create();
		
		// Showing a dialog on a finishing activity is skipped.
		if ( !getActivity().isFinishing() )
		{
			alertDialog.show();
		}
	}
	
	/**
	 * Removes the signature locally first (file, cached bitmap, row, known file, map entry, stored
	 * cache) and then asks the server to remove it; the local state is not rolled back if the
	 * server call fails.
	 */
	public void deleteSignature(int position)
	{
		String id = listData.get(position).get(SIGNATURE).signatureImageId;
		
		// Row indices shift after the remove below, so the selection is reset instead of adjusted.
		selectedSignaturePosition = -1;
		
		deleteSignatureFile(id);
		diskCache.removeBitmap(id);
		// Removal shifts every later row up by one index.
		listData.remove(position);
		mSignatureIds.remove(id);
		mSignatureObjectsHash.remove(id);
		
		SignatureHashCacheObject signatureHashCacheObject = CacheController.getSignatureHashCache();
		signatureHashCacheObject.setSignatureObjectsHash(mSignatureObjectsHash);
		// The pruned map is persisted so that a cached start does not show the deleted row.
		CacheController.saveCachedData(CacheController.SIGNATURE_HASH_CACHE);
		
		adapter.notifyDataSetChanged();
		
		rxDeleteSignature(id);
	}
	
	/**
	 * Recreates the directory if it has been removed since initDirectoryPath, then returns the
	 * stored path.
	 */
	public static String getSignaturesDirectoryPath()
	{
		File signaturesDirectory = new File(SIGNATURES_DIRECTORY_PATH);
		if (!signaturesDirectory.exists())
		{
            //noinspection ResultOfMethodCallIgnored
            signaturesDirectory.mkdirs();
		}
		
		return SIGNATURES_DIRECTORY_PATH;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        /**If we're returning from create signature activity, reload the signatures**/
        if (requestCode == 146 &&
                resultCode == 1 ) {

            Log.d(LOG_TAG, "Created Signature reloading...");
            forceReloadSignatures(false);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	public void setIfSignaturesAvailable(boolean isAvailable)
	{
		if ( isAvailable )
		{
			noSignature.setVisibility(View.GONE);
		}
		else
		{
			noSignature.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches the signature list and then each missing image. The first flatMap runs on the main
	 * thread, so the map, file pruning and rows are updated there and the rows first show as
	 * loading. Each id is then downloaded and written on an IO thread, and every finished download
	 * re-binds the list on the main thread.
	 */
	public void rxGetSignatures()
	{
		Log.d(LOG_TAG, "rxGetSignatures() called");
		FaxActionBarActivity.showProgressDialog(getString(R.string.api_loading_signatures));
		
		Observable<GetOverlaysResponse> getSignatures = FetchMapi.getMyAccountInterface().getOverlays();

		getSignatures
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(getOverlaysResponse ->
				{
                    Log.d(LOG_TAG, "rxGetSignatures() called getMyAccountInterface().getOverlays()");
					// Fills mSignatureObjectsHash with id -> [name]; handleGetSignatureImage then
					// adds each path and returns only the ids whose files are not already on disk.
					handleGetSignatures(getOverlaysResponse);

					ArrayList<String> listOfIdsToDownload = handleGetSignatureImage();

					initSignatureList();
					
					FaxActionBarActivity.closeProgressDialog();
					// Emits one item per id to download; an empty list goes straight to
					// onCompleted.
					return Observable.from(listOfIdsToDownload);
				})
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.flatMap(id ->
				{
					Log.d(LOG_TAG, "rxGetSignatures() Downloading Signature: " + id);
					Observable<ResponseBody> responseBodyObservable =
							FetchMapi.getMyAccountInterface().getOverlayImage(id);
					return responseBodyObservable.doOnNext(responseBody ->
					{
						// The file is written before onNext runs, so the re-bind that follows
						// finds it on disk.
						downloadSignature( responseBody, id );
						Log.d(LOG_TAG, "rxGetSignatures() Signature Downloaded: " + id);
					});
				}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())				
				.subscribe(new Subscriber<ResponseBody>() {

					@Override
					public void onCompleted()
					{
						swipeContainer.setRefreshing(false);
                        Log.d(LOG_TAG, "rxGetSignatures() onCompleted()");
						// Store the signatures to the cache.
						CacheController.getSignatureHashCache().setSignatureObjectsHash(mSignatureObjectsHash);
						CacheController.saveCachedData(CacheController.SIGNATURE_HASH_CACHE);
						// Set the new cache time.
						CacheController.getSignatureHashCache().setTimeLastCached();
						adapter.notifyDataSetChanged();
						FaxActionBarActivity.closeProgressDialog();
					}

					@Override
					public void onError(Throwable e) {
						Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
						// The swipe spinner is only stopped in onCompleted.
						FaxActionBarActivity.apiRequestExceptionHandle(e);
					}

					@Override
					public void onNext(ResponseBody responseBody) {
                        Log.d(LOG_TAG, "rxGetSignatures() onNext()");
						adapter.notifyDataSetChanged();
					}
			});
	}

	/**
	 * Turns the server response into map entries from id to a one-item list holding the name; a
	 * null or empty response only shows the "no signatures" text.
	 */
	public void handleGetSignatures( GetOverlaysResponse getOverlaysResponse )
	{
        Log.d(LOG_TAG, "handleGetSignatures() getOverlaysResponse: " + getOverlaysResponse);
		if ( getOverlaysResponse == null )
		{
			setIfSignaturesAvailable(false);
		}
		else if ( getOverlaysResponse.getApiResult() != null
				&& getOverlaysResponse.getApiResult().getResult().getOvrlys() != null
				&& !getOverlaysResponse.getApiResult().getResult().getOvrlys().isEmpty() )
		{
            Log.d(LOG_TAG, "handleGetSignatures() getOverlaysResponse else if");
			List<GetOverlaysResponse.Ovrly> signatures = new ArrayList<>(getOverlaysResponse.getApiResult().getResult().getOvrlys());
			
			int signatureCount = signatures.size();
			setIfSignaturesAvailable(signatureCount > 0);
			
			// Each entry is added inside its own try, so an exception for one signature skips only
			// that one; a repeated id replaces the earlier name.
			if ( signatureCount > 0 )
			{
				// mSignatureObjectsHash is a Map<String id, List<String> signatureData>
				// signatureData key is the signature name, the File Path that will be created will be put in it too later on.
				for (int i = 0; i < signatureCount; i++)
				{
					try{
						ArrayList<String> data = new ArrayList<>();
						data.add(SIGNATURE_NAME_INDEX, signatures.get(i).getName());
						mSignatureObjectsHash.put(signatures.get(i).getId(), data);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
            Log.d(LOG_TAG, "handleGetSignatures() else");
			setIfSignaturesAvailable(false);
		}
	}

	/**
	 *
	 * @return list items to download if array list is not empty
	 */
	public ArrayList<String> handleGetSignatureImage()
	{
		ArrayList<String> idsToDownload = new ArrayList<>();
		
		if ( mSignatureObjectsHash != null )
		{
			// Must run before the loop, since it fills mSignatureIds with the ids whose files
			// already exist.
			deleteOldSignatures();
			
			for( Map.Entry<String, ArrayList<String>> entry : mSignatureObjectsHash.entrySet() )
			{
				String key = entry.getKey();
				if ( !mSignatureIds.containsKey(key) )
				{
					idsToDownload.add(key);
				}
				
				// Allows for the hash's ArrayList to order its positions to default
				mSignatureObjectsHash.get(key).add(SIGNATURE_FILEPATH_INDEX, SIGNATURES_DIRECTORY_PATH + key + ".png");
			}

			SignatureHashCacheObject signatureHashCacheObject = CacheController.getSignatureHashCache();
			signatureHashCacheObject.setSignatureObjectsHash(mSignatureObjectsHash);
			CacheController.saveCachedData(CacheController.SIGNATURE_HASH_CACHE);
		}
		
		return idsToDownload;
	}
	
	/**
	 * Runs on an IO thread in rxGetSignatures and reads the whole body into memory before writing
	 * it.
	 */
	public void downloadSignature( ResponseBody getOverlayImageResponse, String signatureId )
	{
		File file = null;
		try
		{
			File signatureDirectory = new File(SIGNATURES_DIRECTORY_PATH);
			if (!signatureDirectory.exists())
			{
                //noinspection ResultOfMethodCallIgnored
                signatureDirectory.mkdirs();
			}
			
			// The file name is "<id>.png", which deleteOldSignatures and handleGetSignatureImage
			// rely on. On any exception here the partial file is removed, and that row keeps showing as loading.
			file = new File(SIGNATURES_DIRECTORY_PATH + signatureId + ".png");
			
			FileOutputStream out = new FileOutputStream(file);
			try
			{
			
			Log.d(LOG_TAG, "signatureId:" + signatureId);
			Log.d(LOG_TAG, "(!file.exists()):" + !file.exists());

            byte bytes[] = getOverlayImageResponse.bytes();
			   
            IOUtils.write(bytes, out);
			}
			finally
			{
				// The stream is closed whether or not the write succeeds, and an error then
				// reaches the catch below.
				out.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if ( file != null )
			{
				//noinspection ResultOfMethodCallIgnored
				file.delete();
			}
		}
	}

	/**
	 * Asks the server to remove the overlay; onNext updates the UI and onCompleted closes the
	 * progress dialog.
	 */
	public Subscription rxDeleteSignature(String signatureId)
    {
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_deleting_signature));

        Observable<GenericMyAccountResponse> getRemoveOverlay = FetchMapi.getMyAccountInterface().removeOverlay(signatureId);
        return getRemoveOverlay
	        .subscribeOn(Schedulers.io())
	        .observeOn(AndroidSchedulers.mainThread())
	        .subscribe(new Subscriber<GenericMyAccountResponse>() {

	            @Override
	            public void onCompleted() {
	                FaxActionBarActivity.closeProgressDialog();
	            }

	            @Override
	            public void onError(Throwable e) {
	                Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
	                FaxActionBarActivity.apiRequestExceptionHandle(e);
	            }

				@Override
				public void onNext(GenericMyAccountResponse genericMyAccountResponse) {
	                handleDeleteSignature(genericMyAccountResponse);
				}
	        });
    }

    /**
     * The row was already removed by deleteSignature, so this only updates the empty-list text,
     * redraws the list and confirms with a toast.
     */
    public void handleDeleteSignature( GenericMyAccountResponse getDeleteSignature )
    {
		// Google Analytics Tracking
		GoogleAnalyticsTrackingHelper.sendEvent(getActivity(), "View Fax", "Delete Signature", null, 0L);
		
    	if (listData.size() > 0)
    	{
    		setIfSignaturesAvailable(true);
    	}
    	else
    	{
    		setIfSignaturesAvailable(false);
    	}
		adapter.notifyDataSetChanged();
		FaxActionBarActivity.closeProgressDialog();
		
		ToastHelper.toastAlert(R.string.toast_signature_deleted).show();
    }
    
    /**
     * Dismisses the shared creation dialog only while it is showing; the static reference is
     * nulled only when destroyed is true, and an IllegalArgumentException from dismiss is printed
     * instead of thrown.
     */
    public static void removeCreateSignatureDialog(boolean destroyed)
    {
    	if ( createSignatureDialog != null && createSignatureDialog.isShowing() )
    	{
			try
			{
				createSignatureDialog.dismiss();
			}catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
    		if ( destroyed )
    		{
    			createSignatureDialog = null;
    		}
    	}
	}
}
