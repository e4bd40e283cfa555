/*
 * Bridges Unity to the Qiniu Android upload SDK through one static instance. InitQiniu creates
 * that instance, SetHost builds the UploadManager for a zone, and UploadPhoto uploads a local file
 * whose path, token and key come from a map. The static entry points do nothing until InitQiniu
 * has run, and an upload requested before SetHost reports failure because uploadManager is still
 * null. The upload starts on the activity's UI thread, and its outcome goes back to the named
 * Unity object as OnUploadSuccess with an empty message or as OnUploadFailed with the error text.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.Zone;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class Qiniu
{
	protected Context mContext = null;
	private String mUnityGameObject = "";
	static final String TAG="Qiniu"; 
	
	public String uptoken = "";
	public String bucketName = "";
	public String key = "";
	public String dns="";
	public Zone zone;
	
	private UploadManager uploadManager = null;
	
	public Qiniu(Context activity,String unityGameObjectName)
	{
		mContext = activity;
		mUnityGameObject = unityGameObjectName;

	}
	
	/**
	 * Only the first call creates the instance; later calls with another activity or object name
	 * are ignored, so results keep going to the first object.
	 */
	public static void InitQiniu(Activity context,String unityGameObject)
	{
		if (sQiniu == null) {
			sQiniu = new Qiniu(context, unityGameObject);
		}
	}
	/**
	 * Shared instance that every static entry point delegates to; it stays null until InitQiniu
	 * runs.
	 */
	static private Qiniu sQiniu = null;
	public static void SetHost(String formatHost)
	{
        Log.d(TAG, "SetHost");
        if (sQiniu != null) {
        	sQiniu.setHost(formatHost);
        }
	}
	public static void UploadPhoto(HashMap<String,String> maps)
	{
        if (sQiniu != null) {
        	sQiniu.uploadPhoto(maps);
        }
	}
	public static void CopyFile(String sourceFilePath,String newFilePath)
	{
        if (sQiniu != null) {
        	sQiniu.copyFile(sourceFilePath, newFilePath);
        }
	}
	/**
	 Expects four hosts separated by '|'; any other count falls back to Zone.zone0.
	 **/
	public void setHost(String formatHoststring)
	{
		// split takes a regex, so the bar is escaped, and Java drops trailing empty strings:
		// "a|b|c|d" yields four parts, while "a|b|c|" yields three and selects the default zone.
		String[] splitArray = formatHoststring.split("\\|");
		Log.d(TAG, "setHost"+splitArray.length+" "+formatHoststring);
		if(splitArray.length==4)
		{
			Log.d(TAG, "use custom host");
			zone = new Zone(splitArray[0],splitArray[1],splitArray[2],splitArray[3]);
		}
		else
		{
			Log.d(TAG, "use default host");
			zone = Zone.zone0;
		}
        // 初始化 自定义 putThreshhold
        Configuration config = new Configuration.Builder()
        .chunkSize(256 * 1024)  //分块上传时，每块的大小
        .putThreshhold(512 * 1024)  // 启用分块上传阀值
        .connectTimeout(5) // 链接超时
        .responseTimeout(15) // 服务器响应超时
        .zone(zone) // 设置区域
        .build();
		// Each call replaces the manager, so later uploads use the newest zone. With these
		// settings a 1 MiB file (1,048,576 bytes) exceeds the 524,288-byte threshold and goes up
		// in four 262,144-byte chunks, while a 300 KB file goes up in one request.
		uploadManager = new UploadManager(config);	
	}
	
	public void copyFile(String sourceFilePath,String newFilePath)
	{
		Log.d(TAG, newFilePath+","+sourceFilePath);
		File sourceFile = new File(sourceFilePath);
		File newFile = new File(newFilePath);
		AndroidUtile.copyfile(sourceFile,newFile);
	}
	public void uploadPhoto(HashMap<String,String> maps)
	{
		Log.d(TAG, "uploadPhoto");
        if(uploadManager == null)
		{
			// Reported through the static instance, so the message reaches the object named in
			// InitQiniu.
			sQiniu.onUploadFailed("uploadManager is null");
		}
		else
		{
			// Path is read now on the calling thread, while Bucket, Token and Key are read later
			// inside the runnable, so the map must stay unchanged until the runnable has run.
			final String path=maps.get("Path");
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
	            	try{
	                    // These fields are overwritten on every upload, on the UI thread just before
	                    // doUpload reads key and uptoken from them.
	                    bucketName = maps.get("Bucket");
	                    uptoken = maps.get("Token");
	                    key = maps.get("Key");
	                    File file = new File(path);	
	                    sQiniu.doUpload(file);
	            	}
	            	catch(Throwable e)
	            	{
	            		// Any throwable from building the File or starting the upload becomes
	            		// OnUploadFailed with its message, which getMessage may return as null.
	            		sQiniu.onUploadFailed(e.getMessage());
	            	}
				}
			};
			((Activity) mContext).runOnUiThread(runnable);
		}
	}
	private void doUpload(File data) {
		Log.d(TAG, "doUpload");
		Log.d(TAG, key);
		uploadManager.put(data, key, uptoken,
            	new UpCompletionHandler() {
                    @Override
                    public void complete(String k, ResponseInfo rinfo, JSONObject response) {
                        Log.d("qiniutest", k+", "+ rinfo +", "+ response);
                        if (rinfo.isOK()) {
                        	sQiniu.onUploadSuccess("");
                        }
                        else {
                        	sQiniu.onUploadFailed(rinfo.error);
                        }
                    }
                }, new UploadOptions(null, "image/*", true, null, null));
    }

    /**
     * Returns k when present; otherwise it returns the response's "key" field, or "" if that field
     * is absent.
     */
    private String getKey(String k, JSONObject res) {
        if (k == null) {
            return res.optString("key", "");
        }
        return k;
    }

	public void onUploadSuccess(String msg)
    {
		UnityPlayer.UnitySendMessage(mUnityGameObject, "OnUploadSuccess",msg);
    }
    
    public void onUploadFailed(String msg)
    {
		UnityPlayer.UnitySendMessage(mUnityGameObject, "OnUploadFailed",msg);
    }
}
