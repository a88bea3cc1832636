/*
 * Turns local picture files into uploaded JPEG renditions and into the TextImage records that
 * describe them. uploadImage reads the file, converting PNG bytes first, and resizes it through
 * createJpegThumbnailImage and resizeImage into a thumbnail box, plus a larger retina box for
 * TextImage items. QiNiuUploadByte then pushes each rendition under a random UUID key. The
 * getTextImage overloads assemble the TextImage from the uploaded MediaData, the file's timestamp
 * and EXIF location, and the item's text styling from getTextInfo. The shared instance holds the
 * PantoOperations that supplies upload tokens, so getInstance(ops) must set it before any upload;
 * failures are printed and returned as null or false rather than thrown.
 */
package com.jalnotix.android.prepare.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.support.annotation.NonNull;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.jalnotix.android.prepare.adapter.PictureTextEditAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.dto.ImageData;
import com.jalnotix.shared.dto.FontInfo;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.ImageSimpleInfo;
import com.jalnotix.shared.dto.Location;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ResolutionType;
import com.jalnotix.shared.dto.TextImage;
import com.jalnotix.shared.dto.TextInfo;
import com.jalnotix.shared.response.QiNiuResponse;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.json.JSONObject;

public class QiniuUtils {
	/**
	 * Single shared instance; every getInstance call overwrites its pantoOperations, so
	 * getInstance() leaves it null.
	 */
	private static QiniuUtils mInstance;

	/**
	 * Thumbnail bounding box; resizeImage fits the picture inside it while keeping the aspect
	 * ratio.
	 */
	public final static int THUMBNAIL_WIDTH = 480;
	public final static int THUMBNAIL_HEIGHT = 640;
	/**
	 * Retina bounding box, twice the thumbnail box on each side.
	 */
	public final static int RETINA_WIDTH = 960;
	public final static int RETINA_HEIGHT = 1280;
	private PantoOperations pantoOperations;
	private UploadManager mUploadManager = new UploadManager();

	private QiniuUtils() {
	}

	public static QiniuUtils getInstance() {
		return getInstance(null);
	}

	/**
	 * Creates the instance lazily and always replaces its operations with the argument, so the
	 * most recent caller's value is the one uploads use.
	 */
	public static QiniuUtils getInstance(PantoOperations pantoOperation) {
		if (mInstance == null)
			mInstance = new QiniuUtils();

		mInstance.pantoOperations = pantoOperation;
		return mInstance;
	}

