/*
 * Runs a background upload pipeline for photos, GIFs, videos, avatars and web-shared images.
 * Intents add items to an in-memory FIFO queue, and uploadAllImagesInQueue works through it one
 * head item at a time. For each item, upload builds a thumbnail and a larger rendition, sends them
 * to Qiniu storage using a freshly fetched token, registers the media with the server through
 * pantoOperations and broadcasts the finished item locally. Failed attempts go to the queue tail
 * with a higher try count. Items at the try limit move to a failed queue, which is saved as JSON
 * in shared preferences together with other users' items and reloaded in onCreate. The volatile
 * isUploading flag is the hand-off between the draining loop and the asynchronous download and
 * geocoding callbacks: the loop only calls upload while it is false.
 */
package com.jalnotix.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.asynctask.DownloadImageAsyncTaskCallback;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.android.customview.ImageView.GIF.GIFDecoder;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.ScopeAddress;
import com.jalnotix.android.object.WebShareMediaItem;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.dto.ImageData;
import com.jalnotix.client.utils.S3Utils;
import com.jalnotix.shared.dto.AwsToken;
import com.jalnotix.shared.dto.Image;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Location;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.shared.dto.MediaSourceType;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ResolutionType;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.Tag;
import com.jalnotix.shared.dto.User;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.response.QiNiuResponse;
import com.jalnotix.utils.LocationUtil;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

public class UploadMediaService extends PantoService {

	public static final String TAG = "UploadMediaService";
	/**
	 * Bounding box for the larger "R" rendition. resizeImage fits images into it and keeps the
	 * aspect ratio, while avatars become squares of the width, 960x960.
	 */
	public static final int RETINA_WIDTH = 960;
	public static final int RETINA_HEIGHT = 1280;
	/**
	 * Bounding box for the "T" thumbnail. A 4000x3000 photo becomes 480x360, because the width
	 * ratio 4000/480 is larger than the height ratio 3000/640.
	 */
	public static final int THUMBNAIL_WIDTH = 480;
	public static final int THUMBNAIL_HEIGHT = 640;
	/**
	 * Quality passed to Bitmap.compress for every JPEG and WEBP encode in this class, the top of
	 * the 0 to 100 scale.
	 */
	public static final int COMPRESS_RATE = 100;
	
	private Context mContext;
	private PantoOperations pantoOperations;
	private AwsToken aws_token;
	private UploadManager mUploadManager;

	/**
	 * Preferences file JalnoTixPrefsFile, opened in onCreate. It holds the user id under UserId,
	 * the saved queue JSON under SavedUploadImage and the avatar path under UserAvatar. Each write
	 * through the editor is committed right away.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	private String user_id = null;
	private String scope_id = null;
	private String scope_name = null;
	/**
	 * Raw JSON read from SavedUploadImage in onCreate. It is null when nothing was saved, and then
	 * queue restoration is skipped.
	 */
	private String allSavedUploadImageJSONString = null;
	/**
	 * Upload type from the most recent intent. WEB switches onHandleIntent to handling web items
	 * only.
	 */
	private ImageUploadType mUploadType;

	private String media_path = "";
	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	int file_index = 0;
	/**
	 * Id of the signed-in user from preferences, -1 when absent. Saved items whose user id differs
	 * from it go to otherUsersItems instead of the queue.
	 */
	private long myUserId = -1;
	/**
	 * Pending items. The head is the item being processed. Every step that finishes with an item
	 * polls the head, so nothing else may remove the head while an upload is running.
	 */
	private LinkedList<ImageUploadItem> imageUploadQueue;
	/**
	 * Items that reached the try limit. They are not attempted again in this run and are only
	 * persisted.
	 */
	private LinkedList<ImageUploadItem> imageUploadFailedQueue;
	/**
	 * Saved items of other users. They are kept out of the queue but written back with every save,
	 * so switching users does not lose them.
	 */
	private LinkedList<ImageUploadItem> otherUsersItems; 
	
	/**
	 * True while the head item is being handled. It is volatile because the download and geocoding
	 * callbacks clear it outside the draining loop, which waits on it.
	 */
	private volatile boolean isUploading;
	
	/**
	 * The queues created here are replaced in onCreate. Nothing is loaded from preferences until
	 * then.
	 */
	public UploadMediaService() {
		super("UploadMediaService");
		this.user_id = null;
		this.scope_id = null;
		this.media_path = "";
		myUserId = -1;
		allSavedUploadImageJSONString = null;
		imageUploadQueue = new LinkedList<ImageUploadItem>();
		imageUploadFailedQueue = new LinkedList<ImageUploadItem>();
		otherUsersItems = new LinkedList<ImageUploadItem>();
		isUploading = false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = MainApplication.getContext();
		MainApplication application = MainApplication.getContext();
		mUploadManager = new UploadManager();

		// If there is no primary connection, the exception is swallowed and pantoOperations stays
		// null. Later server calls then fail inside their own try blocks and are reported as
		// failed uploads.
		try	{
			pantoOperations = application.getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
		}	catch (Exception e)	{
		}
		
		settings = application.getSharedPreferences("JalnoTixPrefsFile", Context.MODE_PRIVATE);
		editor = settings.edit();
		myUserId = settings.getLong("UserId", myUserId);
		allSavedUploadImageJSONString = settings.getString("SavedUploadImage", null);
		// A fresh queue is created, so it holds only the restored items and what later intents
		// add. Restoring also rewrites the saved JSON to hold only other users' items.
		imageUploadQueue = new LinkedList<ImageUploadItem>();
		if(allSavedUploadImageJSONString != null) {
			constructUploadQueue(myUserId, allSavedUploadImageJSONString, imageUploadQueue);	
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_REDELIVER_INTENT;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			List<String> mediaUploadList = intent.getStringArrayListExtra("MediaUploadList");
			ArrayList<ImageUploadItem> mediaUploadShareList = (ArrayList<ImageUploadItem>) intent.getSerializableExtra("MediaUploadShareList");
			
			List<String> avatarUploadList = intent.getStringArrayListExtra("AvatarUploadList");
			ArrayList<WebShareMediaItem> webImageUploadList = (ArrayList<WebShareMediaItem>) intent.getSerializableExtra("WebMediaUploadList");
			
			ImageUploadItem singleImageUpload = (ImageUploadItem) intent.getSerializableExtra("com.jalnotix.android.uploadmediaservice.UPLOADED.ITEM");
			String uploadVideoPath = intent.getStringExtra("\tUploadVideo");
			// ScopeId and UserId default to -1 when missing. They are kept as strings and parsed
			// back with Long.valueOf when items are built. A negative scope id later means no
			// scope is attached to the media.
			scope_id = String.valueOf(intent.getLongExtra("ScopeId", -1)); 
			scope_name = intent.getStringExtra("ScopeName");
			user_id = String.valueOf(intent.getLongExtra("UserId", -1));
			mUploadType = (ImageUploadType) intent.getSerializableExtra("ScopeUploadType");
			
			// A WEB intent reads only WebMediaUploadList, and the other lists in the same intent
			// are ignored. Otherwise each source that is present is queued in this order: single
			// item, paths, shared items, avatars, video.
			if(mUploadType == ImageUploadType.WEB) {
				addWebImageToUploadQueue(webImageUploadList, ImageUploadType.WEB);
			} else {
				if ( singleImageUpload != null) {
					addImageToUploadQueue(singleImageUpload, ImageUploadType.UPLOAD);
				}
				if ( mediaUploadList != null) {
					addImageToUploadQueue(mediaUploadList, ImageUploadType.UPLOAD);
				}
				if ( mediaUploadShareList != null) {
					addImageToUploadQueue(mediaUploadShareList, ImageUploadType.UPLOAD);
				}
				if ( avatarUploadList != null) {
					addImageToUploadQueue(avatarUploadList, ImageUploadType.AVATAR);
				}
				if ( ! TextUtils.isEmpty(uploadVideoPath)) {
					addImageToUploadQueue(uploadVideoPath, ImageUploadType.Video);
				}
			}
			
			// Draining runs inside this call. Failed items are persisted only if the queue ends up
			// empty.
			uploadAllImagesInQueue();
			keepFailedItemsOnceDrained();
			
		}
	}
	
