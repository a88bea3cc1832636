/*
 * Lets the user pick a cover region of an image item that arrives in the starting Intent, and
 * hands it back as a ScopeCoverImage result. onCreate loads the retina rendition into a zoomable
 * view and downloads the thumbnail separately so its EXIF orientation can be stored in
 * mOrientation by the download callback. Pressing "use" reads the zoom matrix and the overlay's
 * position, converts the visible window into pixel coordinates of the image, maps them through the
 * orientation and closes the activity. A second path writes a bitmap to a temporary PNG, turns it
 * into two bounded JPEG renditions with their EXIF block copied, sends them to Amazon S3 and
 * registers the media item with pantoOperations.
 */
package com.jalnotix.android.activity.scope;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.asynctask.DownloadImageAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.android.customview.CropImageView.cropper.CropImageView;
import com.jalnotix.android.customview.ImageView.ScopePortraitImageView;
import com.jalnotix.android.customview.ImageView.ZoomableImageView;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.ScopeCoverImage;
import com.jalnotix.android.object.ScopeRect;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.dto.ImageData;
import com.jalnotix.shared.dto.AwsToken;
import com.jalnotix.shared.dto.Image;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.shared.dto.MediaSourceType;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ResolutionType;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ScopeMineCropCoverPhotoActivity extends AbstractAsyncActivity implements DownloadImageAsyncTaskCallback {
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    private static final String TAG = ScopeMineCropCoverPhotoActivity.class.getSimpleName();
    
    private TextView mCancel;
    private TextView mUse;
    private ImageView mBack;
    /**
     * Overlay whose window position and size define the crop window in getNewScopeCoverImage.
     */
    private ScopePortraitImageView mCropCoverImageOverlay;
    /**
     * Only read by UploadScopeCoverImageTask, which takes its cropped rect directly.
     */
    private CropImageView mCropCoverImage;
    /**
     * Shows the retina bitmap; its image matrix supplies the scale and translation used to turn
     * overlay coordinates into image pixels.
     */
    private ZoomableImageView mHiddenCoverImage;
    private ProgressBar mProgressBar;

    private PantoAsyncTasks pat;

    private PantoOperations pantoOperations;

    private ImageLoader mImageLoader;
    protected DisplayImageOptions mDisplayOptions;

    /**
     * Stays 0 when the user preference object is absent, and then upload keys start with "0/".
     */
    private long mUserId;

    /**
     * uploadCoverImage skips the upload entirely while this is null.
     */
    private AwsToken mAwsToken;
    /**
     * Taken from the "MediaItem" extra; its retina rendition gives both the URL shown and the
     * original width and height written into the crop rect.
     */
    private ImageInfo mMediaItem;

    // EXIF orientation of the downloaded thumbnail, used to map the crop rect
    private int mOrientation = ExifInterface.ORIENTATION_NORMAL;

	SharedPreferences settings;
	SharedPreferences.Editor editor;
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics session opened here and closed in onStop, so each visible period is one
		// session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
 
	@Override
	public void onStop() {
	 super.onStop();
	 FlurryAgent.onEndSession(this);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {	    
	    super.onCreate(savedInstanceState);
	    
	    ScopeUtils.slideUpTransition(this);
	    
	    // Full screen keeps the status bar out of the window, so the view positions read later are
	    // not shifted by it.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        // Options for the retina image: transparent placeholders, disk cache only, RGB_565 (2
        // bytes per pixel instead of 4) and power-of-two subsampling to limit memory, and EXIF
        // respected so the bitmap is drawn upright.
        mDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.transparent64)

            .showImageForEmptyUri(R.drawable.transparent64)
            .showImageOnFail(R.drawable.transparent64)
            .resetViewBeforeLoading(false)

            .delayBeforeLoading(0)

            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(false)
            .cacheOnDisk(true)

            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .handler(new Handler())

            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();

        // mScopeUserSharedPreference is inherited; without it the user id is left at its default.
        if (mScopeUserSharedPreference != null) {
            mUserId = mScopeUserSharedPreference.getUserId();
        }
        
        mMediaItem = (ImageInfo)getIntent().getSerializableExtra("MediaItem");

		// If the primary connection cannot be found, the exception is dropped and pat and
		// pantoOperations stay null: the thumbnail download below is then skipped and addMedia in
		// upload fails inside its try, making upload return null.
		try {
		    pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
		    pat = new PantoAsyncTasks(pantoOperations);
		} catch (Exception ex) {
		}
	    
	    // Must come before the findViewById calls, which return views from this layout.
	    setContentView(R.layout.scope_mine_crop_cover_photo_activity_layout);
	    
	    mHiddenCoverImage = (ZoomableImageView)findViewById(R.id.scope_crop_cover_image);
	    mCropCoverImage = (CropImageView)findViewById(R.id.CropImageView);
	    mCropCoverImageOverlay = (ScopePortraitImageView)findViewById(R.id.scope_crop_cover_image_overlay);
	    mBack = (ImageView)findViewById(R.id.scope_crop_cover_image_back);
	    mCancel = (TextView)findViewById(R.id.scope_crop_cover_image_cancel);
	    mUse = (TextView)findViewById(R.id.scope_crop_cover_image_use);
	    mProgressBar = (ProgressBar)findViewById(R.id.scope_crop_cover_image_progressbar);

		mCancel.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            onBackPressed();
	        }
	    });
	    
	    mBack.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            onBackPressed();
	        }
	    });

        
        mUse.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            ScopeMineCropCoverPhotoActivity.this.getNewScopeCoverImage();
	        }
	    });
	    
        // The thumbnail is fetched only to read its EXIF orientation; the result arrives in
        // onDownloadImageAsyncTaskFinished.
        if (mImageLoader != null && mMediaItem != null && mMediaItem.getThumbnail() != null) {
            if (pat != null) {
                pat.downloadImage((DownloadImageAsyncTaskCallback) this, mMediaItem.getThumbnail().getUrl(), null, false, getBaseContext());
            }
        }
        
        if (mImageLoader != null && mMediaItem != null && mMediaItem.getRetina() != null) {
            
            // The view is hidden and the progress bar shown while loading; every end state (fail,
            // cancel, complete) hides the progress bar again.
            mImageLoader.displayImage(mMediaItem.getRetina().getUrl(), mHiddenCoverImage, mDisplayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    mHiddenCoverImage.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    loadedImage.compress(CompressFormat.PNG, 100, bytes);
                    byte[] mThumbnailData = bytes.toByteArray();
                    ScopeImageUtils.getOrientation(mThumbnailData);
                    mProgressBar.setVisibility(View.GONE);
                    // The zoomable view becomes visible only once a bitmap is set, so the user
                    // never pans an empty view.
                    mHiddenCoverImage.setImageBitmap(loadedImage);
                    mHiddenCoverImage.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
        
        Application _app = (Application) MainApplication.getContext();

		// Opens the "JalnoTixPrefsFile" preferences in private mode (0) and keeps one editor for
		// this activity.
		this.settings = ((MainApplication) _app)
				.getSharedPreferences("JalnoTixPrefsFile", 0);
		this.editor = settings.edit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the slide-down transition applies to this activity
        // closing; all exit paths in this class go through here.
        ScopeUtils.slideDownTransition(this);
    }

    /**
     * Turns the overlay's on-screen window into a rect in image pixels, e.g. with scale 2 and
     * translation (-300, -400), an overlay 200 px below the image view's top and 1080x800 in size
     * gives x = 150, y = 100 + 200 = 300, width 540 and height 400.
     */
    private void getNewScopeCoverImage(){   
        // Get crop rect
        Rect _rect1 = getViewPositionRelative(mCropCoverImageOverlay);
        // Both rects come from getViewPositionRelative in window coordinates, so only their
        // difference matters.
        Rect _rect2 = getViewPositionRelative(mHiddenCoverImage);
        
        ScopeRect _newCoverRect = null;

        // If any view, the retina data or a rect is missing, no rect is built and the error toast
        // is shown, but the activity still closes.
        if (mHiddenCoverImage != null && mMediaItem != null && mMediaItem.getRetina() != null && _rect1 != null && _rect2 != null) {
            int _originalWidth = mMediaItem.getRetina().getWidth();
            int _originalHeight = mMediaItem.getRetina().getHeight();
            
            // Vertical distance in view pixels from the top of the image view to the top of the
            // crop overlay.
            float _additionalY = _rect1.top - _rect2.top;

            float _temp[] = new float[9];
            // Android matrix value order puts scale X at 0, translate X at 2, scale Y at 4 and
            // translate Y at 5.
            mHiddenCoverImage.getImageMatrix().getValues(_temp);
            mHiddenCoverImage.getSaveScale();
            
            float translateX = _temp[2];
            float translateY = _temp[5];
            
            float _normalizedScaleX = _temp[0];
            float _normalizedScaleY = _temp[4];
            
            // Dividing the translation by the scale expresses the image's offset in image pixels
            // rather than view pixels.
            float _normalizedTranslateX = translateX / _normalizedScaleX;
            float _normalizedTranslateY = translateY / _normalizedScaleY;
            
            int _x;
            int _y;
            int _width;
            int _height;
            
            // x and y
            if (_normalizedTranslateX >= 0) {
                _x = 0;
            } else {
                _x = Math.abs((int)(_normalizedTranslateX));
            }
            
            // Compares the image's top offset with the overlay's top, both in image pixels; if the
            // image starts at or below the overlay top, the crop starts at row 0.
            if (_normalizedTranslateY >= _additionalY / _normalizedScaleY) {
                _y = 0;
            } else {
                // Overlay top in image pixels minus the image's own offset, e.g. 200/2 - (-200) =
                // 300.
                _y = (int) (_additionalY / _normalizedScaleY - _normalizedTranslateY);
            }
            
            // width and height
            if (_normalizedTranslateX >= 0) {
                _width = _originalWidth;
            } else {
                _width = (int) (_rect1.width() / _normalizedScaleX);
            }
            
            // Same rule vertically: full original height, or the overlay height divided by the
            // vertical scale.
            if (_normalizedTranslateY >= _additionalY / _normalizedScaleY) {
                _height = _originalHeight;
            } else {
                _height = (int) (_rect1.height() / _normalizedScaleY); 
            }
            
            _newCoverRect = new ScopeRect(_x, _y, _width, _height);
            // The original dimensions travel with the rect because correctOrientation needs them
            // for mirroring and swaps them for 90° and 270° cases.
            _newCoverRect.setOriginalWidth(_originalWidth);
            _newCoverRect.setOriginalHeight(_originalHeight);
        }
        
        if (_newCoverRect != null) {
            // Map the crop rect to the thumbnail's EXIF orientation
            _newCoverRect = correctOrientation(_newCoverRect, mOrientation);
            
            ScopeCoverImage _newCoverImage = new ScopeCoverImage(mMediaItem, _newCoverRect);
            
            Intent _result = new Intent();
            // The caller receives 0 under "ScopeChangeCoverPhotoResult" and the cover image under
            // "ScopeCoverImage".
            _result.putExtra("ScopeChangeCoverPhotoResult", 0);
            _result.putExtra("ScopeCoverImage", _newCoverImage);
            
            setResult(Activity.RESULT_OK, _result);
        } else {
           ScopeUtils.toast(getString(R.string.update_error_message), getBaseContext());         
        }
        
        // Runs on success and failure alike; without setResult the caller sees the default
        // RESULT_CANCELED.
        onBackPressed();
   }

    /**
     * Alternate confirm path using CropImageView's own cropped rect; unlike getNewScopeCoverImage
     * it applies no orientation mapping.
     */
    private class UploadScopeCoverImageTask extends AsyncTask<Void, Void, ScopeCoverImage> {
        
        @Override
        protected void onPreExecute() {
            // The progress dialog is shown on the UI thread before the background step and
            // dismissed first in onPostExecute.
            showProgressDialog(getString(R.string.update_message));
        }
        
        @Override
        protected ScopeCoverImage doInBackground(Void... params) {
            // Any exception while reading the crop is logged and turned into null, which
            // onPostExecute reports with the error toast.
            try {
                ScopeRect _cropRect = mCropCoverImage.getCroppedRect();
                if (_cropRect != null) {
                    return new ScopeCoverImage(mMediaItem, _cropRect);
                } else {
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return null;
            }
        }
        
        @Override
        protected void onPostExecute(ScopeCoverImage newCoverImage) {
            dismissProgressDialog();
            
            // Same result contract as getNewScopeCoverImage: RESULT_OK with both extras, or a
            // toast, then the activity closes either way.
            if (newCoverImage != null) {
                Intent _result = new Intent();
                _result.putExtra("ScopeChangeCoverPhotoResult", 0);
                _result.putExtra("ScopeCoverImage", newCoverImage);
                
                setResult(Activity.RESULT_OK, _result);
            } else {
                ScopeUtils.toast(getString(R.string.update_error_message), getBaseContext());
            }
            
            onBackPressed();
        }
    }

    /**
     * Returns null when the bitmap is null, when the temporary file cannot be written, when
     * mAwsToken is null, or when upload throws or returns null; the temporary file is deleted in
     * every case once it exists.
     */
    public ImageInfo uploadCoverImage(Bitmap croppedImage) {
        if (croppedImage != null) {
            mScopeUserSharedPreference.getUserId();
            
            String croppedFileName = null;
            
            File cacheDir = getBaseContext().getCacheDir();
            
            try {
                // The ".png" suffix matters: upload chooses its conversion branch from the file
                // extension, so this file goes through the PNG path.
                File temp = File.createTempFile("crop", ".png", cacheDir);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Quality 100 is ignored for PNG, which is lossless, so the bitmap is stored
                // without loss before the JPEG renditions are made.
                croppedImage.compress(CompressFormat.PNG, 100, bytes);
                FileOutputStream myOutput = null;
                try {
                    myOutput = new FileOutputStream(temp);
                    if (myOutput != null) {
                        myOutput.write(bytes.toByteArray());
                        myOutput.flush();
                        myOutput.close();
                        croppedFileName = temp.getAbsolutePath();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (myOutput != null) {
                        myOutput.close();
                    }
                    // A null path here means writing failed, so the half-written file is removed
                    // straight away.
                    if (croppedFileName == null) {
                        temp.delete();
                    }
                }       
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            ImageInfo _newCoverImage = null;
            
            if (croppedFileName != null && mAwsToken != null) {
                try {
                    _newCoverImage = upload(croppedFileName, mAwsToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // Runs after upload whether or not it succeeded, so no cropped file stays in the cache
            // directory.
            if (croppedFileName != null) {
                new File(croppedFileName).delete();
            }
            
            return _newCoverImage;
        } else {
            return null;
        }
    }

    @Override
    public void onDownloadImageAsyncTaskFinished(LocalMediaItem result, String url) {
        // A null result or an unreadable file leaves mOrientation at its previous value, which
        // starts as ORIENTATION_NORMAL.
        if (result != null) {
            try {
                ExifInterface ei = new ExifInterface(result.getPath());
                mOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void uploadScopeCoverImage() {
        // From Honeycomb onward execute() runs tasks serially, so the thread pool executor is
        // chosen explicitly to run this task in parallel with other tasks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new UploadScopeCoverImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new UploadScopeCoverImageTask().execute();
        }
    }

    /**
     * Returns the registered ImageInfo only when the file exists, has a supported extension, both
     * renditions are built, both S3 uploads succeed and addMedia returns a value; every other case
     * yields null.
     */
    public ImageInfo upload(String fullPath, AwsToken aws_token) throws Exception {
        // Local media item
        String path = fullPath;
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        
        File f = new File(path);
        if (f == null || !f.exists()) {
            return null;
        }
        
        // Extension check is case-insensitive; e.g. "photo.JPG" passes, "clip.gif" returns null.
        if (!path.toLowerCase().endsWith(".jpg") && !path.toLowerCase().endsWith(".jpeg") && 
                !path.toLowerCase().endsWith(".png") && !path.toLowerCase().endsWith(".webp")) {
            return null;
        }
        
        byte[] image_o = null;
        ImageData image_t = null;
        ImageData image_r = null;
        
        String ext = ".jpeg";
        
        // Every branch builds a thumbnail bounded by 480x640 and a retina rendition bounded by
        // 960x1280, both JPEG, so ext is always ".jpeg"; PNG input is first converted with
        // ScopeImageUtils.convertImage.
        if (path.toLowerCase().endsWith(".png")) {
            byte[] image = readImage(path);
            image = convertPNGImage(image);
            
            image_o = image;
            image_t = createJpegThumbnailImage(image, 480, 640, path);
            image_r = createJpegThumbnailImage(image, 960, 1280, path);
            
            ext = ".jpeg";
        } else if (path.toLowerCase().endsWith(".webp")) {
            byte[] image = readImage(path);
            
            image_o = image;
            image_t = createJpegThumbnailImage(image, 480, 640, path);
            image_r = createJpegThumbnailImage(image, 960, 1280, path);
            
            ext = ".jpeg";
        } else {
            byte[] image = readImage(path);
            
            image_o = image;
            image_t = createJpegThumbnailImage(image, 480, 640, path);
            image_r = createJpegThumbnailImage(image, 960, 1280, path);
            
            ext = ".jpeg";
        }
        
        new ExifInterface(path);       
        // A failed read, conversion or resize in any branch ends the upload here before anything
        // is sent.
        if (image_o == null || image_t == null || image_r == null) {
            return null;
        }
        
        // S3 object name
        String image_name_o;
        String image_name_t;
        String image_name_r;
        
        String fileName;

        // Get file name
        try {
            // Takes the text between the last '/' and the last '.', e.g. "/cache/crop123.png"
            // gives "crop123"; a path whose last '.' comes before its last '/' throws and falls
            // back to "IMG_" plus a timestamp.
            fileName = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        } catch (java.lang.IndexOutOfBoundsException e) {
            // Fall back to a timestamped file name
            Date date = Calendar.getInstance().getTime();
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timeStamp = formatter.format(date);
            fileName = "IMG_" + timeStamp;
        }
        
        String image_name = mUserId + "/";
        
        // Object keys are "<userId>/" plus a rendition letter, e.g. "42/Tcrop123.jpeg" and
        // "42/Rcrop123.jpeg".
        image_name_o = image_name + "O" + fileName + ext;
        image_name_t = image_name + "T" + fileName + ext;
        image_name_r = image_name + "R" + fileName + ext;
        
        // Upload

        boolean uploaded = true;
        
        // Only the thumbnail and retina renditions are sent to S3, and both must succeed for the
        // upload to continue.
        boolean uploaded_t = S3UploadImage( aws_token, image_name_t, image_t.getData() );
        boolean uploaded_r = S3UploadImage( aws_token, image_name_r, image_r.getData() );
        
        uploaded = uploaded_t && uploaded_r;
        
        if (!uploaded) {
            return null;
        }
        
        ImageInfo mediaItem = null;
        
        // Add metadata
        MediaType mediaType = MediaType.IMAGE;
        String caption = "";
        String description = "";
        Date uploadTime = new Date();
        Set<MediaData> media_data = new HashSet<MediaData>();
        MediaData video = null;
        int videoLength = 0;
        
        UserItem owner = new UserItem();
        UserItem originalOwner = new UserItem();
        
        List<ScopeBase> scopes = null;
        
        Date shotTime = null;
        
         MediaSourceType sourceType = MediaSourceType.SM;
        
        owner.setId(mUserId);
        originalOwner.setId(mUserId);
        
        File file = new File(path);
        // The shot time is taken from the file's last-modified time, because the metadata is built
        // without reading a capture date.
        shotTime = new Date(file.lastModified());
        
        // Dimensions come from the resized renditions, already swapped for EXIF orientations 5 to
        // 8; the bounds (at most 1280) fit in a short.
        MediaData thumbnail = new MediaData(image_name_t, ResolutionType.TMB, (short) image_t.getNewWidth(), (short) image_t.getNewHeight());
        MediaData retina = new MediaData(image_name_r, ResolutionType.RTN, (short) image_r.getNewWidth(), (short) image_r.getNewHeight());

        media_data.add(thumbnail);
        media_data.add(retina);
                
        Image oi = new Image();
        
        oi.setMediaType(mediaType);
        oi.setCaption(caption);
        oi.setDescription(description);
        oi.setShotTime(shotTime);
        oi.setUploadTime(uploadTime);
        oi.setLocation(null);
        oi.setVideoLength(videoLength);
        oi.setOwner(originalOwner);
        oi.setOriginalOwnerName(originalOwner.getName());
        oi.setScopes(scopes);
        oi.setThumbnail(thumbnail);
        oi.setRetina(retina);
        oi.setVideo(video);
        oi.setTags(null);
        oi.setMediaData(media_data);
        oi.setSourceType(sourceType);
        
        try {
            // Add media
            mediaItem = pantoOperations.addMedia(oi);
        } catch (Exception e) {
        }
        
        if (mediaItem != null) {
            return mediaItem;
        } else {
            return null;
        }
    }
    
    /**
     * Null input or any conversion error gives null, which the caller treats as a failed read.
     */
    public byte[] convertPNGImage(byte[] image) {
        byte[] imageTran = null;

        if (image == null) {
            return null;
        }
        
        try {
            imageTran = ScopeImageUtils.convertImage(image);
        }  catch (Exception e) {
            return null;
        }
        
        return imageTran;
    }
    
    /**
     * Reads the whole file into an array sized from File.length; any exception closes the stream
     * and returns null.
     */
    public byte[] readImage(String path) {
        
        FileInputStream in = null;
        
        try {
            File f = new File(path);

            byte image[] = null;

            in = new FileInputStream(path);
            image = new byte[(int)f.length()];
            in.read(image);
            in.close();
            
            f = null;

            return image;
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {
                }                
            }
            
            return null;
        }
    }

    /**
     * Fixes the output format to JPEG; a resize exception becomes null.
     */
    public ImageData createJpegThumbnailImage(byte[] source, int width, int height, String path) {
        if (source == null) {
            return null;
        }

        ImageData dest = null;
        
        try {
            dest = resizeImage(source, width, height, path, CompressFormat.JPEG);
        } catch (Exception e) {
            return null;
        }
        
        return dest;
    }
    
    /**
     * Scales the image to fit inside width x height with its aspect ratio kept, then copies the
     * source file's EXIF block when it can. Needs an existing file at path for the EXIF read;
     * without one it returns null even if source is valid.
     */
    public static ImageData resizeImage(byte[] source, int width, int height, String path, CompressFormat format) {
        if (source == null) {
            return null;
        }
        
        Bitmap updated = null;
        File picFile = null;
        
        if (path != null && !path.isEmpty()) {
            picFile = new File(path);
        }
        
        if (picFile == null || !picFile.exists()) {
            return null;
        }
        
        ImageData original = new ImageData();

        ByteArrayOutputStream baos = null;
        ByteArrayOutputStream baos2 = null;

        try {
            BitmapFactory.Options myOptions = new BitmapFactory.Options();
            myOptions.inDither = true;
            // inScaled false stops density scaling, so the decoded size equals the stored pixel
            // size that the ratio math uses.
            myOptions.inScaled = false;
            myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            myOptions.inPurgeable = true;

            Bitmap original_b = BitmapFactory.decodeByteArray(source, 0, source.length, myOptions);

            updated = original_b;

            int originalWidth = original_b.getWidth();
            int originalHeight = original_b.getHeight();

            int newWidth = originalWidth;
            int newHeight = originalHeight;

            // The larger of the two ratios is used so both sides fit: 3000x2000 into 480x640 gives
            // ratios 6.25 and 3.125, so 6.25 and a result of 480x320. Smaller images are scaled up
            // the same way.
            if ((originalWidth != width) || (originalHeight != height)) {
                // Image needs resizing
                float widthScale = (float) originalWidth / width;
                float heightScale = (float) originalHeight / height;

                float resizeRatio = widthScale;

                if (heightScale > widthScale) {
                    resizeRatio = heightScale;
                }

                newWidth = (int) (originalWidth / resizeRatio);
                newHeight = (int) (originalHeight / resizeRatio);

                updated = Bitmap.createScaledBitmap(original_b, newWidth, newHeight, true);
            }
            
            baos = new ByteArrayOutputStream();
            updated.compress(format, 100, baos);
            
            TiffOutputSet outputSet = null;
            int orientation = 0;

            try
            {              
               // When the metadata is not JPEG metadata or has no orientation field, the exception
               // is caught before outputSet is assigned, so neither EXIF nor orientation is
               // carried over and orientation stays 0.
               IImageMetadata metadata = Sanselan.getMetadata(picFile); 
               JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
            
               if( null != jpegMetadata )
               {
                  TiffImageMetadata exif =  jpegMetadata.getExif();
                  
                  orientation = (Integer) exif.contents.findField( TiffField.EXIF_TAG_ORIENTATION ).getValue();
               
                  if( null != exif )
                  {
                     outputSet = exif.getOutputSet();
                  }
               }
           }
           catch( OutOfMemoryError e ) { e.printStackTrace(); }
           catch( ImageReadException e ) { e.printStackTrace(); }
           catch( IOException e ) { e.printStackTrace(); }
           catch( Exception e ) { e.printStackTrace(); }

            byte[] mThumbnailData;

            if( null != outputSet )
            {
               // Copy the source EXIF data into the resized image
               baos2 = new ByteArrayOutputStream();

               // Writes the source EXIF fields into the new JPEG bytes without re-encoding the
               // image.
               new ExifRewriter().updateExifMetadataLossless(baos.toByteArray(), baos2, outputSet);
               
               mThumbnailData = baos2.toByteArray();
            }
            else
            {
               mThumbnailData = baos.toByteArray();
            }
            
            // Orientations 5-8 swap width and height
            if (orientation < 5) {
                original.setOriginalWidth(originalWidth);
                original.setOriginalHeight(originalHeight);
                  
                original.setNewWidth(newWidth);
                original.setNewHeight(newHeight);
            } else {
                original.setOriginalWidth(originalHeight);
                original.setOriginalHeight(originalWidth);
                  
                original.setNewWidth(newHeight);
                original.setNewHeight(newWidth);
            }
            
            original.setData(mThumbnailData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                
                if (baos2 != null) {
                    baos2.close();
                }
            } catch (IOException e) {
            }
        }

        // If an exception occurs after the object is created, the ImageData is still returned with
        // the fields set before the failure.
        return original;
    }
    
    /**
     * Returns false on any exception from the put; the content type is always "image/jpeg" and the
     * length is the full byte array.
     */
    public boolean S3UploadImage(final AwsToken token, final String objectKey, final byte[] image) {
        boolean ret = true;

        try {
            InputStream in = new ByteArrayInputStream(image);
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType("image/jpeg");
            meta.setContentLength(image.length);
            
            AmazonSharedPreferencesWrapper.s3Client.putObject("example-bucket", objectKey, in, meta);
        } catch (Exception e) {
            ret = false;
        }
        
        return ret;
    }

    /**
     * Maps a crop rect through an EXIF orientation. Rotations of 90° and 270° and their mirrored
     * forms swap width, height and the stored original sizes; orientations not listed are returned
     * unchanged.
     */
    private ScopeRect correctOrientation(ScopeRect rect, int orientation) {
        int _originalWidth = rect.getOriginalWidth();
        int _originalHeight = rect.getOriginalHeight();
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_180:
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            // Mirrors vertically: with original height 1000, crop height 400 and y 100, the new y
            // is 1000 - 400 - 100 = 500; x is reset to 0.
            rect = new ScopeRect(0, rect.getOriginalHeight() - rect.getHeight() - rect.getY(), rect.getWidth(), rect.getHeight());
            rect.setOriginalWidth(_originalWidth);
            rect.setOriginalHeight(_originalHeight);
            break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
        case ExifInterface.ORIENTATION_ROTATE_90:
            // The crop's y becomes x and its width and height swap; y is reset to 0.
            rect = new ScopeRect(rect.getY(), 0, rect.getHeight(), rect.getWidth());
            rect.setOriginalWidth(_originalHeight);
            rect.setOriginalHeight(_originalWidth);
            break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
        case ExifInterface.ORIENTATION_ROTATE_270:
            // Like the 90° case but measured from the opposite end: original height 1000, height
            // 400, y 100 gives x = 500.
            rect = new ScopeRect(rect.getOriginalHeight() - rect.getHeight() - rect.getY(), 0, rect.getHeight(), rect.getWidth());
            rect.setOriginalWidth(_originalHeight);
            rect.setOriginalHeight(_originalWidth);
            break;
        default:
            break;
        }
        
        return rect;
    }
    
    /**
     * Returns the view's bounds in window coordinates, using its laid-out size, so it must be
     * called after layout, when width and height are no longer 0.
     */
    public Rect getViewPositionRelative(View v) {
        int[] location = new int[2];
        int[] location2 = new int[2];

        v.getLocationInWindow(location);
        v.getLocationOnScreen(location2);

        Rect rect = new Rect();
        rect.left = location[0];
        rect.top = location[1];
        rect.right = rect.left + v.getWidth();
        rect.bottom = rect.top + v.getHeight();

        Rect rect2 = new Rect();
        rect2.left = location2[0];
        rect2.top = location2[1];
        rect2.right = rect2.left + v.getWidth();
        rect2.bottom = rect2.top + v.getHeight();

        return rect;
    }
}
