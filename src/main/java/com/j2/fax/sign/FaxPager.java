/*
 * Shows a fax as swipeable pages, where each page is a DragScaleLayout holding signature views
 * (ScaleView) and text views (AnnotationView). The host FaxViewer is set with setFaxViewer, and
 * the current page is set with setCurrentDragScaleLayout; that call caches the page's
 * DragScaleController, and the add, remove, enable and callout methods all forward to it. Saving
 * walks every attached page to build overlay and text query-string records through Url. It then
 * passes the result to FaxViewer.startApiCall. The touch handler closes the viewer when no current
 * page is set or no pages are attached.
 */
package com.j2.fax.sign;

import android.content.Context;
import android.content.Intent;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.j2.fax.R;
import com.j2.fax.activity.FaxViewer;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;

public class FaxPager extends ViewPager {
	public static final String LOG_TAG = "FaxPager";

	/*
	 * Vars
	 */
	private DragScaleLayout mDragScaleLayout;
	/**
	 * Cached from the current layout by setCurrentDragScaleLayout; every forwarding method
	 * dereferences it, so that setter must run before them.
	 */
	private DragScaleController mDragScaleController;
	private FaxViewer mFaxViewer;

	/*
	 * Constructors
	 */
	public FaxPager(Context context) {
		super(context);
	}

	public FaxPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * Overrides
	 */

	@Override
	public void setOffscreenPageLimit(int limit) {
		// Any exception, such as one from a missing adapter, is logged and swallowed, so callers
		// never see a failure here.
		try {
			super.setOffscreenPageLimit(limit);
			getAdapter().notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(LOG_TAG, "setOffscreenPageLimit: " + e);
		}
	}

