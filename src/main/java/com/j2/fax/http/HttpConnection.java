package com.j2.fax.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.cache.CacheController;
import com.j2.fax.fcm.push.FCMService;
import com.j2.fax.fragment.SignatureListFragment;
import com.j2.fax.helper.MimeTypeHelper;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.struct.FaxMessage;
import com.j2.fax.struct.FaxUploadPage;
import com.j2.fax.struct.Folder;
import com.j2.fax.util.BitmapUtil;
import com.j2.fax.util.DownloadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpConnection {

    private final String LOG_TAG = "HttpConnection";

    private DefaultHttpClient client = null;
    private ConnectivityManager connectivityManager;
    private CookieStore cookieStore;
	public static final long SESSION_TIMEOUT_MSECS = 1500000L; // 25 minutes
	
	private final int REQUEST_TIMEOUT_MSECS = 60000; // 60sec
	private final int UPLOAD_REQUEST_TIMEOUT_MSECS = 240000; // 240sec
	private final int STARTUP_CONFIG_REQUEST_TIMEOUT_MSECS = 10000; // 10 seconds
	
	private Context mContext;
	
	public HttpConnection(Context context) {
		mContext = context;
		loadCookieStore();
		createClient();
	}
	
	public boolean isInitialized() {
		return (client != null) && (cookieStore != null);
	}
	
	/**
	 * Creates the http client.
	 */
	public void createClient() {
		if (Main.useDevConfigScreen) {
			Log.d(LOG_TAG, "Any certificate: " + Url.getServerDomain());
			client = getAnyCertDefaultHttpClient();
		} else {
			Log.d(LOG_TAG, "Strict certificate: " + Url.getServerDomain());
			client = getStrictCertDefaultHttpClient();
		}
		
		//force client to load cookies from the store
		client.getCookieStore().getCookies();
	}
	
	/**
	 * Saves the current http cookie store to cache.
	 */
	private void cacheCookieStore() {
		if(cookieStore != null) {
			SharedPreferences cookiePref = mContext.getSharedPreferences("cookies", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = cookiePref.edit();
			List<Cookie> cookies = cookieStore.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				Date expDate = cookies.get(i).getExpiryDate();
				if (expDate != null) {
					prefsEditor.putLong("expiry"+i, expDate.getTime());
				} else {
					prefsEditor.putLong("expiry"+i, 0);
				}
			}
			try {
				prefsEditor.putString("cookiestore", cookieStore.toString());
				prefsEditor.apply();
			} catch (ConcurrentModificationException cme) {
				// the cookie store fails to save if it is being updated while saving to the cache file
				// we will need to attempt to save again after a delay to allow the cookie store to become available
				try {
					Thread.sleep(100);
				    prefsEditor.putString("cookiestore", cookieStore.toString());
				    prefsEditor.apply();
				} catch (InterruptedException e) {
					// If the second catch isn't successful, we attempted to save once and once after a delay, which is all we'll do
				}
				
			}
		}
	}
	
	public void clearCookies() {
		uncacheCookieStore();
		cookieStore = null;
	}
	
	/**
	 * Clears the saved cookie store from persisted cache
	 */
	public void uncacheCookieStore() {
		Log.d(LOG_TAG, "Clearing Cookie Store from Cache");
		SharedPreferences cookiePref = mContext.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = cookiePref.edit();
		prefsEditor.putString("cookiestore", "");
		prefsEditor.apply();
	}
	
	/**
	 * Loads the saved cookie store from persisted cache.
	 */
	public void loadCookieStore() {
		Log.d(LOG_TAG, "Loading Cookie Store from Cache");
		SharedPreferences cookiePref = mContext.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		String cookieStoreString = cookiePref.getString("cookiestore", "");

		BasicCookieStore newCookieStore = new BasicCookieStore();
		// the fields map is shared by all parsed cookies
		HashMap<String, String> fields = new HashMap<String, String>();
		
		if (cookieStoreString.length() != 0) {
			try {
				Pattern p = Pattern.compile("\\[(.*)\\]");
				Matcher m = p.matcher(cookieStoreString);
				m.find();
				// parse comma delimited string of cookies into string array
				cookieStoreString = m.group(1) + ", ";
				p = Pattern.compile("(\\[.*?\\]), ");
				m = p.matcher(cookieStoreString);
				
				Pattern fieldRegex = Pattern.compile("\\[(.*?): (.*?)\\]");
				Matcher fieldMatch;
				
				int i = 0;
				while (m.find()) {
					String cookie = m.group(1);
					fieldMatch = fieldRegex.matcher(cookie);
					while(fieldMatch.find()) {
						fields.put(fieldMatch.group(1), fieldMatch.group(2));
					}
					BasicClientCookie newCookie = new BasicClientCookie((String) fields.get("name"), (String) fields.get("value"));
					newCookie.setDomain(fields.get("domain"));
					newCookie.setPath(fields.get("path"));
					newCookie.setVersion(Integer.parseInt(fields.get("version")));
					long expDate = cookiePref.getLong("expiry"+i, 0);
					if (expDate != 0) {
						newCookie.setExpiryDate(new Date(expDate));
					} else {
						newCookie.setExpiryDate(null);
					}
					newCookieStore.addCookie(newCookie);
					i++;
				}
				cookieStore = newCookieStore;
			} catch (Exception e) {
				Log.e(LOG_TAG, "error parsing cookies from preferences");
				e.printStackTrace();
			}
		}
	}

	/**
	 * extracts the sendServiceKey and inboxServiceKey from the stored cookie and saves keys in Main
	 */
	public void extractServiceKeys() {
		String sidC = Main.getRestClient().getPersistentCookieStore().getCookieValue("sidc");
		if (sidC != null && sidC.trim().length()>0){
			String[] sidCArray = sidC.split("!!");
			try {
				Main.setInboxServiceKey(sidCArray[2]);
			} catch (Exception e) {
				Main.setInboxServiceKey("");
			}
			try {
				Main.setSendServiceKey(sidCArray[3]);
			} catch (Exception e) {
				e.printStackTrace();
				Main.setSendServiceKey("");
			}
		}
	}
	
	/**
	 * Searches through current cookie store for a cookie with the specified name and returns its value.
	 * @param fieldName the name of the cookie from which to return the value.
	 * @return the value of the specified cookie.
	 */
	public String getCookieValue(String fieldName) {
		// iterate through all the cookies in the current cookie store and fetch the value with the specified name
		if(cookieStore != null) {
			List<Cookie> cookies = cookieStore.getCookies();
			for (Cookie cookie : cookies) {
		           if (cookie.getName().equalsIgnoreCase(fieldName)) {
		        	   return cookie.getValue();
		           }
		    }
		}
		
		return "";
	}
	
	/**
	 * Performs a web api GET request for the specified URL and returns the JSON object representation of the response
	 * @param requestUrl the full request URL to query
	 * @return a JSON object from the GET response if successfully parsed, null otherwise
	 */
	public JSONObject doApiCall(String requestUrl) {
		JSONObject result = null;
		
		try {
			String response = doApiCallString(requestUrl);
			
			if(response == null) {
				return null;
			}
			
			JSONTokener tokener = new JSONTokener(response);
			result = new JSONObject(tokener);	
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public JSONArray doApiCallArray(String requestUrl) {
		JSONArray result = null;
		try {
			String response = doApiCallString(requestUrl);
			
			if(response == null) {
				return null;
			}
			
			result = new JSONArray(response);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Exception!");
		}
		return result;
	}

	/**
	 * Creates the http POST request based on input.
	 * @param url the full request URL to query
	 * @param imagePath the path of the signature image to upload
	 */
	public HttpPost setupHttpPostWithNewSignature(String url, String imagePath) {
		HttpPost httpRequest=new HttpPost(url);
		String imgFilePath = imagePath;
		MultipartEntity multiPartEntity = new MultipartEntity();

		File file1 = new File(imgFilePath);
		FileBody fileImg = new FileBody(file1, "image/jpeg");

		//Form Elements
		multiPartEntity.addPart("ovrlyImage", fileImg);
  
		httpRequest.setEntity(multiPartEntity);
		return httpRequest;
	}

	
	private JSONObject makeErrorJson() {
		JSONObject apiResultJSON = null;
		try{
			String jsonResultString = "{error:-1}";
			apiResultJSON = new JSONObject(jsonResultString);
		}catch(Exception e){
			e.printStackTrace();
			Log.i(LOG_TAG, "Exception!");
		}

		return apiResultJSON;
	}
	
	/**
	 * Performs a web api REST request for the specified URL and returns the JSON object representation of the response
	 * @param method the HttpMethod to use for the request
	 * @param url the full request URL to query
	 * @param jsonParams the JSON parameters that should be included to the request
	 * @return a JSON object from the HTTP response if successfully parsed, null otherwise
	 */
	public JSONObject doApiRequest(HttpMethod method, String url, JSONObject jsonParams, boolean deviceHeaders) {
		Log.d(LOG_TAG, "doApiRequest() HTTP Method = " + method.toString() + ", JSON Params = " + jsonParams.toString() + ", URL = " + url);
		return doApiRequest(setupHttpRequestWithJsonParams(method, url, jsonParams, deviceHeaders), deviceHeaders);
	}

	/**
	 * The JSON request above, under the name the list screens' background task calls it by.
	 */
	public JSONObject doApiRequestWithJsonParams(HttpMethod method, String url, JSONObject jsonParams, boolean deviceHeaders) {
		return doApiRequest(method, url, jsonParams, deviceHeaders);
	}

	/**
	 * Performs a web api REST request for the specified URL and returns the JSON object representation of the response
	 * @param method the HttpMethod to use for the request
	 * @param url the full request URL to query
	 * @return a JSON object from the HTTP response if successfully parsed, null otherwise
	 */
	public JSONObject doApiRequest(HttpMethod method, String url, boolean deviceHeaders) {
		Log.d(LOG_TAG, "doApiRequest() HTTP Method = " + method.toString() + ", URL = " + url);
		return doApiRequest(setupHttpRequest(method, url, deviceHeaders), deviceHeaders);
	}
	
	/**
	 * Performs an http request and returns the JSON object representation of the response
	 * @param httpRequest the HttpRequestBase object to execute
	 * @return a JSON object from the HTTP response if successfully parsed, null otherwise
	 */
	public JSONObject doApiRequest(HttpRequestBase httpRequest, boolean deviceHeaders) {
		JSONObject result = null;
		// set the timeout and cookie parameters
		initHttpClientWithParams();
		
		// execute the httpRequest
		HttpResponse httpResponse = executeHttpRequest(httpRequest); 
		if (httpResponse == null) {
			return null;
		}
		
		if (httpResponse.getStatusLine().getStatusCode() == 302) {
			// a redirect is reported as an error response
			return makeErrorJson();
		}
		
		// extract the JSON from the response
		result = extractJSONFromResponse(httpResponse);
		
		httpResponse.getAllHeaders();
		Log.d(LOG_TAG, "Received JSON Response = " + result.toString());
		cookieStore = client.getCookieStore();
		cacheCookieStore();
		
		return result;
	}
	
	/**
	 * Setup http request with JSON string params
	 * @param method the HttpMethod to use for the request
	 * @param url the full request URL to query
	 * @param jsonParams the json parameters to be included in the request
	 * @param deviceHeaders a flag which indicates whether or not device headers should be included in the request
	 * @return an HttpRequestBase object with the given HttpMethod and parameters, if creation is successful, null otherwise
	 */
	public HttpRequestBase setupHttpRequestWithJsonParams(HttpMethod method, String url, JSONObject jsonParams, boolean deviceHeaders) {
		// creates the correct type of HttpRequestBase object based on the method
		// if either PUT or POST, sets the json parameters in the request base
		HttpRequestBase httpRequest = getHttpRequestBase(method, url);
		
		if (method == HttpMethod.PUT || method == HttpMethod.POST) {
		
			StringEntity entity;
			try {
				entity = new StringEntity(jsonParams.toString(), "UTF-8");
				((HttpEntityEnclosingRequestBase) httpRequest).setEntity(entity);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Unable to convert JSON params to stringEntity: " + e.toString());
				return null;
			}
		}
		
		httpRequest.setHeader("Accept", "application/json;charset=UTF-8");
		httpRequest.setHeader ("Content-Type", "application/json;charset=UTF-8");
		httpRequest.setHeader("site-id", Main.brand.toUpperCase());
		httpRequest.setHeader("locale", Locale.getDefault().toString());
		httpRequest.setHeader("mapi-oauth-site-id", getMapiOauthSiteId());
		
		if(deviceHeaders) {
			httpRequest.setHeader("j2-handset-token", FCMService.getRegistrationId(Main.currentActivity));
			httpRequest.setHeader("j2-handset-make", "Android");
			httpRequest.setHeader("j2-client-app-version", Main.appVersion);
		}
		
		// log all headers for snapshot builds
		if(Main.isSnapshotBuild()) {
			Header[] headers = httpRequest.getAllHeaders();
			
			for (Header header : headers) {
				Log.d(LOG_TAG, "Header: " + header.getName() + " = " + header.getValue());
			}
			   
			try {
				HttpEntity entity = ((HttpEntityEnclosingRequestBase) httpRequest).getEntity();
				InputStream content = entity.getContent();
				
				Log.d(LOG_TAG, "HTTP POST JSON Content: " + iStreamToString(content));
			   
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return httpRequest;
	}
	
	/**
	 * Setup http request from HttpMethod and URL
	 * @param method the HttpMethod to use for the request
	 * @param url the full request URL to query
	 * @param deviceHeaders a flag which indicates whether or not device headers should be included in the request
	 * @return an HttpRequestBase object with the given HttpMethod, or null if no matching HttpMethod was specified
	 */
	public HttpRequestBase setupHttpRequest(HttpMethod method, String url, boolean deviceHeaders) {
		// creates the correct type of HttpRequestBase object based on the method
		HttpRequestBase httpRequest = getHttpRequestBase(method, url);
		
		httpRequest.setHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
		httpRequest.setHeader("mapi-oauth-site-id", getMapiOauthSiteId());
		
		// log all headers for snapshot builds
		if(Main.isSnapshotBuild()) {
			Header[] headers = httpRequest.getAllHeaders();
			
			for (Header header : headers) {
				Log.d(LOG_TAG, "Header: " + header.getName() + " = " + header.getValue());
			}
		}
		
		return httpRequest;
	}
	
	/**
	 * Creates the correct type of HttpRequestBase object based on method.
	 * @param method the web api method
	 * @param url the full request URL to query
	 * @return the correct type of HttpRequestBase if a matching HttpMethod was specified, null otherwise
	 */
	public HttpRequestBase getHttpRequestBase(HttpMethod method, String url) {
		// constructs the correct httpRequest based on the httpMethod parameter
		if (method == HttpMethod.PUT) {
			return new HttpPut(url);
		} else if (method == HttpMethod.POST) {
			return new HttpPost(url);
		} else if (method == HttpMethod.GET) {
			return new HttpGet(url);
		}
		
		return null;
	}

	
	/**
	 * Creates a multipart http POST request containing the name value pairs and the fax page attachments.
	 */
	public HttpPost setupHttpPostWithFaxPages(String url, ArrayList<FaxUploadPage> faxPages, ArrayList<NameValuePair> nameValuePairs) {
		HttpPost httpRequest=new HttpPost(url);
         try {
			MultipartEntity multiPartEntity = new MultipartEntity();
			ArrayList<Integer> maxImageDimensions = BitmapUtil.getMaxImageDimensions();
			 
			//Add all the name value pair(the info from the send page)
			for(NameValuePair pair : nameValuePairs) {
				 String name = pair.getName();
				 String value = pair.getValue();
				 multiPartEntity.addPart(name, new StringBody(value != null ? value : "", Charset.defaultCharset()));
			}
			
			String currentFileExtension = null;
			String currentFileMimeType = null;
			 
			 //Add all the attached files, converting rotated images to jpegs
			for (int i=0; i<faxPages.size(); i++) { 
				FaxUploadPage faxPage = faxPages.get(i);
				
				Uri attachmentUrl = faxPage.getAttachmentUri();  
						
				if (attachmentUrl.toString().contains("content://"))
				{
					attachmentUrl = Uri.parse(DownloadUtils.copyFileFromContentUri(attachmentUrl, "attachment" + i));
				}
				
				File faxImage = null;
				String faxImagePath = "";
				boolean bRotateImage = BitmapUtil.shouldRotateImage(attachmentUrl);
			
				if ( !bRotateImage ) {
					faxImagePath = SendFaxHelper.getFaxImagePathFromUri(attachmentUrl);  
					faxImage = new File(faxImagePath);   // the file to send
				} 
				else 
				{
					faxImagePath = mContext.getCacheDir() + "/" + "androidSendFax" + System.currentTimeMillis() + ".jpg";
					faxImage = new File(faxImagePath);   // the file to send*
					FileOutputStream fileOutputStream = new FileOutputStream(faxImage); // the new file
										
					int bitmapSampleSize = 1;
										
					try
					{
						bitmapSampleSize = BitmapUtil.calculateInSampleSize(attachmentUrl, maxImageDimensions.get(0), maxImageDimensions.get(1));
					} catch (Exception e) {}
										
					//create bitmap
					Bitmap bmImg = BitmapUtil.getBitmap(attachmentUrl, bitmapSampleSize);
					bmImg = BitmapUtil.convertToPortrait(bmImg);
										
					try {
						// if quality loss due to sample size is not important, compress the image down more
						if(bitmapSampleSize > 1) {
							bmImg.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream); // bmp is your Bitmap instance
						} else {
							// if quality loss due to sample size is important, compress the image down less
							bmImg.compress(Bitmap.CompressFormat.JPEG, 25, fileOutputStream); // bmp is your Bitmap instance
						}
					} catch (OutOfMemoryError oome) {
						// handle out of memory error
						bmImg.compress(Bitmap.CompressFormat.JPEG, 10, fileOutputStream); 
					}
					fileOutputStream.close();
					bmImg.recycle();
					bmImg = null;
				}
						
				currentFileExtension = MimeTypeHelper.getExtensionFromPath(faxImagePath);
				currentFileMimeType = MimeTypeHelper.getMimeTypeFromExtension(currentFileExtension);
			
				if (currentFileExtension == null) {
					currentFileExtension = MimeTypeHelper.getExtensionFromMimeType(currentFileMimeType);
				}
											
					if (currentFileMimeType == null) {
						currentFileMimeType = MimeTypeHelper.getMimeTypeFromPath(faxImagePath);
										
							if (currentFileExtension == null) {
								currentFileExtension = MimeTypeHelper.getExtensionFromPath(faxImagePath);
								if (currentFileExtension == null) {
									currentFileExtension = MimeTypeHelper.getExtensionFromMimeType(currentFileMimeType);
								}
							}
					}
							
				 if("ps".equalsIgnoreCase(currentFileExtension)) {
						currentFileMimeType =  "application/postscript";
				 }
						 else if("rtf".equalsIgnoreCase(currentFileExtension)) {
						currentFileMimeType =  "application/msword";
				 }
							
					if (currentFileMimeType == null) {
						currentFileMimeType="application/text";
					}
							
					Log.d(LOG_TAG, "setupHttpPostWithFaxPages() currentFileExtension: " + currentFileExtension);
					if("jpg".equalsIgnoreCase(currentFileExtension)
							|| "jpeg".equalsIgnoreCase(currentFileExtension)) {
						currentFileMimeType += "; filter=1";
					}
					else {
						currentFileMimeType += "; filter=0";
					}
					Log.d(LOG_TAG, "setupHttpPostWithFaxPages() currentFileMimeType + FILTER_ATTACHMENT_CONTENT_TYPE: " + currentFileMimeType);
					FileBody fileBody =new FileBody(faxImage, currentFileMimeType);

					if (attachmentUrl.toString().contains("androidSendFax")) {
						CacheController.getOutgoingFaxCache().tempFaxPageUploadedList.add(faxImagePath);
					} else if (attachmentUrl.toString().contains(DownloadUtils.getExternalDownloadDirectoryPath())) {
						CacheController.getOutgoingFaxCache().tempFaxPageUploadedList.add(attachmentUrl.toString());
					}
					
					multiPartEntity.addPart("data", fileBody);
			}
			 
			 
			if (faxPages.size() == 0) {
				// without attachments an empty data part is sent
				multiPartEntity.addPart("data", new StringBody(""));
			}
				
			httpRequest.setEntity(multiPartEntity);
        }
        catch(Exception e){
			Log.e(LOG_TAG, "Exception when setting up httpPost: " + e);
			e.printStackTrace();
			return null;
		} 
		 
		Log.d(LOG_TAG, "setupHttpPostWithFaxPages Http POST request. Parameters: " + nameValuePairs);
		return httpRequest;
	}
	 
	/**
	 * Returns the JSON object representation of the HTTP response
	 * @param httpResponse the HTTP response to convert into a JSON object
	 * @return a JSON object if successfully parsed, an empty JSON object otherwise
	 */
    public JSONObject extractJSONFromResponse(HttpResponse httpResponse) {
    	JSONObject jObj = null;
    	String sJSON = "";
    	
        // create JSONObject from response
        try {
        	// first, convert response to string
       
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();  
            sJSON = iStreamToString(is);
            Log.d(LOG_TAG, "Got this response from the server: " + sJSON);
            
            // then create JSONObject
            JSONTokener tokener = new JSONTokener(sJSON);
			jObj = new JSONObject(tokener);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception extracting JSON from response: " + e + "\nString contents: " + sJSON);
			jObj = new JSONObject();
		}        

        return jObj;
    }

    /**
     * Sets the timeout, cookie policy and cookie store of the http client.
     */
    public void initHttpClientWithParams() {
		HttpParams params = client.getParams();
    	params.setIntParameter("http.connection.timeout", UPLOAD_REQUEST_TIMEOUT_MSECS);
    	params.setIntParameter("http.socket.timeout", UPLOAD_REQUEST_TIMEOUT_MSECS);
    	HttpClientParams.setCookiePolicy(params, "compatibility");
    	client.setParams(params);
    	client.setCookieStore(cookieStore);
		
	}
    
    public JSONObject doApiPostWithSignature(String requestUrl, String imagePath) {
		JSONObject result = null;
		// creates post request
		HttpPost httpRequest = setupHttpPostWithNewSignature(requestUrl, imagePath);
		// set the timeout and cookie parameters
		initHttpClientWithParams();
		
		// execute the httpRequest
		HttpResponse httpResponse = executeHttpRequest(httpRequest); 
		if (httpResponse == null) {
			return null;
		}
		
		if (httpResponse.getStatusLine().getStatusCode() == 302) {
			// a redirect is reported as an error response
			return makeErrorJson();
		}
	
		result = extractJSONFromResponse(httpResponse);
		
		cookieStore = client.getCookieStore();
		cacheCookieStore();
		
		return result;
	}
    
	/**
	 * Use this if some files need to be uploaded with the post request.
	 */
	public JSONObject doApiPostWithFaxPages(String requestUrl, ArrayList<FaxUploadPage> faxPages, ArrayList<NameValuePair> nameValuePairs) {
		Log.d(LOG_TAG, "Http POST Request. Initial Parameters: " + nameValuePairs);
		JSONObject result = null;
		// creates post request
		HttpPost httpRequest = setupHttpPostWithFaxPages(requestUrl, faxPages, nameValuePairs);
		if (httpRequest == null) {
			return null;
		}
		// set the timeout and cookie parameters
		initHttpClientWithParams();
		
		// execute the httpRequest
		HttpResponse httpResponse = executeHttpRequest(httpRequest); 
		if (httpResponse == null) {
			return null;
		}
		
		if (httpResponse.getStatusLine().getStatusCode() == 302) {
				// a redirect is reported as an error response
				return makeErrorJson();
		}

		if (requestUrl.contains("uiapi/myaccount/sendFax?")) {
			try {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent(); 
				String temp = iStreamToString(is);

				// keep only the JSON object contained in the response body
				int startIndex = temp.indexOf("{");
				int endIndex = temp.lastIndexOf("}") + 1;
				temp = temp.substring(startIndex, endIndex);
				result = new JSONObject(temp);
			} catch (Exception e) {
				Log.i(LOG_TAG, "Exception : " + e);
			}
		} else {
			// extract the JSON from the response
			result = extractJSONFromResponse(httpResponse);
		}
		
		cookieStore = client.getCookieStore();
		cacheCookieStore();
		
		return result;
	}
	
	public int getRequestTimeoutMsecs(String urlString) {
		int currentRequestTimeoutValue;
		if (urlString.contains("/v1/configuration/mobileapp/properties/signup?platform=android")) {
			currentRequestTimeoutValue = STARTUP_CONFIG_REQUEST_TIMEOUT_MSECS;
		} else {
			currentRequestTimeoutValue = REQUEST_TIMEOUT_MSECS;
		}
		
		return currentRequestTimeoutValue;
	}

	/**
	 * Performs an http GET request and returns the response body as a string
	 * @param requestUrl the full URL to query
	 * @return the response body if the request succeeded, null otherwise
	 */
	public String doApiCallString(String requestUrl) {
		HttpResponse response;
		
		// set the timeout parameters
		int currentRequestTimeoutValue = getRequestTimeoutMsecs(requestUrl);
    	HttpParams params = client.getParams();
    	params.setIntParameter("http.connection.timeout", currentRequestTimeoutValue);
    	params.setIntParameter("http.socket.timeout", currentRequestTimeoutValue);
    	HttpClientParams.setCookiePolicy(params, "compatibility");
    	client.setParams(params);
		
    	Log.i(LOG_TAG, "!****** HTTP GET ******!: " + requestUrl);

		// execute the httpRequest
		HttpGet httpget = new HttpGet(requestUrl);

		client.setCookieStore(cookieStore);
		
		httpget.setHeader("mapi-oauth-site-id", getMapiOauthSiteId());
		
		try {
			response = executeHttpRequest(httpget); 
			if (response == null) {
				return null;
			}
			
			if (response.getStatusLine().getStatusCode() == 302) {
				// a redirect is reported as an error response
				return makeErrorJson().toString();
			}
			
			cookieStore = client.getCookieStore();
			
			cacheCookieStore();
			
			response.getAllHeaders();
			
			return iStreamToString(response.getEntity().getContent());
			
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Exception!");
		}

		return null;
	}
	
	/**
	 * Gets the account information for the specified account id
	 * @param acctId the account id for which to get account information
	 * @return a JSON object containing account information
	 */
	public JSONObject getAccountInfo(String acctId) {
		return doApiCall(Url.getGetAccountInfoUrl(acctId));
	}
	
	/**
	 * Gets the fax messages according to the parameters
	 * @param folder the folder for which to get messages (Inbox, Sent, etc)
	 * @param onIndex the message index to start at
	 * @param perPage the number of messages to return per page
	 * @return a JSONObject containing an array of FaxMessage objects
	 */
	public JSONObject getFaxes(String folder, int onIndex, String perPage) {
		return doApiCall(Url.getViewFaxesInFolderUrl(folder, onIndex, perPage));
	}
	
	/**
	 * Searched the fax messages according to the parameters and a filter parameter
	 * @param faxIdList the string of fax ids
	 * @return a JSONObject containing an array of FaxMessage objects
	 */
	public JSONObject searchFaxes(String faxIdList) {
		return doApiCall(Url.getSearchFaxesUrl(faxIdList));
	}
	
	/**
	 * Tags the fax messages according to the parameters
	 * @param tag the tag for tagging fax messages
	 * @param faxIdList the string of fax ids
	 * @return the JSON response of the request
	 */
	public JSONObject tagFaxes(String tag, String faxIdList) {
		return doApiCall(Url.getTagFaxesUrl(tag, faxIdList));
	}

	/**
	 * Stores the folder from the json
	 * @param json the JSONObject to parse the folder from
	 */
	public void addToFolderArr(JSONObject json) {
		try {
			String folderName = json.getString("folder");
			if (!folderName.equalsIgnoreCase(mContext.getResources().getString(R.string.trash_folder)) && 
						(!folderName.equalsIgnoreCase(mContext.getResources().getString(R.string.api_trash_folder))))
			{
				// the Trash folder is never added; api folder names are mapped to display names
				if (folderName.equals(mContext.getResources().getString(R.string.api_inbox)))
				{
					folderName = mContext.getResources().getString(R.string.inbox);
				}
				else if (folderName.equals(mContext.getResources().getString(R.string.api_sent_folder)))
				{
					folderName = mContext.getResources().getString(R.string.sent_folder);
				}
				else if (folderName.equals(mContext.getResources().getString(R.string.api_signed_docs_folder)))
				{
					folderName = mContext.getResources().getString(R.string.signed_docs_folder);
				}
				else if (folderName.equals(mContext.getResources().getString(R.string.api_statements_folder)))
				{
					folderName = mContext.getResources().getString(R.string.statements_folder);
				}
				CacheController.getFolderListCache().addToFolderList(new Folder(folderName, 0, ""));
			}
		} catch (JSONException e) {
		}
	}
	
	public String getFaxDownloadUrl(String faxId) {
		return doApiCallString(Url.getFaxDownloadUrl(faxId));
	}
	
	/**
	 * Fetches the data at the specified fax page url
	 * @param faxPageUrl the url of the fax page file
	 * @return the response body as a string, null if the request failed
	 */
	public String getFaxData(String faxPageUrl) {
		return doApiCallString(faxPageUrl);
	}
	
	/*
	 *   Handle a signature download
	 */
	public void startSignatureDownload(String url, String sigName) throws IOException {
		final int bufferSize = 16384; 
		InputStream stream = Main.getHttpConnection().getDataSource(url); 
		if (stream == null) { 
			ToastHelper.toastAlert(R.string.toast_nonetwork).show(); 
			return; 
		} 
		
		File dirFile = new File(SignatureListFragment.getSignaturesDirectoryPath());
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File file =	new File(SignatureListFragment.getSignaturesDirectoryPath() + sigName + ".png"); 
		FileOutputStream fileOutputStream = new FileOutputStream(file); 
		try {
			byte[] buffer = new byte[bufferSize]; 
			int read = -1; 
			while ((read = stream.read(buffer)) > 0) { 
					fileOutputStream.write(buffer, 0, read); 
			} 
		} finally {
			fileOutputStream.close();
			stream.close();
		}
	}
	
	/**
	 * Determines if the specified JSON object indicates a successful response
	 * @param json
	 * @return true if the JSON object indicates a successful response, false otherwise
	 */
	public boolean callSucceeded(JSONObject json) {
		if(json != null) {
			Integer resultValue = responseStatusCode(json);

			if(resultValue == null || resultValue == 0) {
				return "".equals(json.optString("error"));
			} else {
				return (resultValue == 1);
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the response result value from a standard message service response.
	 * @param resultJson
	 * @return an integer status code representing the success or failure of a request
	 */
	public Integer responseStatusCode(JSONObject resultJson) {
		try {
			int result = resultJson.optInt("result");
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Extracts the messages from json objects
	 * @param json the JSONObject for which to extract json FaxMessage objects
	 * @param pageUpdate whether or not the fax messages have multiple pages that need to be loaded
	 * @return an array of FaxMessage objects
	 */
	public ArrayList<FaxMessage> extractFaxMessages(JSONObject json, boolean pageUpdate) {
		ArrayList<FaxMessage> arr = new ArrayList<FaxMessage>();
		try {
			JSONArray messages = json.getJSONArray("result");
            int length = messages.length();
            
            for (int i=0; i < length; i++) {
            	JSONObject messageObject = new JSONObject(messages.getString(i));
    			FaxMessage message = new FaxMessage(messageObject, pageUpdate);
                arr.add(message);
            }
		} catch (JSONException e) {
			Log.i(LOG_TAG, "Message JSON Exception: " + e);
		} catch (Exception e1){
			Log.i(LOG_TAG, "Message Exception");
		}

		return arr;
	}
	
	/**
	 * Gets the message count
	 * @param json the JSONObject for which to extract the number of messages
	 * @return an integer of the message count
	 */
	public int getMessageCount(JSONObject json) {
		try {
			JSONObject messages = json;
			return Integer.parseInt(messages.getString("total"));
		} catch (JSONException e) {
			Log.i(LOG_TAG, "Message JSON Exception");
		} catch (Exception e1){
			Log.i(LOG_TAG, "Message Exception");
		}

		return 0;
	}
	
	/**
	 * Converts an InputStream to a String
	 * @param is the InputStream to convert
	 * @return the String representation of the InputStream
	 */
	public static String iStreamToString(InputStream is) throws Exception {
		// read is line by line and convert the result to a string
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line = null; 
		 
		while ((line = reader.readLine()) != null) { 
			sb.append(line + "\n"); 
		} 
		is.close(); 
		String json = sb.toString(); 
		 
		return json;
	}

	/**
	 * Determines if the JSON response from a web api call indicates an eFax error response.
	 * @param json the JSONObject response to check for errors
	 * @return true if the response is null, has an error element, has no result element or has a negative result, false otherwise
	 */
	public boolean isEfaxErrorResponse(JSONObject json) {
		return (json == null) || json.has("error") || !json.has("result") || json.optInt("result") < 0;
	}
	
	/**
	 * Determines if the JSON response from a web api call indicates an api error response.
	 * @param json the JSONObject response to check for errors
	 * @return true if the apiResult element is missing or has a returnCode element with a negative value
	 */
	public boolean isApiResultsErrorResponse(JSONObject json) {
		return (json == null) || !json.has("apiResult") || json.optJSONObject("apiResult").optInt("returnCode") < 0;
	}

	/**
	 * Parses the JSON response returned from a call to the web api service.
	 * @param json the JSONObject response to extract the error message from.
	 * @return the error message parsed from the JSONObject.
	 */
	public static String parseErrorMessage(JSONObject json) {
		try {
			return json.getJSONObject("error").getString("message");
		} catch (Exception e) {
			return "";
		}
	}
	
	public static boolean isForwardByEmailRequestSuccessful(JSONObject jsonResponse) {
		return "1:OK".equalsIgnoreCase(jsonResponse.optString("result"));
	}
	
	/**
	 * Retries an http request after an exception until the time threshold is reached.
	 * @param httpRequest the httpRequest to try again
	 * @param exception the exception caught
	 * @param msElapsed the number of milliseconds trying to execute the request
	 * @return the resulting HttpResponse, if successful, null otherwise
	 */
	public HttpResponse retryHttpRequestAfterException(HttpRequestBase httpRequest, Exception exception, int msElapsed) {
		// if exception is unknown host, retry after a short period
		if(msElapsed >= httpConnectionThresholdInMs) {
			Log.e(LOG_TAG, "Unable to establish http connection before timeout reached.");
			return null;
		} else if(exception instanceof UnknownHostException || exception.toString().contains(mContext.getResources().getString(R.string.network_unreachable_exception_text))) {
			Log.d(LOG_TAG, "Unable to establish http connection. Trying again.");
			try {
				Thread.sleep(msTimeBetweenRequestAttempts);
			} catch (InterruptedException e) {}
			return retryHttpRequestAfterException(httpRequest, new Exception(), msElapsed + msTimeBetweenRequestAttempts);
		} else {
			try {
				return client.execute(httpRequest);
			} catch (Exception e) {
				// if the same exception occurred again, try to execute the request after a short period
				if(e instanceof UnknownHostException || e.toString().contains(mContext.getResources().getString(R.string.network_unreachable_exception_text))) {
					// in snapshot builds the startup configuration request is not retried
					if(Main.isSnapshotBuild() && httpRequest.getURI().toString().contains("/v1/configuration/mobileapp/properties/signup?platform=android")) {
						return null;
					}
					
					Log.d(LOG_TAG, "Unable to establish http connection. Trying again.");
					try {
						Thread.sleep(msTimeBetweenRequestAttempts);
					} catch (InterruptedException e1) {}
					return retryHttpRequestAfterException(httpRequest, e, msElapsed + msTimeBetweenRequestAttempts);
				}
				
				Log.e(LOG_TAG, "Exception when establishing http connection: " + e);
				return null;
			}
		}
	}
	
	/**
	 * Executes an http request
	 * @param httpRequest the request to execute
	 * @return the response HttpResponse, if successful, null otherwise
	 */
	public HttpResponse executeHttpRequest(HttpRequestBase httpRequest) {
		if(!verifyNetworkConnectivity(httpRequest.getURI().toString())) {
			// we were unable to establish an active network connection
			return null;
		}
		
		// the session cookies of the Retrofit login (RestClient's cookie jar) go with legacy requests too
		for (okhttp3.Cookie sessionCookie : Main.getRestClient().getPersistentCookieStore().loadForRequest(okhttp3.HttpUrl.get(httpRequest.getURI().toString()))) {
			httpRequest.addHeader("Cookie", sessionCookie.name() + "=" + sessionCookie.value());
		}
		try {
			return client.execute(httpRequest);
		} catch (SocketException socketException) {
			Log.d(LOG_TAG, "Trying request again.");
			return retryHttpRequestAfterException(httpRequest, socketException, 0);
		} catch (UnknownHostException unknownHostException) {
			Log.d(LOG_TAG, "UnknownHostException. Trying request again.");
			return retryHttpRequestAfterException(httpRequest, unknownHostException, 0);
		} catch (Exception e) {
			Log.d(LOG_TAG, "Unable to execute http request. Exception: " + e);
			return null;
		} 
	}
	
	/**
	 * Verifies that an active network connection is available
	 * @param callerUrl the url of the request being made
	 * @return true if an active network connection is available, false otherwise
	 */
	public boolean verifyNetworkConnectivity(String callerUrl) {		
		int threshold = 0;
		if (callerUrl.contains("/v1/configuration/mobileapp/properties/signup?platform=android")) {
			// starts one attempt short of the threshold, so the check is not retried
			threshold = httpConnectionThresholdInMs - msTimeBetweenRequestAttempts;
		}
		return verifyNetworkConnectivity(threshold);
	}

	/**
	 * Verifies that an active network connection is available
	 * @param msElapsed the number of milliseconds trying to establish a connection
	 * @return true if an active network connection is available, false otherwise
	 */
	public boolean verifyNetworkConnectivity(int msElapsed) {			
		if(msElapsed >= httpConnectionThresholdInMs) {
			Log.e(LOG_TAG, "No network connection available.");
			return false;
		} else {
			try {
				Log.d(LOG_TAG, "Checking for network connectivity... (" + msElapsed + "ms elapsed)");
				connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
					// network connection found
					return true;
				} else {
					Log.d(LOG_TAG, "Unable to verify an active network connection.  Trying again...");
					Thread.sleep(msTimeBetweenRequestAttempts);
					return verifyNetworkConnectivity(msElapsed + msTimeBetweenRequestAttempts);
				}
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "No network connection available.");
				return false;
			}
		}
	}

	/**
	 * Checks if the network is currently available.
	 * @return true if the network is connected, false otherwise
	 */
	public boolean isNetworkAvailable () {
		connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		return (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected());
	}
	
	/**
	 * Performs an http GET request and returns the content stream of the response
	 * @param requestUrl the full URL to query
	 * @return the content stream if the response status is 200, null otherwise
	 */
	public InputStream getDataSource(String requestUrl) {
		InputStream stream = null;
		if (requestUrl.length() != 0) {
			DefaultHttpClient defaultHttpClient = client;
			HttpParams params = defaultHttpClient.getParams();
			params.setIntParameter("http.connection.timeout", getRequestTimeoutMsecs(requestUrl));
			params.setIntParameter("http.socket.timeout", getRequestTimeoutMsecs(requestUrl));
			params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			params.setParameter("http.protocol.content-charset", "UTF-8");
			defaultHttpClient.setCookieStore(cookieStore);

			HttpGet httpget = new HttpGet(requestUrl);

			Log.d(LOG_TAG, "Http Get Data Source: " + requestUrl);

			try {
				HttpResponse response = executeHttpRequest(httpget);
				if (response == null) {
					return null;
				}

				// store the cookie store
				cookieStore = defaultHttpClient.getCookieStore();
				cacheCookieStore();

				int statusCode = response.getStatusLine().getStatusCode();

				Log.i(LOG_TAG, "Status Code: " + statusCode);

				HttpEntity entity = response.getEntity();
				InputStream content;
				if (entity != null && statusCode == 200) {
					content = entity.getContent();
				} else {
					content = null;
				}

				if (content == null) {
					Log.i(LOG_TAG, "Stream is null");
				}
				stream = content;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Get Failed");
				return null;
			}
		}

		return stream;
	}
	
	public enum HttpMethod {
		POST, PUT, GET
	}
	
	private static final int msTimeBetweenRequestAttempts = 100;
	private static final int httpConnectionThresholdInMs = 300;
	 
	private DefaultHttpClient getStrictCertDefaultHttpClient(){
		BasicHttpParams parameters = new BasicHttpParams();
		parameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		parameters.setParameter("http.protocol.content-charset", "UTF-8");
		// Register the HTTP and HTTPS protocols...
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),443));
		} else {
			// devices before Lollipop use the custom TLS socket factory
			schemeRegistry.register(new Scheme("https", new TLSSocketFactory(), 443));
		}
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(parameters, schemeRegistry);
		return new DefaultHttpClient(cm, parameters);
	}

	
	/**
	 * Gets the http client used when the dev config screen is enabled.
	 */
	private DefaultHttpClient getAnyCertDefaultHttpClient() {

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams parameters = new BasicHttpParams();
			HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(parameters, "UTF-8");

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),443));
			} else {
				// devices before Lollipop use the custom TLS socket factory
				schemeRegistry.register(new Scheme("https", new TLSSocketFactory(), 443));
			}
			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(parameters, schemeRegistry);
			return new DefaultHttpClient(ccm, parameters);

		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * A custom certificate socket factory which accepts any certificate.
	 *
	 */
	private final class MySSLSocketFactory extends SSLSocketFactory {
	    private final SSLContext sslContext = SSLContext.getInstance("TLS");

	    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CloneNotSupportedException, IOException {
	        super(truststore);
	        
	        TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

	        };

	        sslContext.init(null, new TrustManager[] { tm }, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}

	private String getMapiOauthSiteId() {
		if (Main.isEfaxBrand()) {
			return Main.isUSLocale() ? "EFAX" : "EFAXI";
		} else if (Main.isMetrofaxBrand()) {
			return "METROFAX";
		} else if (Main.isMyFaxBrand()) {
			return "MYFAX";
		}
		return "EFAX";
	}
}