	private synchronized void addImageToUploadQueue(List<String> list, ImageUploadType imageUploadType) {
		if(list != null && !list.isEmpty() && imageUploadQueue != null ) {
			for(String path : list) {
				if (path.startsWith("file://")) {
					path = path.substring(7);
				}
				ImageUploadItem imageUploadItem = new ImageUploadItem(path, 0, 0, Long.valueOf(scope_id), scope_name, Long.valueOf(user_id), imageUploadType);
				imageUploadQueue.offer(imageUploadItem);
			}
		}
	}
	
	private synchronized void addImageToUploadQueue(String path, ImageUploadType imageUploadType) {
		if(!TextUtils.isEmpty(path) && imageUploadQueue != null ) {
			if (path.startsWith("file://")) {
				path = path.substring(7);
			}
			ImageUploadItem imageUploadItem = new ImageUploadItem(path, 0, 0, Long.valueOf(scope_id), scope_name, Long.valueOf(user_id), imageUploadType);
			imageUploadQueue.offer(imageUploadItem);
		}
	}
	
	/**
	 * Items that arrive already built keep their own fields, except scope, scope name, user and
	 * type, which the current intent overwrites.
	 */
	private synchronized void addImageToUploadQueue(ArrayList<ImageUploadItem> imageUploadItems, ImageUploadType imageUploadType) {
		if(imageUploadItems != null && !imageUploadItems.isEmpty() && imageUploadQueue != null ) {
			for(ImageUploadItem item : imageUploadItems) {
				item.setScopeId(Long.valueOf(scope_id));
				item.setScopeName(scope_name);
				item.setUserId(Long.valueOf(user_id));
				item.setImageUploadType(imageUploadType);
				imageUploadQueue.offer(item);
			}
		}
	}
	
	/**
	 * Unlike the list overloads, this one does not check its argument, so a null item throws on
	 * the first setter.
	 */
	private synchronized void addImageToUploadQueue(ImageUploadItem item, ImageUploadType imageUploadType) {
		if(imageUploadQueue != null) {
			item.setScopeId(Long.valueOf(scope_id));
			item.setScopeName(scope_name);
			item.setUserId(Long.valueOf(user_id));
			item.setImageUploadType(imageUploadType);
			imageUploadQueue.offer(item);
		}
	}
	
	/**
	 * Web items start with no file path. When upload sees the null path it downloads the URL
	 * first. The share text is stored as the media description.
	 */
	private synchronized void addWebImageToUploadQueue(ArrayList<WebShareMediaItem> imageUrls, ImageUploadType imageUploadType) {
		if(imageUrls != null && !imageUrls.isEmpty() && imageUploadQueue != null ) {
			for(WebShareMediaItem item : imageUrls) {
				ImageUploadItem imageUploadItem = new ImageUploadItem();
				imageUploadItem.setScopeId(Long.valueOf(scope_id));
				imageUploadItem.setScopeName(scope_name);
				imageUploadItem.setUserId(Long.valueOf(user_id));
				imageUploadItem.setImageUploadType(imageUploadType);
				imageUploadItem.setMediaDescription(item.getShareText());
				imageUploadItem.setMediaOriginalUrl(item.getUrl());
				imageUploadItem.setMediaContentType(item.getMimeType());
				imageUploadItem.setIsAnimated(item.isAnimated());
				imageUploadQueue.offer(imageUploadItem);
			}
		}
	}
	