	@Override
	public void setCurrentItem(int item) {
		// The adapter is notified before switching, so the pager moves to the item using current
		// adapter data; failures are only logged.
		try {
			getAdapter().notifyDataSetChanged();
			super.setCurrentItem(item);
		} catch (Exception e) {
			Log.e(LOG_TAG, "setCurrentItem: " + e);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * Without a current page there is nothing to show, so the viewer is closed
		 */
		int action = ev.getAction();
		Log.i(LOG_TAG, "onInterceptTouchEvent Action: " + action);
		Log.i(LOG_TAG, "onInterceptTouchEvent hasChildView: " + (mDragScaleLayout!=null));
		boolean ret;

		if (mDragScaleLayout == null || (getChildCount() == 0))
			mFaxViewer.finish();

		// Whether the pager intercepts is still left to ViewPager's own drag detection.
		ret = super.onInterceptTouchEvent(ev);
		Log.i(LOG_TAG, "onInterceptTouchEvent Return: " + ret + ", Action: " + action);
		return ret;
	}

	@Override
	protected boolean canScroll(View child, boolean checkV, int dx, int x, int y) {
		// A page may pan its own content before the pager pages: ViewPager passes dx as the scroll
		// direction, and the layout is asked about the negated delta. Other children use the
		// default check.
		return child instanceof DragScaleLayout ? ((DragScaleLayout) child).canScrollHor(-dx) : super.canScroll(child, checkV, dx, x, y);
	}

	/*
	 * Public Methods
	 */
	
	/**
	 * @return the current DragScaleLayout
	 */
	public DragScaleLayout getCurrentDragScaleLayout() {
		return mDragScaleLayout;
	}

	/**
	 * @param pDSL
	 *            the current DragScaleLayout to set
	 */
	public void setCurrentDragScaleLayout(DragScaleLayout pDSL) {
		// pDSL must not be null, because its controller is read at once and replaces the cached
		// one.
		mDragScaleLayout = pDSL;
		mDragScaleController = mDragScaleLayout.getDragScaleController();
	}

	public DragScaleLayout getDragScaleLayoutAt(int pageIndex) {
		return (DragScaleLayout) getChildAt(pageIndex);
	}
	
	/**************************************************************************************
	 * Current DragScaleController
	 */
	public DragScaleController getCurrentDragScaleController() {
		// Returns null until a current layout is set, even if a controller was cached earlier.
		return mDragScaleLayout == null ? null : mDragScaleController;
	}

	
	/**************************************************************************************
	 * Get DragScaleController at position "pageIndex"
	 */
	public DragScaleController getDragScaleControllerAt(int pageIndex) {
		// Null when no child exists at that index; a child that is not a DragScaleLayout fails the
		// cast.
		return (DragScaleLayout) getChildAt(pageIndex) == null ? null : ( (DragScaleLayout) getChildAt(pageIndex)).getDragScaleController();
	}
	
	
	public void setFaxViewer( FaxViewer Context ) {
		mFaxViewer = Context;
	}
	
	
	
	/**************************************************************************************
	 * Returns whether or not this Fax contains any ScaleViews.
	 */
	public boolean containScaleViews() {
		// Only views currently attached as children are checked, and ViewPager detaches pages
		// beyond its offscreen limit; the first page that reports scale views ends the search.
		int count = getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				if (getChildAt(i) instanceof DragScaleLayout) {
					if (( (DragScaleLayout) getChildAt(i)).containsScaleViews()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public int getNumSignatures() {
		int c = 0;
		// Sums each attached page's controller count; non-DragScaleLayout children are skipped,
		// and no pages gives 0.
		int count = getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				if (getChildAt(i) instanceof DragScaleLayout) {
					c += ( (DragScaleLayout) getChildAt(i)).getDragScaleController().getNumSignatures();
				}
			}
		}
    	return c;
	}

	
	/**************************************************************************************
	 * Add Signature
	 */
	public void addSignatureToFax(Intent data) {
		// Acts only on the current page's controller.
		mDragScaleController.addSignatureToFax(data);	
	}


	public void addAnnotationToFax(Intent data) {
		mDragScaleController.addAnnotationToFax(data);	
	}

	
	public void removeSelectedSignature() {
		mDragScaleController.removeSelectedSignature();;
	}
	
	
	/**************************************************************************************
	 * DragScaleViews enabled
	 */
	public void enableDragScale(View ScaleView, Object pDragInfo) {
		mDragScaleController.enableDragScale(ScaleView, mDragScaleLayout, pDragInfo);
	}
	
	
	/**************************************************************************************
	 * Callouts enabled
	 */
	public void setCalloutsEnabled(boolean enable) {
		mDragScaleController.setCalloutsEnabled(enable);
	}
	
	
	public Boolean getCalloutsEnabled() {
		return mDragScaleController.getCalloutsEnabled();
	}
	

	/******************************************************************************************************
	 * Starts the API call that saves the signed fax with all placed ScaleViews.
	 */
	public void saveScaleViews() {
		Log.i(LOG_TAG, "saveScaleViews");
		// Both a current page and a host viewer are required; otherwise only a failure toast is
		// shown. Both flags are true, so the query-string form with the "View Fax" label is sent.
		if (mDragScaleLayout != null && mFaxViewer != null) {
			Log.i(LOG_TAG, "saveScaleViews SUCCESS");
			mFaxViewer.startApiCall(Url.getSaveSignedFaxUrl(getStampQueryStringMetaData(true,true)),
					mFaxViewer.getString(R.string.api_saving_signed_fax));
		} else {
			Log.i(LOG_TAG, "saveScaleViews FAIL");
			ToastHelper.toastAlert(R.string.toast_failed_saved_fax).show();
		}
	}

	/**
	 * Build StampQueryString.
	 * 
	 * @param createAsQueryString - Flag whether to create as Query String, or NOT
	 * @param isSavingStamp - selects the SCTP source used when building a Query String
	 * @return the stamp and text meta data, or an empty string when there are no ScaleViews
	 */
	public String getStampQueryStringMetaData(boolean createAsQueryString, boolean isSavingStamp) {
		Log.i(LOG_TAG, "getStampQueryStringMetaData: " + createAsQueryString);
		// The result is "" whenever no attached page holds scale views, and no SCTP part is
		// appended then.
		String retString = "";
		int scaleView_count = 0;
		boolean is_annotated = false, is_stamped = false;
		if (!containScaleViews()) {
			Log.i(LOG_TAG, "getStampQueryStringMetaData No Signatures");
			return retString;
		}
		else {
			int cVDVCount = getChildCount();
			// In query-string mode the result starts with the overlay prefix; if the first record
			// is an annotation, that prefix is swapped for the text prefix. Without query-string
			// mode no prefixes are written, but records are still joined by "&".
			if(createAsQueryString)
				retString = "ovrlyArray[]=";

			DragScaleLayout lVDV ;
			AnnotationView av = null;
			ScaleView sv = null;
			int lChildCount;
			String temp_query_string;
			for (int i=0;i<cVDVCount;i++){
				if (getChildAt(i) instanceof DragScaleLayout) {
					lVDV = ((DragScaleLayout) getChildAt(i));
					// Converts view values to unzoomed page units; an original zoom factor of 2
					// gives a scale of 0.5.
					float scale = (1 / lVDV.getOriginalZoomFactor());
					int page_number = lVDV.getPageNumber();
					lChildCount = lVDV.getChildCount();
					//Get All ScaleViews
					for (int scaleView_i = 0; scaleView_i < lChildCount; scaleView_i++) {
						
						// AnnotationView is tested before ScaleView, so any view that is an
						// AnnotationView is written as text and never as a stamp.
						if (lVDV.getChildAt(scaleView_i) instanceof AnnotationView) {
							av = (AnnotationView) lVDV.getChildAt(scaleView_i);
							float current_padding = av.getPadding();
							float touch_area_padding  = current_padding*2;
							float touch_area_bottom   = current_padding + av.calculateBottomPadding(current_padding, av.getOriginalParam(0), av.getOriginalParam(1));
							Log.i(LOG_TAG, "Saved Annotation Scale: " + scale);
							Log.i(LOG_TAG, "Saved Annotation Padding: " + current_padding);
							Log.i(LOG_TAG, "Saved Annotation Text Size: " + av.getTextSize());
							Log.i(LOG_TAG, "Saved Annotation Original Params: " + av.getOriginalParams().toString());
							
							//Build Query String
	                        if(scaleView_count > 0) {
	            				// Later records get "&" plus the text prefix in query-string mode.
	            				// The first record instead reuses the existing string, with the
	            				// overlay prefix replaced by the text prefix.
	            				temp_query_string = retString + "&";
	            				if(createAsQueryString)
	            					temp_query_string += "txtArray[]=";
	                        } else {
	    						//Do Not Include Ampersand for First Record...
	            				temp_query_string = retString.replace("ovrlyArray[]=", "txtArray[]=");
	                        }
	                        
	                        scaleView_count++;
	        				// The text position is moved inward by the padding, scaled, then
	        				// reduced by one scale unit. For example, with param 40, padding 10
	        				// and scale 0.5, round(50 * 0.5 - 0.5) gives 25. Width and height
	        				// exclude the touch padding, as for signatures.
	        				retString = temp_query_string + Url.getSaveIndividualTextQueryString (
	        						page_number,
	        						av.getTextFont(),
	        						Math.round(av.calculateTextSize((av.getOriginalParam(1)-touch_area_bottom)*scale)-scale), // get Logical Text Height
	        						av.getTextAnnotation(),
	        						Math.round((av.getOriginalParam(2) + current_padding) * scale - scale),
	        						Math.round((av.getOriginalParam(3) + current_padding) * scale - scale),
	        						Math.round((av.getOriginalParam(0) - touch_area_padding) * scale),
	        						Math.round((av.getOriginalParam(1) - touch_area_bottom) * scale),
	        						createAsQueryString	);
	        				// Marks that at least one text record was written; this selects the
	        				// SCTP code at the end.
	        				is_annotated = true;
				        	        
						} 
						else if (lVDV.getChildAt(scaleView_i) instanceof ScaleView) {
							sv = (ScaleView) lVDV.getChildAt(scaleView_i);
							float current_padding = sv.getPadding();
							float touch_area_padding  = current_padding*2;
							float touch_area_bottom   = current_padding + sv.calculateBottomPadding(current_padding, sv.getOriginalParam(0), sv.getOriginalParam(1));
							Log.i(LOG_TAG, "Saved Signature Scale: " + scale);
							Log.i(LOG_TAG, "Saved Signature Padding: " + current_padding);
							Log.i(LOG_TAG, "Saved Signature Original Params: " + sv.getOriginalParams().toString());
							
							
							//Build Query String
	                        if(scaleView_count > 0) {
	            				// For later records, "&" and, in query-string mode, the overlay
	            				// prefix are appended. The first record relies on the prefix
	            				// already placed at the start.
	            				retString += "&";
	            				if(createAsQueryString)
	            					retString += "ovrlyArray[]=";
	                        }
	                        
	                        scaleView_count++;
	        				// Unlike text, stamp positions take no one-unit reduction. With param
	        				// 40, padding 10 and scale 0.5, x = round(50 × 0.5) = 25. Width 200
	        				// minus touch padding 20 gives 90. Height 100 minus a bottom of 30
	        				// gives 35.
	        				retString += Url.getSaveIndividualStampQueryString (
	        						page_number, 
	        						sv.getSignatureImageId(), 
	        						Math.round((sv.getOriginalParam(2) + current_padding) * scale),
	        						Math.round((sv.getOriginalParam(3) + current_padding) * scale),
	        						Math.round((sv.getOriginalParam(0) - touch_area_padding) * scale),
	        						Math.round((sv.getOriginalParam(1) - touch_area_bottom) * scale),
	        						createAsQueryString	);
	        				is_stamped = true;
							
						}
						
					}
					
				}
				
			}
			
			// The SCTP code depends on what was written: 21 when there is both text and stamps, 19
			// for text only, 20 for stamps only. isSavingStamp selects the "View Fax" or "Forward
			// Email" label. Nothing is appended outside query-string mode.
			if(createAsQueryString) {
                if(is_annotated && is_stamped) {
					retString += "&" +
							Url.getSctpString(isSavingStamp ? "View Fax" : "Forward Email", 21);
                } else if(is_annotated) {
					retString += "&" +
							Url.getSctpString(isSavingStamp ? "View Fax" : "Forward Email", 19);                			
                } else if(is_stamped) {
					retString += "&" +
							Url.getSctpString(isSavingStamp ? "View Fax" : "Forward Email", 20);
                }
			}
			
			return retString;
		}
	}
	
	/**
	 * Get SCTP Data for Stamp.
	 * 
	 * @return value to add to SCTP_DATA in XML.
	 */
	public String getStampSctpData() {
		if (!containScaleViews()) {
			Log.i(LOG_TAG, "getStampSctpData No Signatures");
			return "";
		}
		else {
			int cVDVCount = getChildCount();

			DragScaleLayout lVDV ;
			int lChildCount;
			// Despite the names, these are presence flags and not counts.
			boolean annotation_count = false, stamp_count = false;
			
			//Get All DragScaleLayout Views
			for (int i=0;i<cVDVCount;i++){
				if (getChildAt(i) instanceof DragScaleLayout) {
					lVDV = ((DragScaleLayout) getChildAt(i));
					lChildCount = lVDV.getChildCount();
					
					//Get All ScaleViews
					for (int scaleView_i = 0; scaleView_i < lChildCount; scaleView_i++) {
						if (lVDV.getChildAt(scaleView_i) instanceof AnnotationView) {
							annotation_count = true;
						} 
						else if (lVDV.getChildAt(scaleView_i) instanceof ScaleView) {
							stamp_count = true;
						}
					}
				}
			}
			// Uses the same code choice as the query-string builder (21 for both, 19 for text
			// only, 20 for stamps only) with the "Forward Fax" label. The final branch returns ""
			// when pages report scale views but no child is an AnnotationView or ScaleView.
			if(annotation_count && stamp_count)
				return Url.getSctpString("Forward Fax", 21);
			else if(annotation_count)
				return Url.getSctpString("Forward Fax", 19);
			else if(stamp_count)
				return Url.getSctpString("Forward Fax", 20);
			else return "";
		}
		
	}


}
