/*
 * Lets the user photograph a signature with the camera, preview it with adjustable contrast and
 * upload it as a named signature. A capture writes the JPEG to newSignature.jpg and hands it to
 * the hosting activity for conversion. handleCameraBitmapConversion then restarts the camera
 * preview and calls updateImagePreview, which applies the slider's contrast, shows the result and
 * writes newSignaturePreview.jpg, the file that saveNewSignature uploads through storeOvrly. The
 * camera is opened by the surface callback or onResume and released in onPause or when the surface
 * is destroyed. The static takingPicture and pictureTaken flags gate capturing and saving, and
 * onDestroy clears them and deletes both files.
 */
package com.j2.fax.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.CreateSignatureWithCameraActivity;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.util.BitmapUtil;
import com.j2.fax.util.DownloadUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateSignatureWithCameraFragment extends Fragment{
    private final static String LOG_TAG = "CreateSignatureWit";
    /**
     * Static, so every instance of this fragment shares them and they outlive a recreated fragment
     * until onDestroy resets them. takingPicture blocks a second capture while one is in flight;
     * pictureTaken allows Save and contrast updates only once a photo has been written.
     */
    private static boolean takingPicture = false, pictureTaken = false;
    private RelativeLayout loadingView;

    private SurfaceView cameraView = null;
    private ImageView previewView = null;
    private SurfaceHolder previewHolder = null;
    private Camera camera = null;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to reopen the camera
     * on a surface that outlived a pause.
     */
    private boolean surfaceExists = false;
    private Button captureButton;
    private SeekBar contrastSlider;
    private boolean mSavingSignature = false;
    RelativeLayout bottomContents;
    LinearLayout redLine;
    private Button popupSaveButton, popupCancelButton;
    private EditText signatureNameEntryField;
    /**
     * Read from the activity's intent in onCreateView and appended to the default name "Signature"
     * when saving from the menu.
     */
    public Integer signatureCount;

    /**
     * The bundle matters only as a flag here: onCreateView reads signatureCount from the
     * activity's intent, and only when these arguments are non-null.
     */
    public static CreateSignatureWithCameraFragment newInstance(Bundle bundle) {
        CreateSignatureWithCameraFragment pt = new CreateSignatureWithCameraFragment();
        pt.setArguments(bundle);
        return pt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.create_sig_with_camera, container, false);
        ((CreateSignatureWithCameraActivity)getActivity()).setTitleAndHomeIconEnabled(getResources().getString(R.string.create_signature_title));

        if (getArguments() != null) {
            // Bundle.getInt yields 0 when the key is absent.
            signatureCount =  getActivity().getIntent().getExtras().getInt("signatureCount");
        }
        // Cleared here because the flag is static, so Save and contrast changes wait for a photo
        // taken by this instance.
        pictureTaken = false;
        captureButton = (Button) rootView.findViewById(R.id.capture_button);
        contrastSlider = (SeekBar) rootView.findViewById(R.id.adjust_contrast_bar);
        // The slider starts mid-way, and handleCameraBitmapConversion uses its current value for
        // the first preview after a capture.
        contrastSlider.setProgress(50);
        contrastSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Camera Signature - Contrast", "Create Camera Signature", 0L);
                // Contrast is applied again only when the user releases the thumb, not on each
                // progress step, since each update decodes the photo again and rewrites the
                // preview file.
                updateImagePreview(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });


        // Returns false, so touches are not consumed and the button still runs its own touch
        // handling.
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a capture is in flight, all touches are ignored.
                if (CreateSignatureWithCameraFragment.takingPicture) {
                    return false;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Camera Signature - Retake", "Create Camera Signature", 0L);
                        // Cameras with continuous-picture focus are already focused, so the shot
                        // is taken at once; others run an autofocus pass and take the shot from
                        // its callback whether or not focus succeeded.
                        boolean hasAutofocus = camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        if (hasAutofocus) {
                            captureSignature(camera);
                        } else {
                            camera.autoFocus(null);
                            camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    captureSignature(camera);
                                }
                            });
                        }
                    }
                    catch (RuntimeException e) { //Something has gone wrong with the camera itself.  Cancel out.
                        takingPicture = false;
                        previewView.setVisibility(RelativeLayout.VISIBLE);
                        loadingView.setVisibility(RelativeLayout.INVISIBLE);
                        ToastHelper.toastAlert(getString(R.string.toast_create_signature_camera_failed)).show();
                        e.printStackTrace();
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // On press, a lit torch is switched to flash-on so the light fires for the
                    // shot, and any other mode becomes off. Cameras without continuous focus also
                    // start focusing here, so focus is under way before the button is released.
                    Camera.Parameters params = camera.getParameters();

                    if(params != null && params.getFlashMode() != null && params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    camera.setParameters(params);

                    boolean hasAutofocus = params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if(!hasAutofocus) {
                        //If the camera has already started an autofocus... this will be ignored
                        try {
                            camera.autoFocus(null);
                        } catch (RuntimeException e) {
                            //Something has gone wrong with the camera itself.  Cancel out.
                            e.printStackTrace();
                        }
                    }
                }


                return false;
            }
        });
        previewView = (ImageView) rootView.findViewById(R.id.captured_preview);
        cameraView = (SurfaceView) rootView.findViewById(R.id.camera_preview);
        loadingView = (RelativeLayout) rootView.findViewById(R.id.progressbar_layout);
        bottomContents = (RelativeLayout)rootView.findViewById(R.id.create_camera_sig_contents2);
        redLine = (LinearLayout) rootView.findViewById(R.id.red_line);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Shows the light and save items; what they do is handled in onOptionsItemSelected.
        menu.findItem(R.id.Light).setVisible(true);
        menu.findItem(R.id.Signature_Save).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.Light:
                GoogleAnalyticsTrackingHelper.sendEvent(getActivity(), "View Fax", "Camera Signature - Light", "Create Camera Signature", 0L);
                if (camera != null) {
                    Camera.Parameters params = camera.getParameters();
                    // Toggles the torch: TORCH becomes OFF, and any other mode, including none,
                    // becomes TORCH.
                    if(params != null && params.getFlashMode() != null && params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    camera.setParameters(params);
                }
                break;
            case R.id.Signature_Save:
                // Save is refused with a toast until a photo has been taken; otherwise the default
                // name is "Signature" followed by the count, e.g. a count of 2 gives "Signature2".
                if(pictureTaken)
                {
                    GoogleAnalyticsTrackingHelper.sendEvent(getActivity(), "View Fax", "Camera Signature - Save", "Create Camera Signature", 0L);
                    saveNewSignature("Signature" + getSignatureCount());
                }
                else {
                    ToastHelper.toastAlert(R.string.create_signature_no_signature_yet_error).show();
                }
                break;
            default:
                break;
        }
            // Returns true for every item, so the selection is treated as handled here.
            return true;
    }

    public Integer getSignatureCount() {
        return signatureCount;
    }

    /**
     * The static takingPicture guard makes overlapping presses or a late autofocus callback start
     * only one capture. The flag is cleared by updateImagePreview once the photo is processed, or
     * below if takePicture throws. The loading view covers the preview until
     * handleCameraBitmapConversion restores it.
     */
    public void captureSignature(Camera camera) {
        if (!CreateSignatureWithCameraFragment.takingPicture) {
            CreateSignatureWithCameraFragment.takingPicture = true;
            previewView.setVisibility(RelativeLayout.INVISIBLE);
            loadingView.setVisibility(RelativeLayout.VISIBLE);
            try{
                // Only the JPEG callback does any work; the shutter and raw callbacks are empty.
                camera.takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPG);
            }
            catch (RuntimeException e) { //Something has gone wrong with the camera itself.  Cancel out.
                takingPicture = false;
                previewView.setVisibility(RelativeLayout.VISIBLE);
                loadingView.setVisibility(RelativeLayout.INVISIBLE);
                ToastHelper.toastAlert(getString(R.string.toast_create_signature_camera_failed)).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * The keyboard's Go action saves with the typed name; other actions are returned unhandled.
     */
    TextView.OnEditorActionListener virtualEnterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            switch (actionId) {
                case EditorInfo.IME_ACTION_GO:
                    saveNewSignature(signatureNameEntryField.getText().toString());
                    return true;
                default:
                    break;
            }
            return false;
        }
    };

    View.OnKeyListener enterListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Both the down and the up event of Enter are consumed so no newline reaches the
            // field, but the save runs only on down, so one press saves once.
            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    saveNewSignature(signatureNameEntryField.getText().toString());
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Builds a dialog for naming the signature; its Save button, the hardware Enter key and the
     * keyboard's Go action all call saveNewSignature with the typed name.
     */
    public void showCreateSignaturePopup() {
        final Dialog popupDialog = new Dialog(getActivity()) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        popupDialog.getContext().setTheme(R.style.eFaxDialog);
        popupDialog.setContentView(R.layout.create_signature_popup);
        popupSaveButton = (Button) popupDialog.findViewById(R.id.save_button);
        popupCancelButton = (Button) popupDialog.findViewById(R.id.cancel_button);
        signatureNameEntryField = (EditText) popupDialog.findViewById(R.id.signature_name);
        signatureNameEntryField.setOnKeyListener(enterListener);
        signatureNameEntryField.setOnEditorActionListener(virtualEnterListener);
        signatureNameEntryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the name field gains focus, the soft keyboard is forced visible and the
                // window resizes so the dialog stays above it.
                if (b) {
                    popupDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }

        });
        popupSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveNewSignature(signatureNameEntryField.getText().toString()); //Upload the signature and finish activity
            }
        });
        popupCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupDialog.dismiss(); //Just dismiss the dialog box
            }
        });
        // Shown only when it is not already showing and the activity is not finishing, since
        // showing a dialog over a finishing activity can throw.
        if (!popupDialog.isShowing() && !getActivity().isFinishing()) {
            popupDialog.show();
        }
    }

    /**
     * Uploads newSignaturePreview.jpg, the contrast-adjusted image, rather than the raw photo, so
     * what is uploaded matches the preview on screen. The returned Subscription can be used to
     * cancel the upload.
     */
    public Subscription saveNewSignature(String sigName) {
        String previewFilePath = DownloadUtils.getSaveDirectoryPath() + "newSignaturePreview.jpg";
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_saving_new_signature_from_camera));
        //Create a file to upload
        final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/jpeg");

        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(
                        MEDIA_TYPE_PNG,
                        new File(previewFilePath));


        // The file is read by OkHttp when the request body is written, not when it is created. The
        // call runs on the io scheduler and its results arrive on the main thread, so the
        // callbacks can update views and finish the activity.
        return Main.getMyAccountInterface().storeOvrly(sigName, requestFile)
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
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Create Signature - Photo", null, 0L);
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GenericMyAccountResponse genericMyAccountResponse) {
                        Log.d(LOG_TAG, "saveSignature() genericMyAccountResponse: " + genericMyAccountResponse.toString());
                        // Success or failure is decided by the response's return code in
                        // handleOnSaveSignature, not by reaching onNext.
                        handleOnSaveSignature(genericMyAccountResponse);
                    }
                });
    }

    /**
     * A return code of exactly 1 counts as success: the activity gets result code 1, the cached
     * signature hashes are cleared so later reads do not use them, and the activity finishes. A
     * null response, a missing api result or any other code shows an error toast and leaves the
     * screen open for another try.
     */
    public void handleOnSaveSignature(GenericMyAccountResponse genericMyAccountResponse) {
        mSavingSignature = false;
        FaxActionBarActivity.closeProgressDialog();
        if(genericMyAccountResponse != null && genericMyAccountResponse.getApiResult() != null && genericMyAccountResponse.getApiResult().getReturnCode().intValue() == 1) {
            getActivity().setResult(1);
            CacheController.clearCachedData(CacheController.SIGNATURE_HASH_CACHE);
            ToastHelper.toastAlert(R.string.toast_create_signature_success).show();
            getActivity().finish();
        }
        else {
            ToastHelper.toastAlert(R.string.toast_create_signature_error).show();
        }
    }

    Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };
    Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera pictureCamera) {
        }
    };
    /**
     * Writes the JPEG bytes to newSignature.jpg, creating the save directory first if needed, then
     * asks the hosting activity to convert the file at the preview view's current size. The cast
     * means this fragment must be hosted by CreateSignatureWithCameraActivity.
     */
    Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera pictureCamera) {
        String path = DownloadUtils.getSaveDirectoryPath() + "newSignature.jpg";
        Log.e(LOG_TAG, "uriTarget:" + path);
            File file_path;
            try {
                file_path = new File(DownloadUtils.getSaveDirectoryPath());
                if(!file_path.exists()) {
                    file_path.mkdirs();
                }
                if(data != null) {
                    FileOutputStream os = new FileOutputStream(path);
                    os.write(data);
                    os.flush();
                    os.close();
                    Log.e(LOG_TAG, "startCameraBitmap:" + path);
                    ((CreateSignatureWithCameraActivity)getActivity()).startCameraBitmapConversion(path, previewView.getWidth(), previewView.getHeight());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set after the try block, so it becomes true whether or not data was present and the
            // write succeeded.
            CreateSignatureWithCameraFragment.pictureTaken = true;
        }};

    /**
     * Rebuilds the preview from the full photo on each call, so contrast changes do not stack:
     * moving the slider from 50 to 70 and back to 50 gives the same image as never moving it. The
     * result is also written to newSignaturePreview.jpg for upload.
     */
    public void updateImagePreview(SeekBar seekBar) {
        if(!pictureTaken) return;
        try {
        Bitmap original = null, contrastImage;
        BitmapDrawable oldPreview = (BitmapDrawable)previewView.getDrawable();
        // The old preview bitmap is recycled to free its memory before a new one replaces it.
        if (oldPreview != null)
            BitmapUtil.recycle(oldPreview.getBitmap());
        float progress = seekBar.getProgress();
            String path = DownloadUtils.getSaveDirectoryPath() + "newSignature.jpg";
            Uri originalPhotoUri = Uri.parse(path);
            original = BitmapUtil.getBitmapFitToScreen(originalPhotoUri);
            contrastImage = BitmapUtil.createContrast(original, (int)progress);
            previewView.setBackgroundColor(Color.WHITE);
            previewView.setImageBitmap(contrastImage);
            // Once a photo is shown, the capture button takes its retake look.
            captureButton.setBackgroundResource(R.drawable.btn_shutter_retake);
            FileOutputStream stream = new FileOutputStream(DownloadUtils.getSaveDirectoryPath() + "newSignaturePreview.jpg");
            contrastImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Got an exception: " + e.toString());
            e.printStackTrace();
        }
        // Runs after every call that gets past the pictureTaken check, success or failure, ending
        // the capture started by captureSignature so the button responds again.
        takingPicture = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while paused and nulls it, so surfaceCreated, or onResume for a
        // surface that outlived the pause, opens a fresh one on return.
        if (camera != null) {
            camera.stopPreview();
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles the last preview bitmap, resets the static flags so a later instance starts
        // clean, and deletes both image files so an old photo is not reused.
        BitmapDrawable oldPreview = (BitmapDrawable) previewView.getDrawable();
        if (oldPreview != null) {
            BitmapUtil.recycle(oldPreview.getBitmap());
        }
        takingPicture = false;
        pictureTaken = false;
        deleteNewSignatureFiles();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cycles the surface view's visibility. The callback added below reopens the camera
        // through surfaceCreated after onPause released it; a surface kept over the pause gets
        // no surfaceCreated, so the camera is reopened at the end of this method.
        cameraView.setVisibility(SurfaceView.GONE);
        cameraView.setVisibility(SurfaceView.VISIBLE);
            int hei = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            // Compact layout for displays at most 480 px tall: the bottom area gets a 100 px top
            // margin, the preview height is set to 100 dp, and the red guide line is moved to fit.
            if (hei <= 480){
                final float scale = getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)bottomContents.getLayoutParams();
                newLayoutParams.setMargins(0, 100, 0, 0);
                bottomContents.setLayoutParams(newLayoutParams);
                ViewGroup.LayoutParams newParams = previewView.getLayoutParams();
                // Converts 100 dp to pixels, rounded to nearest: at density 1.5 this gives 150 +
                // 0.5 = 150.5, cast to 150 px.
                newParams.height  = (int) (100 * scale + 0.5f);
                previewView.setLayoutParams(newParams);
                RelativeLayout.LayoutParams redLineParams = (RelativeLayout.LayoutParams)redLine.getLayoutParams();
                redLineParams.setMargins(40, 82, 40, 0);
                redLine.setLayoutParams(redLineParams);
            }
        previewHolder = cameraView.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // SURFACE_TYPE_PUSH_BUFFERS is needed for a camera preview on old platform versions and is
        // ignored on newer ones.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        if (surfaceExists && camera == null) {
            createCamera();
            // initPreview ignores its size arguments, so 0, 0 is enough here.
            initPreview(0, 0);
            startPreview();
        }
    }

    /**
     * surfaceCreated only opens the camera; attaching it to the surface and starting the preview
     * wait for surfaceChanged, which the platform calls after creation and on each size or format
     * change.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceExists = true;
            if (camera == null) {
            createCamera();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int w, int h) {
            initPreview(w, h);
            startPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releasing the camera here stops it from drawing into a surface that is gone; the
            // next surfaceCreated or onResume opens it again.
            surfaceExists = false;
            if (camera != null) {
                camera.stopPreview();
                camera.lock();
                camera.release();
                camera = null;
            }
        }
    };

    /**
     * width and height are not used, so the camera keeps its default preview size. It does nothing
     * until both a camera and a surface exist, so surfaceChanged and onResume can each call it in
     * either order.
     */
    private void initPreview(int width, int height) {
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Unable to init camera preview: " + t.getMessage(), t);
            }
        }
    }

    private void startPreview() {
        // Skipped when no camera is open, for example after a pause released it.
        if (camera != null) {
              camera.startPreview();
        }
    }

    /**
     * Camera.open with no id opens the first back-facing camera. The preview is turned 90 degrees
     * for portrait, and setRotation(90) asks for the saved JPEG to be rotated the same way. The
     * focus mode is the first supported one of continuous-picture, macro and auto; if none is
     * supported, the camera keeps its own default.
     */
    private void createCamera() {
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("orientation", "portrait");
        parameters.setRotation(90);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

        Collection<String> supportedFocusModes = parameters.getSupportedFocusModes();
        String focusMode = findSettableValue(supportedFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_AUTO);

        if (focusMode != null && !focusMode.equals("")) {
            parameters.setFocusMode(focusMode);
        }

        // Changes to the Parameters object take effect only once it is set back on the camera.
        camera.setParameters(parameters);
        try {
            camera.reconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first of desiredValues, in the order given, that the camera supports, or null if
     * supportedValues is null or contains none of them. For example, with supported values [auto,
     * macro] and the order continuous-picture, macro, auto, the result is macro, because it comes
     * before auto in the desired order.
     */
    private static String findSettableValue(Collection<String> supportedValues, String... desiredValues)
    {
        Log.d(LOG_TAG, "Supported values: " + supportedValues);
        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Runs after the captured photo has been converted. Taking a picture stops the camera's
     * preview, so the camera is reopened on the current holder and the preview is started again
     * before the contrast preview is drawn.
     */
    public void handleCameraBitmapConversion()
    {
        if(camera == null) return; //The Activity has probably already paused.
        if (previewHolder != null) {
            camera.release();
            createCamera();
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (IOException ioe) {
                Log.e(LOG_TAG, "Unable to init camera preview: " + ioe.getMessage(), ioe);
            }
        }
        camera.startPreview();
        Camera.Parameters params = camera.getParameters();

        // A flash mode of ON becomes TORCH, and any other mode, or none, becomes OFF: the reverse
        // of the mapping made when the capture button is pressed.
        if(params != null && params.getFlashMode() != null && params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(params);

        // Draws the preview with the slider's current value, which also clears takingPicture; the
        // loading view is hidden only after that.
        updateImagePreview(contrastSlider);
        loadingView.setVisibility(RelativeLayout.INVISIBLE);
        previewView.setVisibility(RelativeLayout.VISIBLE);
    }

    /**
     * Removes the raw photo and the contrast preview from the save directory; a file that does not
     * exist is skipped.
     */
    private void deleteNewSignatureFiles()
    {
        File savedSignatureFile = new File(DownloadUtils.getSaveDirectoryPath() + "newSignature.jpg");
        if(savedSignatureFile.exists()) {
            savedSignatureFile.delete();
        }

        File savedSignaturePreviewFile = new File(DownloadUtils.getSaveDirectoryPath() + "newSignaturePreview.jpg");
        if(savedSignaturePreviewFile.exists()) {
            savedSignaturePreviewFile.delete();
        }
    }

    /**
     * Handles a finished API call; calls without a URL or a JSON response are ignored. A response
     * that requires logout ends the session first. A storeOvrly upload is judged by the HTTP
     * helper's error check and, on success, finishes the activity with result 1 just as
     * handleOnSaveSignature does. Any other call runs handleCameraBitmapConversion, but only while
     * the camera activity is the current one.
     */
    public void handleApiRequestPostProcessing(ApiCallInfo apiCallInfo) {
        String url = apiCallInfo.getUrl();
        JSONObject jsonObject = apiCallInfo.getJsonResponse();

        if (url != null && jsonObject != null) {
            if (Main.isLogoutNecessary(jsonObject)) {
                FaxActionBarActivity.logout(Main.currentActivity);
            } else {
                if(apiCallInfo.getUrl().contains("digitizedSignature/storeOvrly?ovrlyName=")) {
                    if(!Main.getHttpConnection().isApiResultsErrorResponse(apiCallInfo.getJsonResponse())){
                        getActivity().setResult(1);
                        CacheController.clearCachedData(CacheController.SIGNATURE_HASH_CACHE);
                        ToastHelper.toastAlert(R.string.toast_create_signature_success).show();
                        getActivity().finish();
                    }
                    else {
                        ToastHelper.toastAlert(R.string.toast_create_signature_error).show();
                    }
                }
                else if(Main.currentActivity instanceof CreateSignatureWithCameraActivity) {
                    handleCameraBitmapConversion();
                }
            }
        }
    }
}
