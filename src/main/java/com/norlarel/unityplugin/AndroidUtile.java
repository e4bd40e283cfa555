/*
 * Static helpers that answer device queries and start Android actions, most of them wrapping each
 * call in a try block and falling back to a default value ("", 0, -1 or a fixed number). The
 * queries read system services, Build fields, Locale and sysfs or proc files, and memory and disk
 * figures come back in megabytes. ExitGame calls onExit, which stores the current time in
 * "tmpCloseTime.dat"; canRestart later reads that time back. Exit and restart requests go to the
 * launcher and game activities through Utile.SendTag2Activity. Volume setters and getters map five
 * type numbers onto AudioManager streams and rescale between 0 to 100 and each stream's own
 * maximum.
 */
package com.norlarel.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

@SuppressLint({ "InlinedApi", "NewApi" })
public class AndroidUtile {
	private static final String TAG = "AndroidUtile";
	// Passes the same flag to Utile and to both activity classes, so debug logging can be switched
	// for all of them with one call.
	public static void SetDebug(boolean tIsDebug)
	{
		Utile.SetDebug(tIsDebug);
		NorlarelLuncherActivity.SetDebug(tIsDebug);
		NorlarelGameMainActivity.SetDebug(tIsDebug);
	}
	// Returns "" when the service lookup or getDeviceId throws, for example when the permission is
	// not granted.
	public static String GetTelephonyDeviceID(Activity currentActivity)
	{
		String tS = "";
		try
		{
			TelephonyManager tm = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);   
			tS = tm.getDeviceId();
		}
		catch(Throwable e)
		{
			
		}
		return tS;
	}
	// Reads the whole sysfs address file for the interface in 1024-char chunks; any IOException,
	// including a missing interface directory, yields "".
	private static String loadAddress(String interfaceName) {
		String s = "";
	    try {
	        String filePath = "/sys/class/net/" +interfaceName+ "/address";
	         
	        //String structure
	        StringBuilder fileData = new StringBuilder(1000);
	             
	        //Open the file
	        BufferedReader reader = new BufferedReader(new FileReader(filePath),1024);
	             
	        char[] buf = new char[1024];
	        int numRead=0;
	        while((numRead=reader.read(buf)) != -1){
	            fileData.append(buf, 0, numRead);
	        }
	 
	        reader.close();
	 
	        //return the Mac Address
	        return fileData.toString();
	    } catch (IOException e) {
	    }
	    return s;
	}
	// Tries three sources in order: the wlan0 sysfs file, then eth0, then WifiInfo from the Wi-Fi
	// service. A later source is used only when the earlier ones gave an empty result, and ""
	// comes back when all three fail.
	public static String GetMacAddress(Activity currentActivity)
	{
	    String m = loadAddress("wlan0");
	    if(m == null || m.isEmpty())
	    {
	    	String mObj = loadAddress("eth0");
	    	if(mObj != null && !mObj.isEmpty())
	    	{
	    		m = mObj;
	    	}
		    else
		    {
			    m = "";
			    try
			    {
			    	WifiManager wifiMan = (WifiManager) currentActivity.getSystemService(
				            Context.WIFI_SERVICE);
				    WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				    mObj = wifiInfo.getMacAddress();
				    if(mObj != null)
				    {
			    	    m = mObj;
				    }
			    }
			    catch (Exception e)
			    {

			    }

		    }
	    }
	    return m;
	}
	// Returns available system memory in raw bytes, unlike GetFreeMemory's megabytes, and has no
	// try block, so service failures reach the caller.
	@SuppressLint("NewApi")
	public static long GetTelPhoneDevice(Activity currentActivity)
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
	    return mi.availMem;
	}
	public static int getMaxCpuFreq() {
	    String result = "";
	    String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	    // 1600000 is the result when the cpu0 max-frequency file cannot be opened or read.
	    int cpuFrequency = 1600000;
	    FileReader fr = null;
	    BufferedReader br = null;
	    try {
	        fr = new FileReader(kCpuInfoMaxFreqFilePath);
	        br = new BufferedReader(fr);
	        String text = br.readLine();
	        result = text.trim();
	        cpuFrequency = Integer.parseInt(result);
	    } catch (FileNotFoundException e) {
	        cpuFrequency = 1600000;
	    } catch (IOException e) {
	    } finally {
	    	if(fr != null)
	    	{
	    		try
	    		{
	    			fr.close();
	    		}catch (IOException ie) {
					return cpuFrequency;
				}
	    	}
	    	if(br != null)
	    	{
	    		try
	    		{
	    			br.close();
	    		}catch (IOException ie) {
					return cpuFrequency;
				}
	    	}
	    }
	    return cpuFrequency;
	}
	@SuppressLint("NewApi")
	public static long GetFreeMemory(Activity activity) {
		// 1024 is returned when the memory query throws.
		long tRes = 1024;
		try
		{
	        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
	        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	        am.getMemoryInfo(memoryInfo);
	        // Converts bytes to whole megabytes with integer division, e.g. 2147483648 bytes gives
	        // 2048.
	        tRes = memoryInfo.availMem/1024L/1024L;
		}
		catch (Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogDebug("GetFreeMemory failed");
		}
		return tRes;
	}
	public static String getCurrentLanguage() {
		String s = "";
		try
		{
			// Yields the default locale's language code such as "en", or "" if the call throws.
			s = Locale.getDefault().getLanguage();
		}
		catch(Throwable e)
		{
			
		}
		return s;
	}
	public static String getCountry() {
		String s = "";
		try
		{
			// Yields the default locale's country code such as "US", which can itself be "" when
			// the locale has no country.
			s = Locale.getDefault().getCountry();
		}
		catch(Throwable e)
		{
			
		}
		return s;
	}
	// The close time is written before the kill tags are sent, so canRestart sees this exit; the
	// game activity is told to close before the launcher.
	public static void ExitGame(Activity activity)
	{
		onExit(activity);
		try
		{		
			Utile.SendTag2Activity(activity, ActivityTags.UNITY_KILL, NorlarelGameMainActivity.class);
			Utile.SendTag2Activity(activity, ActivityTags.MAIN_KILL, NorlarelLuncherActivity.class);
		}
		catch (Exception e)
		{
			if(Utile.isDebug())
				Utile.LogError("AndroidUtile, ExitGame, error: " + e.toString()); 
		}
	}
	// Only the restart tag to the game activity is sent; tMinusTime is not read.
	public static void ReStart(Activity activity, int tMinusTime)
	{
		try
		{	
			Utile.SendTag2Activity(activity, ActivityTags.UNITY_RESTART, NorlarelGameMainActivity.class);			
		}
		catch (Exception e)
		{
			if(Utile.isDebug())
				Utile.LogError("AndroidUtile, ReStart, error: " + e.toString());
		}
	}
	public static void onExit(Activity activity)
	{
		try
		{
			// The timestamp file written here is the one canRestart reads.
			Utile.setCloseTime(activity, System.currentTimeMillis(), "tmpCloseTime.dat");
		}
		catch (Exception e)
		{
			if(Utile.isDebug())
				Utile.LogError("AndroidUtile, onExit, setCloseTime, error: " + e.toString());
		}
	}
	// Returns true only when more than 1000 ms have passed since the stored close time: closed at
	// 5000 and checked at 5800 gives false, checked at 6001 gives true.
	public static boolean canRestart(Activity activity)
	{
		boolean tRes = false;
		long a = Utile.getCloseTime(activity, "tmpCloseTime.dat");
		long b = System.currentTimeMillis();
		if(b > (a + 1000))
			tRes = true;
		return tRes;
	}
	@SuppressLint("NewApi") 
	public static long GetFreeDiskSpace()
	{
		// 1024 MB is reported when the StatFs query fails.
		long tRes = 1024;
		try
		{
			File file = Environment.getDataDirectory();
			StatFs sf = new StatFs(file.getPath());
			// Available bytes on the data partition become whole megabytes, e.g. 536870912 bytes
			// gives 512.
			tRes = sf.getAvailableBytes() / 1024 / 1024;
		}
		catch (Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError(e.getLocalizedMessage());      
		}
		return tRes;
	}
	public static int GetScreenWidth(Context context)
	{
		// 0 is returned for both dimensions when the window service or display lookup throws.
		int tW = 0;
		try
		{
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
			tW = wm.getDefaultDisplay().getWidth(); 
		}
		catch (Exception e)
		{
			
		}
		return tW;
	}
	public static int GetScreenHeight(Context context)
	{
		int tH = 0;
		try
		{
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
			tH = wm.getDefaultDisplay().getHeight(); 
		}
		catch (Exception e)
		{
			
		}
		return tH;
	}
	public static void sendEmail(String aDest, String aText, Activity activity)
	{
		try
		{
			// The mailto URI carries only the address; the text goes in EXTRA_TEXT, and a missing
			// mail handler is caught and logged.
			Uri uri = Uri.parse("mailto:" + aDest);
	        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);      
	        intent.putExtra(Intent.EXTRA_TEXT, aText);      
	        activity.startActivity(intent);             
		}
		catch (Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, "sendEmail, error: " + e.toString());
		}
	}    
	// Unlike the other helpers this is an instance method, so callers need an AndroidUtile object.
	public void openBrowser(Activity activity, String url)
	{
		try
		{
			// 指定浏览器打开网页的Uri对象
	        Uri uri = Uri.parse(url);
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        activity.startActivity(intent);
		}
		catch (Exception e)
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, "openBrowser, error: " + e.toString());
		}
	}
	public static void openFBHomePage(Activity activity, int pageid)
	{
		try
		{String facebookUrl = "https://www.facebook.com/examplepage";
		// The app URI is tried first; if starting it throws, for example because no app handles
		// it, control falls through to the web URL.
		Intent facebookAppIntent = null;
			try 
			{
				// A pageid of 0 selects a fixed page id instead of the argument.
				if(pageid != 0)
				{
					facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageid));
				}
				else
				{
					facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000"));
				}
				activity.startActivity(facebookAppIntent);
				// Returning here skips the web fallback once the app intent has started.
				return;
			} 
			catch (Throwable ignored) 
			{
			}
			facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
			activity.startActivity(facebookAppIntent);
		}
		catch (Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, "openFBHomePage, error_2: " + e.toString());
		}
	}
	
	public static void CopyTextToClipboard(final Activity activity, final String copyText)
	{           
		try
		{ 
			// The clipboard is set on the UI thread; an exception inside run happens later on that
			// thread and is not caught by the surrounding try.
			activity.runOnUiThread(new Runnable() 
			{	@Override
				public void run() 
				{
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			        ClipData textCd = ClipData.newPlainText("data", copyText);
			        clipboard.setPrimaryClip(textCd);
				}
			});
		}
		catch(Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError(e.toString());         
		}
	}
	public static int GetGooglePlayServicesVersionCode(Activity currentActivity)
	{
		int av = 0;
		try
		{
			// 0 is the result when the package is not installed, since NameNotFoundException is
			// caught here.
			av = currentActivity.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
		}
		catch(Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, ", GetGooglePlayServicesVersionCode, error: " + e.toString());
		}
		return av;
	}
	public static String getAndroidVersion() 
	{
		String s = "";
		try
		{
			s = android.os.Build.VERSION.RELEASE;
		}
		catch (Exception e) 
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, ", getAndroidVersion, error: " + e.toString());
		}
		return s;
	}
	public static int getAndroidVersionCode() 
	{
		int s = 0;
		try
		{
			// Gives the API level as an int, while getAndroidVersion gives the release name as a
			// string.
			s = android.os.Build.VERSION.SDK_INT;
		}
		catch (Exception e) 
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, ", getAndroidVersionCode, error: " + e.toString());
		}
		return s;
	}
	public static void ChangeSoundVolume(Activity aActivity, int tType, int tVolume)
	{
		// The requested volume is clamped to 0..100 before scaling.
		if(tVolume < 0)
		{
			tVolume = 0;
		}
		if(tVolume > 100)
		{
			tVolume = 100;
		}
		try
		{
			AudioManager audioManager = (AudioManager)aActivity.getSystemService(Context.AUDIO_SERVICE);
			// Types 1 to 5 select voice call, system, ring, music and alarm; any other value
			// changes nothing.
			switch(tType)
			{
			case 1:
			{
				int tMax1 = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
				// Scales and rounds to the nearest step, e.g. max 15 and volume 50 gives 750/100.0
				// + 0.5 = 8.0, so step 8.
				float tF1 = (tMax1 * tVolume) / 100.0f + 0.5f;
				int tEnd1 = (int)tF1;
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, tEnd1, AudioManager.FLAG_PLAY_SOUND);
				break;
			}
			case 2:
			{
				int tMax2 = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
				float tF2 = (tMax2 * tVolume) / 100.0f + 0.5f;
				int tEnd2 = (int)tF2;
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, tEnd2, AudioManager.FLAG_PLAY_SOUND);
				break;
			}
			case 3:
			{
				int tMax3 = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				float tF3 = (tMax3 * tVolume) / 100.0f + 0.5f;
				int tEnd3 = (int)tF3;
				audioManager.setStreamVolume(AudioManager.STREAM_RING, tEnd3, AudioManager.FLAG_PLAY_SOUND);
				break;
			}
			case 4:
			{
				int tMax4 = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				float tF4 = (tMax4 * tVolume) / 100.0f + 0.5f;
				int tEnd4 = (int)tF4;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tEnd4, AudioManager.FLAG_PLAY_SOUND);
				break;
			}
			case 5:
			{
				int tMax5 = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				float tF5 = (tMax5 * tVolume) / 100.0f + 0.5f;
				int tEnd5 = (int)tF5;
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, tEnd5, AudioManager.FLAG_PLAY_SOUND);
				break;
			}
			}
		}
		catch (Exception e) 
		{
			if(Utile.isDebug())
            	Utile.LogError(e.toString());
		}
	}
	public static float GetSoundVolume(Activity aActivity, int tType)
	{
		// These starting values decide the result for an unknown type: tV -1 over tMax 100 gives
		// -0.01.
		int tV = -1;
		float tR = 0;
		try
		{
			AudioManager audioManager = (AudioManager)aActivity.getSystemService(Context.AUDIO_SERVICE);
			int tMax = 100;
			switch(tType)
			{
			case 1:
			{
				tV = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
				break;
			}
			case 2:
			{
				tV = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
				tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
				break;
			}
			case 3:
			{
				tV = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				break;
			}
			case 4:
			{
				tV = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				break;
			}
			case 5:
			{
				tV = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
				tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				break;
			}
			}
			// The guard avoids dividing by a zero maximum; the result is the current step as a
			// fraction of max, e.g. 6 of 15 gives 0.4.
			if(tMax > 0)
			{
				tR = tV / (float)tMax;
			}
		}
		catch (Exception e) 
		{
			if(Utile.isDebug())
            	Utile.LogError(e.toString());
		}
		return tR;
	}
	public static String GetCPU(Activity currentActivity)
	{
		String tCPU = "";
		try
		{
			String[] tS = { "", "" };
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
			String line;
			// Keeps the first line whose lowercase form contains "hardware" and stops reading
			// there.
			while ((line = localBufferedReader.readLine()) != null)
			{
				String lowerLine = line.toLowerCase();
				int tIndex = lowerLine.indexOf("hardware");
				if(tIndex != -1)
				{
					tS[0] = line;
					break;
				}
			}
			tS[1] = Build.HARDWARE;
			localBufferedReader.close();
			// Joins the cpuinfo line and Build.HARDWARE with "&"; if no line matched, the result
			// starts with "&".
			tCPU = tS[0] + "&" + tS[1];
		}
		catch (Exception e) 
		{
			if(Utile.isDebug())
				Utile.LogError(e.toString());
		}
		return tCPU;
	}
	public static float GetMemory(Activity currentActivity)
	{
		float tTotal = -1;
		try
		{
			int pid = android.os.Process.myPid();
			ActivityManager mActivityManager = (ActivityManager)currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
			int[] myMempid = new int[] {pid};
			Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(myMempid);
			// Private dirty memory of this process is given in kB, so dividing by 1024 gives
			// megabytes; -1 means the query failed.
			tTotal = memoryInfo[0].getTotalPrivateDirty() / 1024f;
		}
		catch (Exception e) 
		{
			if(Utile.isDebug())
				Utile.LogError(e.toString());
		}
		return tTotal;
	}
	public static int getNumberOfCPUCores() {
	    // Devices at API level 10 or below skip the directory scan and report one core.
	    if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
	        // API level 10 and below is treated as single core.
	        return 1;
	    }
	    int cores;
	    try {
	        // Counts entries accepted by CPU_FILTER, e.g. cpu0 to cpu3 give 4; a null listing
	        // throws NullPointerException and is reported as 1.
	        cores = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
	    } catch(SecurityException e) {
	        cores = 1;
	    } catch(NullPointerException e) {
	        cores = 1;
	    }
	    return cores;
	}
	// Rejects names such as cpufreq or cpuidle; the bare name "cpu" also passes, because the digit
	// loop then has nothing to check.
	private static final FileFilter CPU_FILTER = new FileFilter() {
	    public boolean accept(File pathname) {
	        String path = pathname.getName();
	        // Accepts "cpu" followed only by digits.
	        if(path.startsWith("cpu")) {
	            for(int i = 3; i < path.length(); i++) {
	                if(path.charAt(i) < '0' || path.charAt(i) > '9') {
	                    return false;
	                }
	            }
	            return true;
	        }
	        return false;
	    }
	};
	public static int GetMaxCpusFreq() {
	    // 1000000 is the minimum result: a core value is used only if larger, so readings of
	    // 1400000 and 2000000 give 2000000.
	    int result = 1000000;
	    int myCpu = getNumberOfCPUCores();
	    for (int i = 0; i < myCpu; i++) {
	        String filename = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
	        File cpuInfoMaxFreqFile = new File(filename);
	        // The scan stops at the first core without a max-frequency file, so cores numbered
	        // after a gap are not read.
	        if (cpuInfoMaxFreqFile.exists()) {
	            FileReader fr = null;
	            BufferedReader br = null;
	            try {
	                fr = new FileReader(filename);
	                br = new BufferedReader(fr);
	                String text = br.readLine();
	                int resultval = Integer.parseInt(text.trim());
	                if (resultval > result)
	                    result = resultval;
	            } catch (FileNotFoundException e) {
	                if(Utile.isDebug())
	                	Utile.LogError(e.getLocalizedMessage());
	            } catch (IOException e) {
	            	if(Utile.isDebug())
	                	Utile.LogError(e.getLocalizedMessage());
	            } finally {
	                if(fr != null) {
	                    try {
	                        fr.close();
	                    } catch (IOException e) {
	                    	if(Utile.isDebug())
	                        	Utile.LogError(e.getLocalizedMessage());
	                        return result;
	                    }
	                }
	                if(br != null) {
	                    try {
	                        br.close();
	                    } catch (IOException e) {
	                        return result;
	                    }
	                }
	            }
	        } else {
	            break;
	        }
	    }
	    return result;
	}
	public static String GetSDPath()
	{ 
		String tS = "";
		File sdDir = null;
		try
		{
			// When storage is not mounted sdDir stays null, and the NullPointerException on the
			// next step is caught, giving "".
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
	        if(sdCardExist)   
	        {                               
	            sdDir = Environment.getExternalStorageDirectory();//获取根目录
	        }
	        tS = sdDir.toString();
		}
		catch(Exception e)
		{
			
		}
        return tS;
	}
	public static String getTelModel()
	{
		String tTemp = "";
		try
		{
			tTemp = android.os.Build.MODEL; 
		}
		catch (Throwable e) {
			if(Utile.isDebug())
				Utile.LogError(TAG, "localSocket:getTelModel,error" + e.toString());
		}
		return tTemp;
	}
	public static String getManufacturer()
	{
		String tTemp = "";
		try
		{
			tTemp = android.os.Build.MANUFACTURER;
		}
		catch (Throwable e) {
			if(Utile.isDebug())
				Utile.LogError(TAG, "localSocket:getManufacturer,error" + e.toString());
		}
		return tTemp;
	}
	public static String getDisplay()
	{
		String tTemp = "";
		try
		{
			tTemp = android.os.Build.DISPLAY;
		}
		catch (Throwable e) {
			if(Utile.isDebug())
				Utile.LogError(TAG, "localSocket:getDisplay,error" + e.toString());
		}
		return tTemp;
	}
	// Returns the id of whichever thread calls it, narrowed to int.
	public static int getMainThreadID()
	{
		int id = 0;
		try
		{
			id = (int)Thread.currentThread().getId();
		}
		catch (Throwable e) {
			if(Utile.isDebug())
				Utile.LogError(TAG, "localSocket:getMainThreadID,error" + e.toString());
		}
		return id;
	}
	public static void startActivityForResult(Context context, Intent intent,int id)
	{
		// Non-Activity contexts and null are ignored without any error.
		if(context != null && (context instanceof Activity))
		{
			((Activity) context).startActivityForResult(intent, id);
		}
		
	}
	public static void copyfile(File fromFile, File toFile) {
		// An unusable source makes the copy a silent no-op.
		if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
			return;
		}
		if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}
		// An existing destination is deleted first, so the copy always starts from an empty file.
		if (toFile.exists()) {
			toFile.delete();
		}
		// Both streams are closed also when the copy fails partway.
		try (FileInputStream fosfrom = new FileInputStream(fromFile);
			FileOutputStream fosto = new FileOutputStream(toFile)) {

			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c); // 将内容写到新文件当中
			}

		} catch (Exception ex) {
			// Copy failures are logged even when debug is off, unlike the other helpers.
			Utile.LogError(ex.getMessage());
		}
	}
}