	/**
	 * Uploads only a thumbnail JPEG of a local file under a bare UUID key and returns the key
	 * appended to the jalnotix.backend base; returns null when reading, resizing or uploading
	 * fails.
	 */
	public String uploadImage(String path) {
		try {
			if (path.startsWith("file://"))
				path = path.substring(7);

			// PNG files are re-encoded through ScopeImageUtils before resizing; the
			// equalsIgnoreCase test matches only a path that is exactly png.
			byte[] image_o = path.toLowerCase().endsWith(".png") || path.equalsIgnoreCase("png") ?
					convertPNGImage(readImage(path)) : readImage(path);
			String key_t = UUID.randomUUID().toString() + ".jpeg";
			// A null ImageData from a failed resize throws at getData and ends in the catch,
			// giving null.
			ImageData image_t = createJpegThumbnailImage(
					image_o, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, path, false);
			boolean success = QiNiuUploadByte(key_t, image_t.getData());
			if (!success) return null;

			return System.getProperty("jalnotix.backend", "http://pub.media.example") + "/" + key_t;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/*获取textImage
	 * 1:上传图片到七牛
	 * 2:获取tmb，rtn
	 * */
	public TextImage uploadImage(long userId, int sequence, PictureTextEditAdapter.ItemModel model) {
		// Produces a thumbnail and a retina JPEG, uploads both under userId-prefixed UUID keys,
		// and returns null if either upload fails or any step throws.
		TextImage textImage = null;
		try {
			// Rewrites model.path in place, so the caller's item keeps the stripped path that
			// getTextImage later opens.
			if (model.path.startsWith("file://"))
				model.path = model.path.substring(7);

			byte[] image_o = model.path.toLowerCase().endsWith(".png") || model.path.equalsIgnoreCase("png") ?
					convertPNGImage(readImage(model.path)) : readImage(model.path);
			ImageData image_t = createJpegThumbnailImage(
					image_o, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, model.path, false);
			ImageData image_r = createJpegThumbnailImage(
					image_o, RETINA_WIDTH, RETINA_HEIGHT, model.path, false);
			String key_t = userId + "/" + UUID.randomUUID().toString() + ".jpeg";
			String key_r = userId + "/" + UUID.randomUUID().toString() + ".jpeg";
			boolean uploadTmb = QiNiuUploadByte(key_t, image_t.getData());
			boolean uploadRnt = QiNiuUploadByte(key_r, image_r.getData());
			// Both uploads run even if the first fails, and a partial success still yields null.
			if (!(uploadTmb && uploadRnt)) return null;

			// Dimensions are narrowed to short, and the stored path adds a public/ prefix to the
			// upload key.
			MediaData tmb = new MediaData("public/" + key_t, ResolutionType.TMB,
					(short) image_t.getNewWidth(), (short) image_t.getNewHeight());
			MediaData rtn = new MediaData("public/" + key_r, ResolutionType.RTN,
					(short) image_r.getNewWidth(), (short) image_r.getNewHeight());
			//获取textImage
			textImage = getTextImage(model, sequence, tmb, rtn);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return textImage;
	}

	//实例化textImage
	//取出tmb，rtn路径，拼装ImageSimpleInfo
	@NonNull
	private TextImage getTextImage(PictureTextEditAdapter.ItemModel model, int sequence,
	                               MediaData tmb, MediaData rtn) throws IOException {
		// Passes imageId 0, which the five-argument form treats as having no id.
		return getTextImage(model, sequence, tmb, rtn, 0L);
	}

	/**
	 * Builds the TextImage around given renditions; shot time is the local file's modification
	 * time, which is the epoch when the file is absent, and location comes from its EXIF GPS tags
	 * only when the file exists.
	 */
	@NonNull
	private TextImage getTextImage(PictureTextEditAdapter.ItemModel model, int sequence,
	                               MediaData tmb, MediaData rtn,
	                               long imageId) throws IOException {
		TextImage textImage = new TextImage();
		ImageSimpleInfo image = new ImageSimpleInfo();
		image.mediaType = MediaType.IMAGE;

		//创建图片
		File file = new File(model.path);
		image.shotTime = new Date(file.lastModified());
		image.mediaData.add(tmb);
		image.mediaData.add(rtn);

		// An edited item's picture is on the server (its path a URL): no file, no EXIF to read here
		ExifInterface exifInterface = file.exists() ? new ExifInterface(model.path) : null;
		float localtion[] = new float[2];
		// getLatLong fills the array with latitude then longitude and returns false when the tags
		// are missing, leaving location unset.
		boolean hasLatLong = exifInterface != null && exifInterface.getLatLong(localtion);
		if (hasLatLong) {
			Location location = new Location();
			location.setLatitude(localtion[0]);
			location.setLongitude(localtion[1]);
			image.location = location;
		}

		//设置id，只有编辑模式存在imageId
		if (imageId != 0L) textImage.setId(imageId);

		//设置textImage
		textImage.image = image;

		//设置文本信息
		textImage.text = getTextInfo(model);

		//设置位置
		textImage.sequence = sequence;

		return textImage;
	}

	//设置文本信息
	@NonNull
	private TextInfo getTextInfo(PictureTextEditAdapter.ItemModel model) {
		//设置文本信息
		TextInfo mTextInfo = new TextInfo();
		mTextInfo.text = model.text;
		//设置文本位置
		switch (model.flag) {
			// Flag values 0, 1 and 2 map to LEFT, CENTER and RIGHT; any other value leaves
			// textAlignment unset.
			case 0:
				mTextInfo.textAlignment = "LEFT";
				break;
			case 1:
				mTextInfo.textAlignment = "CENTER";
				break;
			case 2:
				mTextInfo.textAlignment = "RIGHT";
				break;
		}

		//设置大小、颜色、字体
		FontInfo mFontInfo = new FontInfo();
		// Size is the string 2 for big text and 1 otherwise; weight stays null unless bold.
		mFontInfo.size = model.isBig ? "2" : "1";
		mFontInfo.color = model.textColor;
		mFontInfo.weight = model.isBold ? "bold" : null;

		mTextInfo.font = mFontInfo;
		mTextInfo.url = model.url;
		mTextInfo.urlDescription = model.description;
		return mTextInfo;
	}

	//客户端编辑模式
	//获取编辑过的textImage
	//修改sequence,修改text
	//如果可以修改img，也修改imageId
	public TextImage getTextImage(PictureTextEditAdapter.ItemModel model, int sequence, ImageInfo imageInfo) {
		// Returns null for a null model. Without imageInfo the result carries only sequence and
		// text, with no image. Otherwise it reuses the server's thumbnail, retina and id, and then
		// replaces the shot time and location read from model.path with the server's values. An
		// IOException also yields null.
		TextImage textImage = null;

		if (model == null) return null;

		if (imageInfo == null) {
			//新增的imageInfo
			textImage = new TextImage();
			textImage.sequence = sequence;
			textImage.text = getTextInfo(model);
		} else {
			//修改的imageInfo
			try {
				textImage = getTextImage(model, sequence,
						imageInfo.getThumbnail(), imageInfo.getRetina(), imageInfo.getId().longValue());
				textImage.image.shotTime = imageInfo.getShotTime();
				textImage.image.location = imageInfo.getLocation();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return textImage;
	}

	/**
	 * Fetches a fresh token for every upload and blocks until putSync returns. False when an
	 * exception is thrown or the response reported to the completion handler is not OK.
	 */
	public boolean QiNiuUploadByte(String key, byte[] data) {
		boolean result = true;
		// One-element array so the anonymous handler can store the outcome; it stays false if the
		// handler never reports success.
		final boolean[] uploaded = new boolean[1];
		try {
			// A null pantoOperations throws here, and the catch turns that into false.
			QiNiuResponse res = pantoOperations.getQiNiuToken();
			if (mUploadManager == null) {
				mUploadManager = new UploadManager();
			}
			mUploadManager.putSync(data, key, res.qiniuPublicToken,
					new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject res) {
							uploaded[0] = info != null && info.isOK();
						}
					}, null);
			result = uploaded[0];
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Returns null for null input or when conversion throws, which makes createJpegThumbnailImage
	 * return null too.
	 */
	public byte[] convertPNGImage(byte[] bytes) {
		byte[] result = null;
		if (bytes != null) {
			try {
				result = ScopeImageUtils.convertImage(bytes);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Fixes the output format to JPEG and turns any exception from resizeImage into null.
	 */
	public ImageData createJpegThumbnailImage(byte[] bytes, int maxWidth, int maxHeight, String file, boolean isAvatar) {
		ImageData result = null;
		if (bytes != null) {
			try {
				result = resizeImage(bytes, maxWidth, maxHeight, file, Bitmap.CompressFormat.JPEG, isAvatar);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}


	/**
	 * Decodes the bytes, scales them to fit the box, re-encodes them, copies the EXIF block of the
	 * file at imageFilePath into the output and records original and new sizes adjusted for
	 * orientation. Returns null for null bytes, a missing file or any failure.
	 */
	public static ImageData resizeImage(byte[] bytes, int maxWidth, int maxHeight, String imageFilePath, Bitmap.CompressFormat compressFormat, boolean isAvatar) {
		ImageData result = null;
		if (bytes != null) {
			File file = null;
			InputStream inputStream = null;
			ByteArrayOutputStream baos = null;
			ByteArrayOutputStream baos1 = null;
			if (imageFilePath != null && !imageFilePath.isEmpty()) {
				file = new File(imageFilePath);
			}
			// The file must exist even though the pixels come from bytes, because its EXIF is what
			// gets copied into the output.
			if (file != null && file.exists()) {
				result = new ImageData();
				try {

					BitmapFactory.Options myOptions = new BitmapFactory.Options();
					myOptions.inDither = true;
					myOptions.inScaled = false;
					myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					myOptions.inPurgeable = true;

					// decodeByteArray returns null for undecodable bytes; getWidth then throws and
					// the result becomes null.
					Bitmap originalImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, myOptions);
					Bitmap resizedImage;
					int orginialWidth = originalImage.getWidth();
					int originalHeight = originalImage.getHeight();
					int resizedWidth = orginialWidth;
					int resizedHeight = originalHeight;

					// Divides by the larger ratio so both sides fit: 4000x3000 into 480x640 gives
					// ratios 8.33 and 4.69, so 480x360. Smaller pictures are enlarged: 240x320
					// gives ratio 0.5, so 480x640.
					if (orginialWidth != maxWidth || originalHeight != maxHeight) {
						float widthRatio = (float) orginialWidth / (float) maxWidth;
						float heightRatio = (float) originalHeight / (float) maxHeight;
						float ratio = widthRatio > heightRatio ? widthRatio : heightRatio;
						resizedWidth = (int) ((float) orginialWidth / ratio);
						resizedHeight = (int) ((float) originalHeight / ratio);

						// Avatars are center-cropped to a square and scaled to maxWidth on both
						// sides, ignoring maxHeight.
						if (isAvatar) {
							resizedImage = Bitmap.createScaledBitmap(ScopeImageUtils.centerSquareCrop(originalImage), maxWidth, maxWidth, true);
							resizedWidth = maxWidth;
							resizedHeight = maxWidth;
						} else {
							resizedImage = Bitmap.createScaledBitmap(originalImage, resizedWidth, resizedHeight, true);

						}
						// Frees the source bitmap only when a distinct scaled copy was made.
						if (originalImage != resizedImage && !originalImage.isRecycled()) {
							originalImage.recycle();
						}
					} else {
						resizedImage = originalImage;
					}
					baos1 = new ByteArrayOutputStream();
					resizedImage.compress(compressFormat, 100 /* ignored for PNG */, baos1);

					// Failing to read the metadata keeps the image without its EXIF data
					TiffOutputSet outputSet = null;
					int orientation = 0;
					try {
						// Reads metadata from the original file because the freshly compressed
						// bytes carry none of it.
						IImageMetadata metadata = Sanselan.getMetadata(file);

						// Metadata from a non-JPEG file fails this cast; the catch leaves
						// outputSet null, so the image is sent without EXIF.
						JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
						if (jpegMetadata != null) {
							TiffImageMetadata exif = jpegMetadata.getExif();
							if (exif != null) {
								outputSet = exif.getOutputSet();

								if (exif.contents != null && exif.contents.findField(TiffField.EXIF_TAG_ORIENTATION) != null) {
									// EXIF orientation runs from 1 to 8; it stays 0 when the tag
									// is absent.
									orientation = (Integer) exif.contents.findField(TiffField.EXIF_TAG_ORIENTATION).getValue();
								}
							}
						}
					} catch (OutOfMemoryError ex) {
						ex.printStackTrace();
					} catch (ImageReadException ex) {
						ex.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (outputSet != null) {
						baos = new ByteArrayOutputStream();
						ExifRewriter ER = new ExifRewriter();
						// Inserts the source EXIF, including its orientation tag, into the new
						// JPEG without re-encoding its pixels.
						ER.updateExifMetadataLossless(baos1.toByteArray(), baos, outputSet);
					} else {
						baos = baos1;
					}
					// Orientations 5 to 8 are rotated by 90 degrees, so width and height swap
					if (orientation < 5) {
						result.setOriginalWidth(orginialWidth);
						result.setOriginalHeight(originalHeight);
						result.setNewWidth(resizedWidth);
						result.setNewHeight(isAvatar ? resizedWidth : resizedHeight);
					} else {
						// Example: a 4000x3000 bitmap tagged 6 is reported as original 3000x4000
						// and new 360x480.
						result.setOriginalWidth(originalHeight);
						result.setOriginalHeight(orginialWidth);
						result.setNewWidth(isAvatar ? resizedWidth : resizedHeight);
						result.setNewHeight(resizedWidth);
					}
					result.setData(baos.toByteArray());
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
					result = null;
				} catch (Exception ex) {
					ex.printStackTrace();
					result = null;
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (baos != null) {
							baos.close();
						}
						if (baos1 != null) {
							baos1.close();
						}
					} catch (IOException ex) {

					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads the file into an array sized from File.length; returns null if the file cannot be
	 * opened or memory runs out.
	 */
	private byte[] readImage(String path) {
		byte[] result;
		FileInputStream fis = null;
		try {
			File file = new File(path);
			fis = new FileInputStream(path);
			result = new byte[(int) file.length()];
			fis.read(result);
			fis.close();
		} catch (OutOfMemoryError | Exception e) {
			result = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
