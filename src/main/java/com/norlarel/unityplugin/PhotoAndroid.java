/*
 * Bridges Unity to Android photo capture and gallery picking: it writes the chosen image as JPEG
 * files in the app's private files directory and reports each outcome back with UnitySendMessage.
 * The static entry points forward to one shared instance created by InitPhotoAndroid, and they do
 * nothing if it has not been created. takePhoto and selectPhoto run on the UI thread. If the
 * storage permission is missing, they request it and record the pending action in NEXT_STEP so
 * that onRequestPermissionsResult can retry it. The static onActivityResult then hands the image
 * to reduceImageSize, which rotates and downsamples it into the temp file. A later CropPhoto cuts
 * that file into the big and small outputs, using the sizes last accepted by setPhotoSize.
 */
package com.norlarel.unityplugin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoAndroid  implements
PermissionManager.PermissionEventListener {

	static final String TAG = "PhotoAndroid";
	/**
	 * Request codes for the two activities. onActivityResult and the permission callback switch on
	 * them, and NEXT_STEP holds one of them or 0.
	 */
	public final static int TAKE_PHOTO = 6254;
	public final static int PICK_IMAGE = 1356;

	public static final int RESULT_OK = Activity.RESULT_OK;
	/**
	 * onRequestPermissionsResult acts only on a result carrying this request code and ignores all
	 * others.
	 */
	public static final int WRITE_PERMISSION = 10001;

	/**
	 * The single instance that every static entry point forwards to. Once set it is never
	 * replaced, so a later InitPhotoAndroid call with another game object has no effect.
	 */
	private static PhotoAndroid sPhotoAndroid = null;
	/**
	 * The image being processed: the camera output file for TAKE_PHOTO, or the content URI
	 * returned for PICK_IMAGE. reduceImageSize decodes from this field.
	 */
	private Uri imageUri;

	/**
	 * File name shared by the camera output in DCIM and the private temp file; the small and big
	 * outputs prefix it.
	 */
	static final String PHOTO_NAME = "_temp_photo.jpg";

	/**
	 * Inclusive pixel bounds that setPhotoSize enforces on all four width and height values, e.g.
	 * 64 passes and 63 fails. They are public and non-final, so they can be changed at runtime.
	 */
	public static int PHOTO_MIN_SIZE = 64;
	public static int PHOTO_MAX_SIZE = 1024;


	/**
	 * Must be an Activity, because the permission, runOnUiThread and startActivityForResult calls
	 * all cast it.
	 */
	protected Context mContext = null;
	/**
	 * Name of the Unity GameObject that receives every callback message.
	 */
	private String mUnityGameObject = "";

	/**
	 * Target size for the small output. currSMaxSize is a JPEG byte budget; -1 or 0 means the file
	 * is saved at quality 100.
	 */
	private int currSPhotoWidth = 0;
	private int currSPhotoHeight = 0;
	private int currSMaxSize = -1;

	/**
	 * Target size for the big output, which also sets the downsampling factor in reduceImageSize.
	 * currBMaxSize follows the same byte-budget rule as the small set.
	 */
	private int currBPhotoWidth = 0;
	private int currBPhotoHeight = 0;
	private int currBMaxSize = -1;
	
	/**
	 * The action to resume once permission is granted: TAKE_PHOTO, PICK_IMAGE or 0. It is reset to
	 * 0 after every WRITE_PERMISSION result.
	 */
	public int NEXT_STEP = 0;

	public PhotoAndroid (Context context,String unityGameObject){
		mContext = context;
		mUnityGameObject = unityGameObject;
	}
	
	/**
	 * Creates the shared instance on the first call only. It must run before any other static
	 * entry point, since those return silently while the instance is null.
	 */
	public static void InitPhotoAndroid(Activity context,String unityGameObject){
		if (sPhotoAndroid==null)
			sPhotoAndroid = new PhotoAndroid(context,unityGameObject);
	}

	/**
	 * Validates both size sets before launching the camera. On rejection Unity gets OnPhotoFailed
	 * with "size format error", and the stored sizes stay unchanged.
	 */
	public static void TakePhoto(int currSPhotoWidth,int currSPhotoHeight,int currSMaxSize,int currBPhotoWidth,int currBPhotoHeight,int currBMaxSize){
		if (sPhotoAndroid!=null)
			if (sPhotoAndroid.setPhotoSize(currSPhotoWidth,currSPhotoHeight,currSMaxSize,currBPhotoWidth,currBPhotoHeight,currBMaxSize))
				sPhotoAndroid.takePhoto();
			else
				sPhotoAndroid.onPhotoFailed("size format error");
	}
	/**
	 * Reads the file that reduceImageSize last wrote, so it needs an earlier successful photo.
	 */
	public static void CropPhoto(int x,int y,int width,int height){
		if (sPhotoAndroid!=null)
			sPhotoAndroid.cropPhoto(x,y,width,height);
	}
	/**
	 * Unlike TakePhoto, an invalid size set here is dropped silently with no callback.
	 */
	public static void SetPhotoSize(int currSPhotoWidth,int currSPhotoHeight,int currSMaxSize,int currBPhotoWidth,int currBPhotoHeight,int currBMaxSize){
		if (sPhotoAndroid!=null)
			sPhotoAndroid.setPhotoSize(currSPhotoWidth,currSPhotoHeight,currSMaxSize,currBPhotoWidth,currBPhotoHeight,currBMaxSize);
	}
	
	public static void SelectPhoto(){
		if (sPhotoAndroid!=null) 
			sPhotoAndroid.selectPhoto();
	}
	

	/**
	 * Output of reduceImageSize and input of cropPhoto. It lives in app-private storage.
	 */
	public String getFilePath(){
		return mContext.getFilesDir().getAbsolutePath()+"/"+PHOTO_NAME;
	}
	
	public String getSmallFilePath(){
		return mContext.getFilesDir().getAbsolutePath()+"/"+"small"+PHOTO_NAME;
	}
	
	public String getBigFilePath(){
		return mContext.getFilesDir().getAbsolutePath()+"/"+"big"+PHOTO_NAME;
	}

	/**
	 * Runtime permissions exist only from API 23 (M); older versions grant them at install time,
	 * so the check passes there.
	 */
	public boolean hasPermission(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return PermissionManager.HasPermission((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return true;
	}

	/**
	 * Each width and height must lie in [PHOTO_MIN_SIZE, PHOTO_MAX_SIZE]. For example, small
	 * 128x128 with big 2048x1024 fails on the big width, and nothing is stored. The max-size byte
	 * budgets are not range-checked.
	 */
	public boolean setPhotoSize(int currSPhotoWidth,int currSPhotoHeight,int currSMaxSize,int currBPhotoWidth,int currBPhotoHeight,int currBMaxSize){
		if (currSPhotoWidth < PHOTO_MIN_SIZE || currSPhotoWidth > PHOTO_MAX_SIZE || currSPhotoHeight < PHOTO_MIN_SIZE || currSPhotoHeight > PHOTO_MAX_SIZE )
			return false;
		if (currBPhotoWidth < PHOTO_MIN_SIZE || currBPhotoWidth > PHOTO_MAX_SIZE || currBPhotoHeight < PHOTO_MIN_SIZE || currBPhotoHeight > PHOTO_MAX_SIZE )
			return false;
		this.currSMaxSize = currSMaxSize;
		this.currSPhotoWidth = currSPhotoWidth;
		this.currSPhotoHeight = currSPhotoHeight;

		this.currBMaxSize = currBMaxSize;
		this.currBPhotoWidth = currBPhotoWidth;
		this.currBPhotoHeight = currBPhotoHeight;
		return true;
	}
	
	public void getPermission(){
		// Registers this instance as the listener before asking, so the result reaches
		// onRequestPermissionsResult.
		PermissionManager.SetPermissionListener(this);
		PermissionManager.RequestUserPermissions((Activity)mContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
	
	public void takePhoto(){
		Log.d(TAG,"takePhoto");
		// Runs on the UI thread because it starts an activity or a permission request. Any
		// exception becomes OnPhotoFailed instead of propagating.
		Runnable runPlugin = new Runnable(){
			public void run(){
				try{
					if (!sPhotoAndroid.hasPermission()){
						sPhotoAndroid.getPermission();
						// Recorded so the permission callback can call takePhoto again after a
						// grant.
						NEXT_STEP = TAKE_PHOTO;
					}else{
						// readPictureDegree later reads EXIF data from this DCIM file through
						// uri.getPath().
						imageUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), PHOTO_NAME));
						Intent intent = new Intent();
						// The camera is handled by a plugin activity started by class name, for a
						// result with request code TAKE_PHOTO.
						intent.setClassName(mContext,"com.norlarel.unityplugin.TakePhotoActivity");
						AndroidUtile.startActivityForResult(mContext, intent, TAKE_PHOTO);
					}
				}
				catch (Throwable e) {
					sPhotoAndroid.onPhotoFailed(e.getMessage());
				}
			}
		};
		((Activity) mContext).runOnUiThread(runPlugin);
	}

	public void selectPhoto(){
		Log.d(TAG,"selectPhoto");
		Runnable runPlugin = new Runnable(){
			public void run(){
				try{
					if (!sPhotoAndroid.hasPermission()){
						sPhotoAndroid.getPermission();
						// Recorded so a granted permission replays selectPhoto.
						NEXT_STEP = PICK_IMAGE;
					}else{
						Intent intent = new Intent();
						intent.setClassName(mContext,"com.norlarel.unityplugin.SelectPhotoActivity");
						AndroidUtile.startActivityForResult(mContext, intent, PICK_IMAGE);
					}
				}
				catch (Throwable e) {
					sPhotoAndroid.onPhotoFailed(e.getMessage());
				}
			}
		};
		((Activity) mContext).runOnUiThread(runPlugin);  
		
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case WRITE_PERMISSION:{
			Utile.LogDebug("onRequestPermissionsResult");
			// The request asks for a single permission, so only the first result is checked. An
			// empty result, as from an interrupted request, counts as failure.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				// Replays the action that triggered the request. With NEXT_STEP at 0, meaning no
				// pending action, Unity gets "next step error".
				switch (sPhotoAndroid.NEXT_STEP){
				case TAKE_PHOTO:
					sPhotoAndroid.takePhoto();
					break;
				case PICK_IMAGE:
					sPhotoAndroid.selectPhoto();
					break;
				default:
					sPhotoAndroid.onPhotoFailed("next step error");
					break;
				}
			}
			else{
				// For an empty result array the message ends right after the colon.
				sPhotoAndroid.onPhotoFailed("permission failed:"+(grantResults.length > 0 ? grantResults[0] : ""));
			}
			// Cleared on grant and denial alike, so one grant resumes at most one action.
			sPhotoAndroid.NEXT_STEP = 0;
			break;
		}
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result is reported as a failure and nothing is decoded.
		if (resultCode != RESULT_OK) {
			switch (requestCode) {
			case PICK_IMAGE:  
				sPhotoAndroid.onPhotoFailed("cancel");
				break;
			case TAKE_PHOTO:
				sPhotoAndroid.onPhotoFailed("cancel");
				break;
			default:
				sPhotoAndroid.onPhotoFailed("unknown failed");
				break;
			}
			return;
		}

		switch (requestCode) {
		case PICK_IMAGE:{
			// Stored in the field because reduceImageSize decodes from imageUri rather than from
			// its argument.
			sPhotoAndroid.imageUri = data.getData();
			// On failure reduceImageSize has already sent OnPhotoFailed, so no second message is
			// sent here.
			if (sPhotoAndroid.reduceImageSize(sPhotoAndroid.imageUri ,PICK_IMAGE)) {
				sPhotoAndroid.onPhotoSuccess(sPhotoAndroid.getFilePath());
				Log.d(TAG,Environment.getExternalStorageDirectory().getPath()); 
			}
			break;
		}
		case TAKE_PHOTO:{
			// imageUri still holds the DCIM file set in takePhoto.
			if (sPhotoAndroid.reduceImageSize(sPhotoAndroid.imageUri,TAKE_PHOTO)) {
				sPhotoAndroid.onPhotoSuccess(sPhotoAndroid.getFilePath());
			}
			break;
		}
		}
	}
	/**
	 * Maps a file's EXIF orientation to clockwise degrees. Mirrored or missing tags and read
	 * errors all give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree  = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	/**
	 * Reads the rotation of a content URI from the media store's orientation column. The result is
	 * 0 when the cursor is null, the path column is null or the orientation is empty.
	 */
	public int readPictureDegree2(Uri uri){
		int degree  = 0;
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor != null){
			cursor.moveToFirst();
			String strFilePath = cursor.getString(cursor.getColumnIndex("_data"));
			String orientation = cursor.getString(cursor.getColumnIndex("orientation"));
			cursor.close();
			if (strFilePath != null && orientation != null && !"".equals(orientation)){
				degree = Integer.parseInt(orientation);
			}
		}
		return degree;
	}

	/**
	 * Picks the rotation source by flag, decodes the image with downsampling, rotates it and saves
	 * it at JPEG quality 100 to getFilePath(). Every failure sends OnPhotoFailed and returns
	 * false.
	 */
	public boolean reduceImageSize(Uri uri,int flag) {
		Log.d(TAG,"reduceImageSize");
		Bitmap bitmap = null;
		try {
			Log.d(TAG,uri.getPath());
			int degree  = 0;
			switch (flag){
			case TAKE_PHOTO:
				degree = readPictureDegree(uri.getPath());
				break;
			case PICK_IMAGE:
				degree = readPictureDegree2(uri);
				break;
			}

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(imageUri), null, opt);
			int picWidth = opt.outWidth;
			int picHeight = opt.outHeight;

			// The sample size is the integer ratio of the shorter side to the matching big target
			// side. Landscape 4000x3000 with a big height of 1000 gives 3000/1000 = 3; a side no
			// larger than its target gives 1. The check uses the unrotated dimensions.
			if (picWidth > picHeight){
				if (picHeight > currBPhotoHeight)
					opt.inSampleSize = picHeight / currBPhotoHeight;
				else
					opt.inSampleSize = 1;
			}else{
				if (picWidth > currBPhotoWidth)
					opt.inSampleSize = picWidth / currBPhotoWidth;
				else
					opt.inSampleSize = 1;
			}
			Log.d(TAG,""+opt.inSampleSize);

			// 这里一定要将其设置回false，因为之前我们将其设置成了true
			// 设置了options.justDecodeBounds为true后，decodeFile()不会decode图片，  
			// 它只会把图片的文件信息，dimension读取出来，解码后的bitmap是null的，  
			// 也就是bitmap的内存没有被申请,它只会把图片的文件信息读取出来。
			opt.inJustDecodeBounds = false;
			
			// The second pass opens a fresh stream because the bounds pass consumed the first one.
			bitmap = BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(imageUri), null, opt);
			if (null == bitmap){
				sPhotoAndroid.onPhotoFailed("Can not open bitmap:"+uri.getPath());
				return false;
			}
				
			Matrix m = new Matrix(); 
	        // Rotating by the EXIF or media-store degree makes the saved file upright; a degree of
	        // 0 gives the identity matrix.
	        m.setRotate(degree); 
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), m, true);  
			
			if (null == bitmap){
				sPhotoAndroid.onPhotoFailed("Can not create bitmap:"+degree);
				return false;
			}
			// Saved at full quality; byte budgets apply only in cropPhoto.
			if (!saveBitmap(bitmap,getFilePath(),100)){
				sPhotoAndroid.onPhotoFailed("saveBitmap failed");
				return false;
			}
		} catch (Exception e) {
			sPhotoAndroid.onPhotoFailed(e.getMessage());
			return false;
		} 
		return true;
	}
	
	
	/**
	 * Writes JPEG at the given quality (0 to 100) to filePath, replacing any existing file.
	 * Returns false on open or write errors.
	 */
	public boolean saveBitmap(Bitmap bitmap,String filePath,int quality){
		try {
	        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			File file= new File(filePath);
			OutputStream outStream = new FileOutputStream(file);
			bitmap.compress(format, quality, outStream);
			outStream.flush();
			outStream.close();
			return true;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/**
	 * Cuts the rectangle (x, y, width, height) out of the temp file and scales it to the big size.
	 * It then scales that result to the small size, saves both, and sends OnCropSuccess with
	 * "smallPath,bigPath".
	 */
	public boolean cropPhoto(int x,int y,int width,int height){
		try {
			Log.d(TAG,x+" "+y+" "+width+" "+height);
			Uri imageUri = Uri.fromFile(new File(getFilePath()));
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(imageUri), null, opt);

			Matrix m = new Matrix(); 
			// Maps the crop onto the big target size: a 500x500 crop with big 1000x800 gives
			// factors 2.0 and 1.6.
			m.postScale((float)currBPhotoWidth/width,(float)currBPhotoHeight/height);
			bitmap = Bitmap.createBitmap(bitmap, x,y,width,height,m,false);
			
			int quality = 100;
			// With a positive byte budget the quality comes from compressImage; otherwise it stays
			// 100.
			if (0 < currBMaxSize){
				quality = compressImage(bitmap,currBMaxSize);
			}

			if (!saveBitmap(bitmap,getBigFilePath(),quality)){
				sPhotoAndroid.onCropFailed("saveBitmap failed");
				return false;
			}

			Matrix m1 = new Matrix(); 
			// Scales from the big bitmap, not the original. For example, big 1000x800 down to
			// small 100x100 gives factors 0.1 and 0.125.
			float scaleWidth = ((float)currSPhotoWidth)/bitmap.getWidth(); 
			float scaleHeight = ((float)currSPhotoHeight)/bitmap.getHeight();
			Log.d(TAG,"scale:"+scaleWidth+" "+scaleHeight+" "+bitmap.getWidth()+" "+bitmap.getHeight());
			m1.postScale(scaleWidth,scaleHeight);
			
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), m1, false); 
				
			quality = 100;
			if (0 < currSMaxSize){
				quality = compressImage(bitmap,currSMaxSize);
			}

			if (!saveBitmap(bitmap,getSmallFilePath(),quality)){
				sPhotoAndroid.onCropFailed("saveBitmap failed");
				return false;
			}

			// The paths are joined small first, then big, with a comma.
			onCropSuccess(getSmallFilePath()+","+getBigFilePath());

		} catch (FileNotFoundException e) {
			sPhotoAndroid.onCropFailed(e.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * maxSize is a byte count for the JPEG encoding. Quality steps 100, 90, ..., 10 and the loop
	 * stops before reaching 0, so there are at most ten encodings. Returns the first quality that
	 * fits, or 10 when none does; the caller saves the image at it.
	 */
	private int compressImage(Bitmap image,int maxSize) {
		Log.d(TAG,"compressImage");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
		int options = 100;
		while ( baos.toByteArray().length > maxSize) {  //循环判断如果压缩后图片是否大于maxSize,大于继续压缩         
			baos.reset();//重置baos即清空baos  
			options -= 10;//每次都减少10   
			if (0 >= options)
				break;
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中  
		}  
		return Math.max(options, 10);
	}

	
	/*************************************************************************************/
	/*************************************************************************************/
	/*	                        log and msg back function                                */
	/*************************************************************************************/
	/*************************************************************************************/
	public  void onPhotoSuccess(String path){
		Log.d(TAG,path);
		// The path is one file here; onCropSuccess sends "small,big" joined by a comma. These
		// method names must match the receiving Unity script.
		UnityPlayer.UnitySendMessage(mUnityGameObject, "OnPhotoSuccess", path);
	}
	/**
	 * Every photo failure path reports through here, with the reason as the message argument.
	 */
	public  void onPhotoFailed(String errmsg){
		Log.d(TAG,errmsg);
		UnityPlayer.UnitySendMessage(mUnityGameObject, "OnPhotoFailed", errmsg);
	}

	public  void onCropSuccess(String path){
		Log.d(TAG,path);
		UnityPlayer.UnitySendMessage(mUnityGameObject, "OnCropSuccess", path);
	}
	/**
	 * Called only from cropPhoto, which keeps crop failures separate from photo failures in Unity.
	 */
	public  void onCropFailed(String errmsg){
		Log.d(TAG,errmsg);
		UnityPlayer.UnitySendMessage(mUnityGameObject, "OnCropFailed", errmsg);
	}
}