	/**
	 * Processes the head item once. The outcome is carried by the queue, not by the return value.
	 * On success the item is polled and broadcast. On most failures it moves to the tail with one
	 * more try. While a web download or geocoding is pending it stays at the head, so the loop
	 * calls upload again with the same item. Callers in this class ignore the result. IOExceptions
	 * from closing the GIF stream or reading EXIF propagate to uploadAllImagesInQueue.
	 */
	public boolean upload(final ImageUploadItem imageUploadItem, AwsToken aws_token) throws Exception {
		isUploading = true;
		boolean result = false;
		
		boolean isAvatar = (imageUploadItem.getImageUploadType() == ImageUploadType.AVATAR);
		
		// Web items need a local file first. A null path starts at most one download, guarded by
		// isDownloading, and returns with the item still at the head; the callback then fills in
		// the path and content type. A null local result leaves the path null, so the next pass
		// downloads again. When pat is null the path becomes empty, and an empty path counts as a
		// failed try.
		if(imageUploadItem.getImageUploadType() == ImageUploadType.WEB) {
			if(imageUploadItem.getFilePath() == null) {
				if(pat != null) {
					if (imageUploadItem.isDownloading()) {
						isUploading = false;
						return true;
					} else {
						imageUploadItem.setIsDownloading(true);
					}
					DownloadImageAsyncTaskCallback mDownloadWebImageListener = new DownloadImageAsyncTaskCallback() {
						@Override
						public void onDownloadImageAsyncTaskFinished(LocalMediaItem localMediaItem, String url) {
							if(imageUploadItem != null && localMediaItem != null) {
								imageUploadItem.setFilePath(localMediaItem.getPath());
								imageUploadItem.setMediaContentType(localMediaItem.getImageType());
							}
							imageUploadItem.setIsDownloading(false);
						}
					};
					
					pat.downloadImage(mDownloadWebImageListener, getBaseContext(), imageUploadItem.getMediaOriginalUrl(), imageUploadItem.getMediaContentType(), imageUploadItem.getMediaDescription(), "", false);
				} else {
					imageUploadItem.setFilePath("");
				}
				isUploading = false;
				return true;
			} else if(imageUploadItem.getFilePath().isEmpty()) {
				requeueAsFailedTry(imageUploadItem);
				return false;
			} 
		}
		
		String image_name_t;
		String image_name_r;
		// These are the default extensions. Only the mp4 and animated GIF branches change the
		// original one.
		String original_file_extension = ".jpeg";
		String relized_file_extension = ".jpeg";
		byte[] image_o = null;
		ImageData image_r = null;
		ImageData image_t = null;
		MediaType imageType = MediaType.IMAGE;
		
		String filepath = imageUploadItem.getFilePath();
		if (filepath.startsWith("file://")) {
			filepath = filepath.substring(7);
		}
		File myOriginalFile = new File(filepath);

		// A missing file counts as a failed try and returns true. After the try limit it lands in
		// the failed queue, and on the next restore constructUploadQueue drops it.
		if (myOriginalFile != null && myOriginalFile.exists()) {
			// Files with none of these extensions and no content type count a failed try and
			// return true.
			if (filepath.toLowerCase().endsWith(".jpg")
					|| filepath.toLowerCase().endsWith(".jpeg")
					|| filepath.toLowerCase().endsWith(".png")
					|| filepath.toLowerCase().endsWith(".gif")
					|| filepath.toLowerCase().endsWith(".webp")
					|| filepath.toLowerCase().endsWith(".mp4")
					|| (imageUploadItem.getMediaContentType() != null && !imageUploadItem.getMediaContentType().isEmpty())) {

				// A null content type becomes empty so the equalsIgnoreCase checks below can run.
				// They compare the whole string, so only a type spelled exactly png, gif or webp
				// matches.
				String mediaContentType = imageUploadItem.getMediaContentType() == null ? "" : imageUploadItem.getMediaContentType();
				
				// The extension is checked before the content type, so a .mp4 path is treated as a
				// video whatever its content type. A video gets only a MINI_KIND frame as its JPEG
				// thumbnail; the video file itself is uploaded unchanged later.
				if (filepath.toLowerCase().endsWith(".mp4")) {
					imageType = MediaType.VIDEO;
					image_o = null;
					// get thumbnail here
					image_t = new ImageData();
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filepath, Thumbnails.MINI_KIND);
					if (bitmap == null) {
						requeueAsFailedTry(imageUploadItem);
						return false;
					}
					image_t.setNewWidth(bitmap.getWidth());
					image_t.setNewHeight(bitmap.getHeight());
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(CompressFormat.JPEG, COMPRESS_RATE, stream);
					bitmap.recycle();
					image_t.setData(stream.toByteArray());
					try {
						stream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					original_file_extension = ".mp4";
					relized_file_extension = ".jpeg";
				} else if (filepath.toLowerCase().endsWith(".png") || mediaContentType.equalsIgnoreCase("png")) {
					original_file_extension = ".jpeg";
					relized_file_extension = ".jpeg";
					image_o = readImage(filepath);
					image_o = convertPNGImage(image_o);
					image_t = createJpegThumbnailImage(image_o, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, filepath, isAvatar);
					image_r = createJpegThumbnailImage(image_o, RETINA_WIDTH, RETINA_HEIGHT, filepath, isAvatar);
				} else if (filepath.toLowerCase().endsWith(".gif") || mediaContentType.equalsIgnoreCase("gif")) {
					// A GIF already flagged as animated skips decoding. Decoder errors and
					// OutOfMemoryError are swallowed, which leaves the flag false and sends the
					// file down the still-image path.
					if (!imageUploadItem.isAnimated()) {
						// a GIF counts as animated when it has more than one frame
						InputStream inputStream = null;
						GIFDecoder gifDecoder = null;
						try {
							inputStream = new BufferedInputStream(new FileInputStream(myOriginalFile));
							gifDecoder = new GIFDecoder();
							gifDecoder.read(inputStream);
							int frameCount = gifDecoder.getFrameCount();
							imageUploadItem.setIsAnimated(frameCount>1);
						} catch (Exception ex) {
							ex.getLocalizedMessage();
						} catch (OutOfMemoryError e) {
							e.getLocalizedMessage();
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
						}
					}
					// An animated GIF keeps its own bytes for the R rendition (see resizeGifImage)
					// and gets .gif as its original extension. Its thumbnail is a JPEG of the
					// decoded frame.
					if (imageUploadItem.isAnimated()) {
						imageType = MediaType.GIF;
						original_file_extension = ".gif";
						relized_file_extension = ".jpeg";
						image_o = readImage(filepath);
						// get thumbnail here
						image_t = createJpegThumbnailImage(image_o, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, filepath, isAvatar);
						image_r = createGifThumbnailImage(image_o, RETINA_WIDTH, RETINA_HEIGHT, myOriginalFile, isAvatar);
					} else {
						image_o = readImage(filepath);
						// get thumbnail here
						image_t = createJpegThumbnailImage(image_o, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, filepath, isAvatar);
						image_r = createJpegThumbnailImage(image_o, RETINA_WIDTH, RETINA_HEIGHT, filepath, isAvatar);
						original_file_extension = ".jpeg";
						relized_file_extension = ".jpeg";
					}
				} else if (filepath.toLowerCase().endsWith(".webp") || mediaContentType.equalsIgnoreCase("webp")) {
					original_file_extension = ".jpeg";
					relized_file_extension = ".jpeg";
					image_o = readImage(filepath);
					image_t = createJpegThumbnailImage(image_o, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, filepath, isAvatar);
					image_r = createJpegThumbnailImage(image_o, RETINA_WIDTH, RETINA_HEIGHT, filepath, isAvatar);
				} else {
					image_o = readImage(filepath);
					image_t = createJpegThumbnailImage(image_o, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, filepath, isAvatar);
					image_r = createJpegThumbnailImage(image_o, RETINA_WIDTH, RETINA_HEIGHT, filepath, isAvatar);
				}

				// The EXIF is read only for its GPS tags. getLatLong fills latlng with latitude
				// then longitude and returns false when the tags are absent, which sends the item
				// to the no-location path.
				ExifInterface myExif = new ExifInterface(filepath);

				float[] latlng = new float[2];
				
				// Still images need all three buffers. A video has no original buffer, so only its
				// thumbnail is required.
				if ((imageType != MediaType.VIDEO && (image_o == null || image_t == null || image_r == null))) {
					requeueAsFailedTry(imageUploadItem);
					result = false;
				} else {
					// upload image
					Date dnow = Calendar.getInstance().getTime();
					DateFormat dnowformatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String pic_name = dnowformatter.format(dnow);
					if (imageType == MediaType.GIF) {
						pic_name = "GIF_" + pic_name;
					} else {
						try {
							pic_name = filepath.substring(
									filepath.lastIndexOf('/') + 1, filepath.lastIndexOf('.'));
						} catch (IndexOutOfBoundsException ex) {
							pic_name = "IMG_" + pic_name;
						}
					}
					
					// Keys sit in a folder per user, with T and R prefixes. User 42 and a.jpg give
					// 42/Ta.jpeg and 42/Ra.jpeg. The R key uses the original extension, so an
					// animated GIF's retina copy ends in .gif.
					String image_name_o = user_id + "/O" + pic_name + original_file_extension;
					image_name_t = user_id + "/T" + pic_name + relized_file_extension;
					image_name_r = user_id + "/R" + pic_name + original_file_extension;

					boolean upload_success_t = true;
					boolean upload_success_r = true;
					// Video keys drop the prefixes. For clip.mp4 they are 42/clip.jpeg for the
					// frame and 42/clip.mp4 for the file.
					if (imageType == MediaType.VIDEO) {
						image_name_t = user_id + "/" + pic_name + relized_file_extension;
						image_name_r = user_id + "/" + pic_name + original_file_extension;
						upload_success_t = QiNiuUploadByte(image_name_t, image_t.getData());
						upload_success_r = QiNiuUploadFile(image_name_r, filepath);
					} else {
						upload_success_t = QiNiuUploadByte(image_name_t, image_t.getData());
						upload_success_r = QiNiuUploadByte(image_name_r, image_r.getData());
					}

					// For videos only the thumbnail upload decides the outcome here; the result of
					// the file upload is not checked.
					if (imageType != MediaType.VIDEO && (upload_success_t == false || upload_success_r == false)) {
						requeueAsFailedTry(imageUploadItem);
						result = false;
					} else if (imageType == MediaType.VIDEO && upload_success_t == false) {
						requeueAsFailedTry(imageUploadItem);
						result = false;
					} else if (isAvatar) {
						boolean changeAvatar = false;
						try {
							changeAvatar = pantoOperations.setAvatar("public/" + image_name_t);
						} catch (Exception e) {
						}
						if (changeAvatar) {
							User user = null;
							try {
								user = pantoOperations.currentUser();
							} catch (Exception e) {
							}
							if (user != null) {
								if(user.getAvatar() != null) {
									notifyReceiverAvatarChange(user.getAvatar());
									editor.putString("UserAvatar", user.getAvatar());
									editor.commit();									
								}
							}
							result = true;
						}
						imageUploadQueue.poll();
						isUploading = false;
					} else if (myExif != null && myExif.getLatLong(latlng)) {
						Location location = new Location();
						location.setLatitude((double)latlng[0]);
						location.setLongitude((double)latlng[1]);
						if(imageUploadItem.getAddress() == null) {
							// the item stays queued and is uploaded once its address is known
							new LocationUtil(getBaseContext(), new LocationUtil.GetAddressListener() {
								@Override
								public void onGetAddress(ScopeAddress mScopeAddress) {
									if(mScopeAddress != null && mScopeAddress.getFormattedAddress() != null) {
										imageUploadItem.setAddress(mScopeAddress.getFormattedAddress());
									} else {
										imageUploadItem.setAddress("");
									}
									isUploading = false;
								}
							}, latlng[0], latlng[1], mScopeUserSharedPreference.getLanguageType());
						} else {
							// If server registration fails, the item goes to the tail with one
							// more try. This is the same as requeueAsFailedTry except for the
							// flag, which is cleared just below.
							location.setAddress(imageUploadItem.getAddress());
							if (buildAndUploadMedia(imageUploadItem, filepath, location, image_t, image_r, image_name_t, image_name_r, imageType)) {
								imageUploadQueue.poll();
								notifyReceiver(imageUploadItem);
							} else {
								imageUploadQueue.poll();
								imageUploadItem.incrementTryCount();
								imageUploadQueue.offer(imageUploadItem);
							}
							isUploading = false;
						}						
					} else {
						if (buildAndUploadMedia(imageUploadItem, filepath, null, image_t, image_r, image_name_t, image_name_r, imageType)) {
							imageUploadQueue.poll();
							notifyReceiver(imageUploadItem);
						} else {
							imageUploadQueue.poll();
							imageUploadItem.incrementTryCount();
							imageUploadQueue.offer(imageUploadItem);
						}
						isUploading = false;
					}
					System.gc();
				}
			} else {
				requeueAsFailedTry(imageUploadItem);
				result = true;
			}
		} else {
			requeueAsFailedTry(imageUploadItem);
			result = true;
		}
		return result;
	}

