/*
 * Collects Android helpers for a Unity plugin: debug-gated logging, passing an integer tag and a
 * deep link to another activity, reading that tag back, and storing a long timestamp in a private
 * app file. SetDebug sets one shared static flag, and the six Log* methods stay silent until it is
 * enabled. SendTag2ActivityWithIntent puts the tag under ACTIVITY_TAG and the old intent's data
 * URI under DEEP_LINK_TAG. GetBuddleTag reads the tag on the receiving side, and ResetBuddleTag
 * overwrites it with -1. setCloseTime and getCloseTime store and read the timestamp as eight
 * big-endian bytes through longToByteArray and byteArrayToLong.
 */
package com.norlarel.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Utile {
	
	/**
	 * Extra keys shared by the sender and the readers of the tag; changing one alone breaks the
	 * handoff between activities.
	 */
	public static final String DEEP_LINK_TAG = "__DEEP_LINK_TAG_";
	public static final String ACTIVITY_TAG = "__ACTIVITY_TAG_";
	
	public static final int PHOTONONE = 0;
	public static final int PHOTOHRAPH = 11;
	public static final int PHOTOZOOM = 12;
	public static final int PHOTORESOULT = 13;
	
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 30;
	public static final int REQUEST_GMS_ERROR_DIALOG = 31;
	public static final int REQUEST_ACCOUNT_PICKER = 32;
	public static final int REQUEST_AUTHORIZATION = 33;
	public static final int REQUEST_STREAMER = 34;
	public static final int REQUEST_SOCIAL_SHARE_TEXT = 35;
	public static final int REQUEST_SOCIAL_SHARE_IMAGE = 36;
	public static final int REQUEST_SOCIAL_SHARE_IMAGES = 37;
	public static final int REQUEST_GOOGLEPLAY_ACCOUNT_PICKER = 38;
	
	public static final int REQ_START_STANDALONE_PLAYER = 21; 
	public static final int REQ_RESOLVE_SERVICE_MISSING = 22; 
	
    private static final String tag = "UnityPlugin";
	/**
	 * Static, so one call to SetDebug turns logging on or off for every caller in the process.
	 */
	private static boolean debug = false;
	
	public static void SetDebug(boolean enable)
	{
		if (enable) {
			Log.d("UnityPlugin", "SetDebug: true");
		}
		debug = enable;
	}
	
	public static boolean isDebug()
	{
		return debug;
	}
	
    /**
     * Overloads with a custom tag log under it; the others use "UnityPlugin". LogDebug writes at
     * verbose level, not debug.
     */
    public static void LogDebug(String customTag, String text)
    {
    	if (debug) {
    		Log.v(customTag, text);
    	}
    }

    public static void LogWarn(String customTag, String text)
    {
    	if (debug) {
    		Log.w(customTag, text);
    	}
    }

    public static void LogError(String customTag, String text)
    {
    	if (debug) {
    		Log.e(customTag, text);
    	}
    }

    public static void LogDebug(String text)
    {
    	if (debug) {
    		Log.v(tag, text);
    	}
    }

    public static void LogWarn(String text)
    {
    	if (debug) {
    		Log.w(tag, text);
    	}
    }

    public static void LogError(String text)
    {
    	if (debug) {
    		Log.e(tag, text);
    	}
    }
    
    /**
     * Passes no old intent, so no deep link or notification name is forwarded.
     */
    public static void SendTag2Activity(Activity from, int tag , Class<?>to)
    {
        SendTag2ActivityWithIntent(from, tag, to, null);
    }
    
    @SuppressLint("NewApi")
    public static void SendTag2ActivityWithIntent(Activity from, int tag , Class<?>to, Intent oldIntent)
    {
        try
        {
        	Intent intent = new Intent(from, to);
        	// start in a new task, reusing the activity if it is already on top
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	
        	intent.putExtra(ACTIVITY_TAG, tag);

			// A null oldIntent skips all forwarding, and only the tag is sent.
			if (oldIntent != null) {
				Uri intentURI = oldIntent.getData();
				// Clearing the data means a later call with the same old intent forwards no link.
				oldIntent.setData(null);
				if (intentURI != null) {
					intent.putExtra(DEEP_LINK_TAG, intentURI.toString());
				}
				// A notification bundle hands its "name" entry, defaulting to "", to
				// PushNotifacationManager as the launch notification.
				Bundle bd = oldIntent.getBundleExtra(NotificationClickReceiver.BUNDLE);
				if (bd != null) {
					String name = bd.getString("name", "");
					if (Utile.isDebug()) {
						Utile.LogDebug(NotificationClickReceiver.TAG, "SendTag2ActivityWithIntent, hasExtra: "+name);
					}
					PushNotifacationManager.Instance().setLaunchNotification(name);
				}
			}
        	
        	from.startActivity(intent);
        } catch(Throwable e) {
            LogError(e.toString());
        }
    }
    
    /**
     * Returns 0 when there are no extras, no tag, or an exception such as a null intent. A tag
     * reset by ResetBuddleTag reads back as -1.
     */
    public static int GetBuddleTag( Intent intent)
    {
    	int tag = 0;
        try
        {
            Bundle bd = intent.getExtras();
            if (bd != null && bd.containsKey(ACTIVITY_TAG)) {
            	tag = bd.getInt(ACTIVITY_TAG);
            	bd.clear();
            }
        } catch(Throwable e) {
            LogError(e.toString());
        }
        return tag;
    }

    public static int GetBuddleTag(Activity from)
    {
    	int tag = 0;
        try
        {
        	Intent intent = from.getIntent();
        	tag = Utile.GetBuddleTag(intent);
        } catch(Throwable e) {
            LogError(e.toString());
        }
        return tag;
    }
    
    public static void ResetBuddleTag(Activity from)
    {
        try
        {
        	Intent intent = from.getIntent();
        	if (intent != null) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                	// -1 stays distinct from the 0 that GetBuddleTag returns for a missing tag.
                	// getExtras gives a copy, so the tag is put on the intent itself.
                	intent.putExtra(ACTIVITY_TAG, -1);
                }
        	}
        } catch(Throwable e) {
            LogError(e.toString());
        }
    }

    /**
     * Returns 0 when the file is missing or unreadable. Otherwise it decodes the first eight bytes
     * that setCloseTime wrote.
     */
    public static long getCloseTime(Context context, String file_name) {
		long time = 0;
		FileInputStream fin = null;
		try {
			fin = context.getApplicationContext().openFileInput(file_name);
			byte [] bytes = new byte[8];//long 型只占8个字节 
			fin.read(bytes, 0, bytes.length);
			time = byteArrayToLong(bytes);
			// Logged at error level even on success, and only when debug is on.
			Utile.LogError("Utile", "getCloseTime: "+time);
		} catch (Exception e) {
			Utile.LogError("Utile", "getCloseTime: "+time+", error: "+e.toString());
		} finally {
			if (fin != null) {
				try { fin.close(); } catch (Exception e) {}
			}
		}
    	return time;
    }
    
    public static void setCloseTime(Context context, long time, String file_name) {
        FileOutputStream fout = null;
    	try {
			byte[] bytes = longToByteArray(time);
			// MODE_PRIVATE replaces the file's earlier contents, so it always holds just the
			// latest time.
			fout = context.getApplicationContext().openFileOutput(file_name, Context.MODE_PRIVATE);
			fout.write(bytes, 0, bytes.length);
			fout.flush();
			Utile.LogError("Utile", "setCloseTime: "+time);
		} catch (Exception e) {
			Utile.LogError("Utile", "setCloseTime: "+time+", error: "+e.toString());
		} finally {
			if (fout != null) {
				try { fout.close(); } catch (Exception e) {}
			}
		}
    }
    
    /**
     * Big-endian: bytes[0] is the most significant byte. The array needs at least eight elements.
     * Example: {0,0,0,0,0,0,0x03,0xE8} gives 3<<8 + 232 = 1000.
     */
    public static long byteArrayToLong(byte[] bytes) {
		return  (((long)bytes[7]&0xff)<<0)+
				(((long)bytes[6]&0xff)<<8)+
				(((long)bytes[5]&0xff)<<16)+
		        (((long)bytes[4]&0xff)<<24)+
		        (((long)bytes[3]&0xff)<<32)+
		        (((long)bytes[2]&0xff)<<40)+
		        (((long)bytes[1]&0xff)<<48)+
		        (((long)bytes[0]&0xff)<<56);
	}
    
    /**
     * Inverse of byteArrayToLong. Example: 1000 is 0x3E8, so b[6]=0x03, b[7]=0xE8 and the rest are
     * 0. For -1 every byte is 0xFF, which decodes back to -1.
     */
    public static byte[] longToByteArray(long n) {
		byte[] b = new byte[8];
		b[0] = (byte) (0xff & (n>>56));
		b[1] = (byte) (0xff & (n>>48));
		b[2] = (byte) (0xff & (n>>40));
		b[3] = (byte) (0xff & (n >> 32));
		b[4] = (byte) (0xff & (n >> 24));
		b[5] = (byte) (0xff & (n >> 16));
		b[6] = (byte) (0xff & (n >> 8));
		b[7] = (byte) (0xff & n);
		return b;
	}
}