	/**
	 * Precondition: item is the queue head, because the head is polled before item is put back at
	 * the tail. Clearing isUploading lets the draining loop go on to the next head.
	 */
	private void requeueAsFailedTry(ImageUploadItem item) {
		imageUploadQueue.poll();
		item.incrementTryCount();
		imageUploadQueue.offer(item);
		isUploading = false;
	}
	
	/**
	 * Registers the uploaded renditions with the server. It returns true only when addMedia
	 * returned an ImageInfo; exceptions from addMedia are swallowed and count as false. On success
	 * the item receives the server id, the thumbnail URL and the ImageInfo before notifyReceiver
	 * sends it out.
	 */
	private boolean buildAndUploadMedia(final ImageUploadItem imageUploadItem,String filepath, Location location, ImageData image_t, ImageData image_r, String image_name_t, String image_name_r, MediaType imageType) {
		
		boolean result = false;
		
		ImageInfo ii = null;
		String caption = "";
		String description = "";
		Date shotTime;
		Date uploadTime = new Date();		
		List<Tag> pantoTags = new ArrayList<Tag>();		
		Set<MediaData> mediaData = new HashSet<MediaData>();		
		MediaData mediaData_t;
		MediaData mediaData_r = null;
		MediaData video = null;
		int videoLength = 0;
		UserItem owner = new UserItem();
		UserItem originalOwner = new UserItem();
		List<ScopeBase> scopes = new ArrayList<ScopeBase>();
		MediaSourceType sourceType = MediaSourceType.SM;
		
		owner.setId(Long.valueOf(user_id));
		originalOwner.setId(Long.valueOf(user_id));
		
		// scope_id is "-1" when the intent had no ScopeId, and that sends null scopes.
		if (Long.valueOf(scope_id) < 0) {
			scopes = null;
		} else {
			ScopeBase scope = new ScopeBase();
			scope.setId(Long.valueOf(scope_id));
			scopes.add(scope);
		}
		
		File imageFile = new File(filepath);
		// The shot time is the file's last-modified time, not an EXIF date.
		shotTime = new Date(imageFile.lastModified());		
		
		// Videos have no retina entry. Both the TMB and the VGA entry carry the frame's size, and
		// the VGA entry's key points to the uploaded .mp4.
		if (imageType == MediaType.VIDEO) {
			mediaData_t = new MediaData("public/" + image_name_t, ResolutionType.TMB, (short)image_t.getNewWidth(), (short)image_t.getNewHeight());
			mediaData.add(mediaData_t);	
			video = new MediaData("public/" + image_name_r, ResolutionType.VGA, (short)image_t.getNewWidth(), (short)image_t.getNewHeight());
			mediaData.add(video);	
		} else {
			mediaData_t = new MediaData("public/" + image_name_t, ResolutionType.TMB, (short)image_t.getNewWidth(), (short)image_t.getNewHeight());
			mediaData_r = new MediaData("public/" + image_name_r, ResolutionType.RTN, (short)image_r.getNewWidth(),(short) image_r.getNewHeight());
			mediaData.add(mediaData_t);
			mediaData.add(mediaData_r);	
		}
		
		// The tags are the item's own tags plus the scope name with weight 1.0, when a scope name
		// is set.
		if(imageUploadItem.tags != null && imageUploadItem.tags.size() > 0) {
			pantoTags.addAll(imageUploadItem.tags);		
		}
		
		if (!TextUtils.isEmpty(imageUploadItem.scope_name)) {
			pantoTags.add(new Tag(imageUploadItem.scope_name, Double.valueOf(1.0)));
		}
		
		final Image image = new Image();
		image.setMediaType(imageType);
		image.setCaption(caption);
		image.setDescription(description);
		image.setShotTime(shotTime);
		image.setUploadTime(uploadTime);
		image.setLocation(location);
		image.setVideoLength(videoLength);
		image.setOwner(originalOwner);
		image.setOriginalOwnerName(originalOwner.getName());
		image.setScopes(scopes);
		image.setThumbnail(mediaData_t);
		image.setRetina(mediaData_r);
		image.setVideo(video);
		image.setTags(pantoTags);
		image.setMediaData(mediaData);
		image.setSourceType(sourceType);

		// Descriptions over 1024 characters are first cut to 1023. If the last ". " in that prefix
		// starts at index 900, the text keeps 901 characters and ends with the period. With no
		// sentence end but a space at index 1000, it keeps 1000 characters without the space. With
		// neither, all 1023 are kept.
		if(imageUploadItem.getMediaDescription() != null) {
			String tempMediaDescription = imageUploadItem.getMediaDescription();
			int myMaxImageDescriptionLength = 1024;
			if (tempMediaDescription.length() > myMaxImageDescriptionLength) {
				// cut at the last sentence end, otherwise at the last space
				tempMediaDescription = tempMediaDescription.substring(0, myMaxImageDescriptionLength - 1);
				int lastSentenceEnd = tempMediaDescription.lastIndexOf(". ");
				if (lastSentenceEnd > 0) {
					tempMediaDescription = tempMediaDescription.substring(0, lastSentenceEnd + 1);
				} else {
					int lastSpace = tempMediaDescription.lastIndexOf(" ");
					if (lastSpace > 0) {
						tempMediaDescription = tempMediaDescription.substring(0, lastSpace);
					}
				}
			}
			image.setDescription(tempMediaDescription);
		}
		try {
			ii = pantoOperations.addMedia(image);
		} catch (Exception e) {
		}

		// The local video file is deleted once addMedia has returned a result.
		if (ii != null && imageType == MediaType.VIDEO && imageFile.exists()) {
			imageFile.delete();
		}

		if (ii != null) {
			// upload: success
			imageUploadItem.setId(ii.getId());
			imageUploadItem.setMediaUrl(ii.getThumbnail().getUrl());
			imageUploadItem.setImageInfo(ii);
			// When the uploaded path is a temporary mark file by ScopeImageUtils' test, that file
			// is deleted.
			if(ScopeImageUtils.isTempMarkFile(imageUploadItem.getFilePath())) {
				ScopeImageUtils.deleteTempMarkFile();
			}
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Reverse-geocodes with the device locale and returns "locality, area, country code". It
	 * returns an empty string when geocoding throws or finds nothing. Missing parts become empty
	 * strings and one leading comma is cut, so a null locality turns ", Area, CC" into " Area,
	 * CC", keeping the space.
	 */
	private String getLocationAddress(Location location) {
		String result = "";

		String address_result = null;
		Geocoder gc = new Geocoder(getBaseContext(), Locale.getDefault());
		List<Address> addresses = null;
		try {
			addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException e) {
			Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
			e.printStackTrace();
			return result;
		} catch (IllegalArgumentException iae) {

			String errorString = "Illegal arguments "
					+ Double.toString(location.getLatitude())
					+ " , " + Double.toString(location.getLongitude())
					+ " passed to address service";
			Log.e("LocationSampleActivity", errorString);
			iae.printStackTrace();
			return result;

		}
		if (addresses != null && addresses.size() > 0) {
			Address address = addresses.get(0);
			address_result = String.format("%s, %s, %s",
					address.getLocality() == null ? "" : address.getLocality(),
					address.getAdminArea() == null ? "" : address.getAdminArea(),
					address.getCountryCode() == null ? "" : address.getCountryCode());

			try {
				if (address_result.startsWith(",,")) {
					address_result = address_result.substring(2);
				} else if (address_result.startsWith(",")) {
					address_result = address_result.substring(1);
				}
			} catch (IndexOutOfBoundsException ex) {
			}

			result = address_result;
		}

		return result;
	}

	/**
	 * Reads the file into an array sized from File.length, using one read call. Any exception or
	 * OutOfMemoryError gives null, which upload treats as a failed try. An empty file gives an
	 * empty array, not null.
	 */
	public byte[] readImage(String filename) {
		byte[] imgByteArr = null;
		FileInputStream is = null;
		try {

			File imgPath = new File(filename);
			is = new FileInputStream(filename);
			imgByteArr = new byte[(int) imgPath.length()];
			is.read(imgByteArr);
			is.close();

		} catch (OutOfMemoryError e) {
			imgByteArr = null;
		} catch (Exception e) {
			imgByteArr = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imgByteArr;

	}

	/**
	 * A null input or any conversion exception gives null.
	 */
	public byte[] convertPNGImage(byte[] image) {
		byte[] result = null;

		if (image != null) {
			try {
				result = ScopeImageUtils.convertImage(image);
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Turns any exception from resizeImage into null. A null input also gives null.
	 */
	public ImageData createJpegThumbnailImage(byte[] image, int thumbnailwidth, int thumbnailheight, String filepath, boolean isAvatar) {
		ImageData result = null;

		if (image != null) {
			try {
				result = resizeImage(image, thumbnailwidth, thumbnailheight,
						filepath, CompressFormat.JPEG, isAvatar);
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Returns null for a null input or for any exception thrown by resizeGifImage.
	 */
	public ImageData createGifThumbnailImage(byte[] image, int thumbnailwidth, int thumbnailheight, File file, boolean isAvatar) {
		ImageData result = null;

		if (image != null) {
			try {
				result = resizeGifImage(image, thumbnailwidth, thumbnailheight,
						file);
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Same as createJpegThumbnailImage but encodes as WEBP.
	 */
	public ImageData createWebpThumbnailImage(byte[] image, int thumbnailwidth, int thumbnailheight, String filepath, boolean isAvatar) {
		ImageData result = null;

		if (image != null) {
			try {
				result = resizeImage(image, thumbnailwidth, thumbnailheight,
						filepath, CompressFormat.WEBP, isAvatar);
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Overwrites the file. Errors are swallowed after the stream is closed, and nothing is
	 * reported back to the caller.
	 */
	public void writeImage(String filename, byte[] image) {
		FileOutputStream fos = null;
		try {

			File imgPath = new File(filename);
			fos = new FileOutputStream(imgPath);
			fos.write(image, 0, image.length);
			fos.close();

		} catch (Exception e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Removes media_path, turns backslashes, slashes and commas into spaces, and keeps the pieces
	 * that are 1 to 32 characters long after trimming. Trips/Beach,Summer gives Trips, Beach and
	 * Summer. While media_path is "", the replace leaves the path unchanged.
	 */
	public List<String> tagListFromPath(String folderpath) {
		List<String> tagList = new ArrayList<String>();

		if (folderpath != null) {
			String subFolderPath = folderpath.replace(media_path, "");
			if (subFolderPath != null && !subFolderPath.trim().isEmpty()) {
				subFolderPath = subFolderPath.replace("\\", "/");
				subFolderPath = subFolderPath.replace("/", " ");
				subFolderPath = subFolderPath.replace(",", " ");
				String[] foldernames = subFolderPath.split(" ");
				for (String foldername : foldernames) {
					if (foldername.trim().length() <= 0
							|| foldername.trim().length() > 32) {
					} else {
						tagList.add(foldername.trim());
					}
				}
			}
		}

		return tagList;
	}

	/**
	 * Fetches an S3 token off the main thread and, if one arrives, stores it and starts
	 * UploadImageTask. On Honeycomb and later the thread pool executor is used, so the task runs
	 * in parallel with other AsyncTasks instead of on the serial default.
	 */
	private void getAwsTokenAndUpload() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetAwsTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetAwsTokenTask().execute();
		}
	}

	/**
	 * Drains the queue head by head while isUploading is false and keeps spinning while it is
	 * true. It returns only when the queue is empty or upload throws. Items at the try limit move
	 * to the failed queue without another attempt. An exception ends the whole loop after the head
	 * is requeued as a failed try, leaving the rest for a later drain. Because the method is
	 * synchronized, the add methods wait until draining ends. It returns false in every case.
	 */
	private synchronized boolean uploadAllImagesInQueue() {
		boolean result = false;
		try {
			while(!imageUploadQueue.isEmpty()) {
				if(!isUploading) {
					ImageUploadItem item = imageUploadQueue.peek();
					if(item.isReachMaxTry()) {
						imageUploadQueue.poll();
						imageUploadFailedQueue.offer(item);
					} else {
						upload(item, aws_token);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			if (!imageUploadQueue.isEmpty()) {
				requeueAsFailedTry(imageUploadQueue.peek());
			}
		}
		
		return result;
	}
	
	/**
	 * status is always "Done", so every call broadcasts the item. It uses the same extra key that
	 * onHandleIntent reads for single-item intents.
	 */
	private void notifyReceiver(ImageUploadItem imageUploadItem) {
		String status = "Done";

		if (status.equals("Done")) {
			Intent localIntent = new Intent("com.jalnotix.android.uploadmediaservice.BROADCAST").putExtra("com.jalnotix.android.uploadmediaservice.UPLOADED.ITEM", imageUploadItem);
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		}
	}

	/**
	 * Tells in-process listeners about the new avatar path under the UserAvatar extra.
	 */
	private void notifyReceiverAvatarChange(String avatar_path) {
		Intent localIntent = new Intent("com.jalnotix.android.changeAvatar.BROADCAST").putExtra("UserAvatar", avatar_path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
	
	/**
	 * Uses the same executor choice as getAwsTokenAndUpload.
	 */
	void uploadImage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UploadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new UploadImageTask().execute();
		}
	}

	/**
	 * Fetches the user's S3 token. Failures are logged and give null, which ends the chain without
	 * uploading anything.
	 */
	private class GetAwsTokenTask extends AsyncTask<Void, Void, AwsToken> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected AwsToken doInBackground(Void... params) {
			AwsToken token = null;
			try {
				token = pantoOperations.getUserS3Token();
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			return token;
		}

		@Override
		protected void onPostExecute(AwsToken token) {
			if (token != null) {
				AmazonSharedPreferencesWrapper.updateCredentials(settings, token);
				uploadImage();
			}
		}
	}
	
	/**
	 * Runs uploadAllImagesInQueue on a background thread, then persists failed items on the main
	 * thread in onPostExecute.
	 */
	private class UploadImageTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return uploadAllImagesInQueue();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			keepFailedItemsOnceDrained();
		}
	}

	/**
	 * Persists only when the main queue is empty and something failed. The stored JSON is replaced
	 * with the failed items plus other users' items. The failed queue is not cleared, so a later
	 * call writes the same items again.
	 */
	private void keepFailedItemsOnceDrained() {
		if(imageUploadQueue != null && imageUploadQueue.isEmpty() && imageUploadFailedQueue != null && !imageUploadFailedQueue.isEmpty()) {
			appendUploadImageToSharedPreference(imageUploadFailedQueue);
		}
	}
	
	/**
	 * Decodes input, scales it to fit maxWidth x maxHeight while keeping the aspect ratio, and
	 * encodes it with type. It then copies into the result the EXIF of the file at filepath, when
	 * that file has JPEG metadata. Returns null when input is null or when filepath is empty or
	 * names no existing file.
	 */
	public static ImageData resizeImage(byte[] input, int maxWidth, int maxHeight, String filepath, CompressFormat type, boolean isAvatar) {
		ImageData result = null;

		if (input != null) {
			File imgFile = null;
			if (filepath != null && !filepath.isEmpty()) {
				imgFile = new File(filepath);
			}
			if (imgFile != null && imgFile.exists()) {

				InputStream in = null;
				ByteArrayOutputStream baos = null;
				ByteArrayOutputStream bos = null;
				TiffOutputSet outputSet = null;
				JpegImageMetadata jpegMetadata;
				try {
					result = new ImageData();
					int orientation = 0;
					int original_width = 0;
					int original_height = 0;
					int new_width = 0;
					int new_height = 0;

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = true;
					options.inScaled = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inPurgeable = true;
					Bitmap original = BitmapFactory.decodeByteArray(input, 0, input.length, options);
					original_width = original.getWidth();
					original_height = original.getHeight();
					new_width = original_width;
					new_height = original_height;
					
					// The scale ratio is the larger of the two axis ratios, so the image fits
					// inside the box. The ratio can be below 1, which enlarges small images. For
					// 4000x3000 into 960x1280 the ratios are 4.17 and 2.34, so 4.17 is used and
					// the result is 960x720. An image exactly the box size is not scaled.
					if (original_width != maxWidth || original_height != maxHeight) {
						float scale_ratio = (float) original_width / maxWidth;
						if ((float) original_height / maxHeight > scale_ratio) {
							scale_ratio = (float) original_height / maxHeight;
						}
						new_width = (int) (original_width / scale_ratio);
						new_height = (int) (original_height / scale_ratio);
						Bitmap resized;
						// Avatars are cropped to a centre square and scaled to maxWidth on both
						// sides. The reported size still comes from new_width, which is used for
						// both sides.
						if (isAvatar) {
							Bitmap squareBitmap = ScopeImageUtils.centerSquareCrop(original);
							resized = Bitmap.createScaledBitmap(squareBitmap, maxWidth, maxWidth, true);
						} else {
							resized = Bitmap.createScaledBitmap(original, new_width, new_height, true);
						}
						// The source is recycled only when createScaledBitmap returned a new
						// bitmap, because it may return the same object when no scaling is needed.
						if(original != resized && !original.isRecycled()) {
							original.recycle();
						}
						original = resized;
					}
					baos = new ByteArrayOutputStream();
					// Encoding happens before the EXIF is read, and the EXIF is then written into
					// the encoded bytes losslessly. The pixels stay unrotated, and the copied
					// orientation tag describes them. When no tag is found, orientation stays 0
					// and counts as unrotated.
					original.compress(type, COMPRESS_RATE, baos);
					try {
						// For non-JPEG files the cast to JpegImageMetadata fails, and the generic
						// catch below handles it, so PNG, GIF and WEBP sources get no EXIF copy.
						IImageMetadata metadata = Sanselan.getMetadata(imgFile);
						jpegMetadata = (JpegImageMetadata) metadata;
						if (jpegMetadata != null) {
							TiffImageMetadata exif = jpegMetadata.getExif();
							if (exif != null) {
								outputSet = exif.getOutputSet();
								if(exif.contents != null && exif.contents.findField(TiffField.EXIF_TAG_ORIENTATION) != null) {
									orientation = ((Integer)exif.contents.findField(TiffField.EXIF_TAG_ORIENTATION).getValue()).intValue();
								}
							}
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (ImageReadException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// copy the original EXIF data into the compressed image
					if (outputSet != null) {
						bos = new ByteArrayOutputStream();
						ExifRewriter exifRewriter = new ExifRewriter();
						exifRewriter.updateExifMetadataLossless(baos.toByteArray(),bos, outputSet);
						baos = bos;
					}
					
					// orientations 5 to 8 are rotated by 90 degrees, so width and height swap
					if (orientation < 5) {
						result.setOriginalWidth(original_width);
						result.setOriginalHeight(original_height);
						result.setNewWidth(new_width);
						result.setNewHeight(isAvatar ? new_width : new_height);
					} else {
						result.setOriginalWidth(original_height);
						result.setOriginalHeight(original_width);
						result.setNewWidth(isAvatar ? new_width : new_height);
						result.setNewHeight(new_width);
					}
					
					result.setData(baos.toByteArray());
				} catch (OutOfMemoryError ome) {
					ome.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (baos != null) {
							baos.close();
						}
						if (bos != null) {
							bos.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}

		return result;
	}

	/**
	 * Does no resizing. It returns the input bytes, with the decoded first frame's size as both
	 * the original and the new size. It returns null when the input or file is missing or when the
	 * file exceeds the size limit.
	 */
	public static ImageData resizeGifImage(byte[] input, int maxWidth, int maxHeight, File imgFile) {
		ImageData result = null;

		if (input != null && imgFile != null && imgFile.exists()) {

			InputStream in = null;
			ByteArrayOutputStream bos = null;
			try {
				result = new ImageData();
				int original_width = 0;
				int original_height = 0;
				int new_width = 0;
				int new_height = 0;

				// Sizes are whole megabytes from integer division, so files just under 3 MB pass.
				// 3,000,000 bytes gives 2929 KB and then 2 MB, so it is kept; 3,145,728 bytes
				// gives exactly 3 MB, so it is rejected.
				long fileSizeInKB = imgFile.length() / 1024;
				long fileSizeInMB = fileSizeInKB / 1024;
				String fileSize = String.valueOf(fileSizeInMB);
				int fileSizeInMg = Integer.parseInt(fileSize);
				// GIFs larger than 2 MB are not used
				if (fileSizeInMg > 2) {
					result = null;
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = true;
					options.inScaled = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inPurgeable = true;
					Bitmap original = BitmapFactory.decodeByteArray(input, 0, input.length, options);
					original_width = original.getWidth();
					original_height = original.getHeight();
					new_width = original_width;
					new_height = original_height;
					result.setOriginalWidth(original_width);
					result.setOriginalHeight(original_height);
					result.setNewWidth(new_width);
					result.setNewHeight(new_height);
					result.setData(input);
				}
				
			} catch (OutOfMemoryError ome) {
				ome.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (bos != null) {
						bos.close();
					}
				} catch (IOException e) {
				}
			}
		}

		return result;
	}
	
	/**
	 * Fetches a fresh upload token on every call. Returns true only when the ResponseInfo given to
	 * the handler is OK. If pantoOperations is null, the exception is caught and the call returns
	 * false.
	 */
	public boolean QiNiuUploadByte(String imagepath, byte[] data) {
		boolean result = false;
		// A one-element array lets the anonymous handler write the outcome. It is read right after
		// putSync returns.
		final boolean[] uploaded = new boolean[1];
		try {
			QiNiuResponse response = pantoOperations.getQiNiuToken();
			if (this.mUploadManager == null) {
				this.mUploadManager = new UploadManager();
			}
			mUploadManager.putSync(data, imagepath, response.qiniuPublicToken,
					new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							uploaded[0] = info != null && info.isOK();
						}
					}, null);
			result = uploaded[0];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same as QiNiuUploadByte, but it sends the file at filepath under the key imagepath.
	 */
	public boolean QiNiuUploadFile(String imagepath, String filepath) {
		boolean result = false;
		final boolean[] uploaded = new boolean[1];
		try {
			QiNiuResponse response = pantoOperations.getQiNiuToken();
			if (this.mUploadManager == null) {
				this.mUploadManager = new UploadManager();
			}
			mUploadManager.putSync(filepath, imagepath,
					response.qiniuPublicToken,
					new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							uploaded[0] = info != null && info.isOK();
						}
					}, null);
			result = uploaded[0];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Writes to the "jalnotix" bucket with content type image/jpeg and the array length as
	 * content length.
	 */
	public boolean S3UploadImage(AwsToken aws_token, String imagepath, byte[] data) {
		boolean ret = true;
		try {
			InputStream in = new ByteArrayInputStream(data);
			ObjectMetadata meta = new ObjectMetadata();
			meta.setContentType("image/jpeg");
			Long contentLength = (long) data.length;
			meta.setContentLength(contentLength);

			AmazonSharedPreferencesWrapper.s3Client.putObject("jalnotix", imagepath, in, meta);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Like S3UploadImage, but it streams the file and sets only its length, with no content type.
	 * It returns false on any exception.
	 */
	public boolean S3UploadFile(AwsToken aws_token, String imagepath, String filepath) {
		boolean ret = true;
		try {
			File file = new File(filepath);
			InputStream fileInputStream = new FileInputStream(file);
			ObjectMetadata meta = new ObjectMetadata();
			meta.setContentLength(file.length());
			
			AmazonSharedPreferencesWrapper.s3Client.putObject("jalnotix", imagepath, fileInputStream, meta);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Copies an object within the jalnotix bucket using a client built from aws_token. Any
	 * exception gives false.
	 */
	public boolean S3CopyImage(AwsToken aws_token, String imagepath, String targetpath) {
		boolean ret = true;
		try {
			S3Utils.getS3Client(aws_token).copyObject("jalnotix", imagepath, "jalnotix", targetpath);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Restores saved items. Entries whose file path points to a missing file are dropped; entries
	 * with a null path, such as web items not yet downloaded, are kept. The current user's items
	 * get their try count reset and join the queue passed in, which onCreate gives as the field.
	 * The rest go to otherUsersItems, and only those are written back. Parse errors are printed
	 * and add nothing.
	 */
	private synchronized void constructUploadQueue(long userId, final String savedUploadImageJSONString, LinkedList<ImageUploadItem> imageUploadQueue) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			List<ImageUploadItem> uploadItems = (List<ImageUploadItem>) mapper.readValue(savedUploadImageJSONString, new TypeReference<List<ImageUploadItem>>() {});
			for(ImageUploadItem imageUploadItem : uploadItems) {
				if(imageUploadItem.getFilePath() != null) {
					File file = new File(imageUploadItem.getFilePath());
					if(file != null && !file.exists()){
						continue;
					}
				}
				if(userId == imageUploadItem.getUserId()) {
					imageUploadItem.resetTryCount();
					imageUploadQueue.offer(imageUploadItem);
				} else {
					this.otherUsersItems.offer(imageUploadItem);
				}
			}
			saveUploadImageToSharedPreference(this.otherUsersItems);
		} catch(JsonParseException e) { 
			e.printStackTrace();
		} catch(JsonMappingException e) { 
			e.printStackTrace();
		} catch(IOException e) { 
			e.printStackTrace();
		}

	}
	
	/**
	 * Writes the failed items plus other users' items as one list. This replaces the stored JSON
	 * rather than adding to it.
	 */
	private void appendUploadImageToSharedPreference(LinkedList<ImageUploadItem> uploadItems) {
		List<ImageUploadItem> allItems = new LinkedList<ImageUploadItem>();
		allItems.addAll(uploadItems);
		allItems.addAll(this.otherUsersItems);
		saveUploadImageToSharedPreference((LinkedList<ImageUploadItem>)allItems);
	}
	
	/**
	 * Before serialising, it removes every non-WEB item with a null or empty path from the passed
	 * list itself. When called from constructUploadQueue, that list is otherUsersItems. WEB items
	 * are kept even without a path, because after a reload a null path makes upload download them
	 * again.
	 */
	private synchronized void saveUploadImageToSharedPreference(LinkedList<ImageUploadItem> uploadItems) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			Iterator<ImageUploadItem> iterator = uploadItems.iterator();
			while(iterator.hasNext()) {
				ImageUploadItem item = iterator.next();
				if((item.getFilePath() == null || item.getFilePath().isEmpty()) && item.getImageUploadType() != ImageUploadType.WEB) {
					iterator.remove();
				}
			}
			String jsonString = mapper.writeValueAsString(uploadItems);
			editor.putString("SavedUploadImage", jsonString);
			editor.commit();
		} catch(JsonGenerationException e) { 
			e.printStackTrace();
		} catch(JsonMappingException e) { 
			e.printStackTrace();
		} catch(IOException e) { 
			e.printStackTrace();
		}

	}
	
}
