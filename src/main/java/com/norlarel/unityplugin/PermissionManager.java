/*
 * Runs Android runtime permission requests for Unity and reports each outcome with
 * UnitySendMessage to the "PermissionManagerPlugin" game object, calling RequestSuccess or
 * RequestFailed. RequestUserPermissions first checks the grant state and rationale. If a request
 * is needed, it adds a headless PermissionFragment that requests in onStart and removes itself
 * once the result arrives. Otherwise it answers at once. An optional static listener receives the
 * raw results before the Unity message is sent.
 */
package com.norlarel.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

@SuppressLint("NewApi")
public class PermissionManager {

	/**
	 * The fragment only sends a Unity message and removes itself when the result carries this
	 * code.
	 */
	public static int PERMISSION_REQUEST_CODE = 10001;

	public static String PERMISSION_GAMEOBJECT_NAME = "PermissionManagerPlugin";
	public static String PERMISSION_REQUEST_SUCCESS = "RequestSuccess";
	public static String PERMISSION_REQUEST_FAILED = "RequestFailed";
	
	public static String Version(){
		return "1.0";
	}
	
	/**
	 * True only when the permission is missing and no rationale is due; in the rationale case the
	 * caller reports failure without asking the user.
	 */
	private static boolean ShouldShowPermissionRequestDialog(Activity currentActivity, String permission){
		boolean showRequest = false;
		boolean hasPermission = HasPermission(currentActivity, permission);
		if(hasPermission){
			Utile.LogDebug("Try to addPermission but failed : already has permission :" + permission);
		}
		else if(ShouldShowRequestPermissionRationale(currentActivity, permission)){
			Utile.LogDebug("Try to addPermission but failed : don't have permission :" + permission + " need show rationale dialog");
		}
		else{
			showRequest = true;
		}
		return showRequest;
	}
	
	private static boolean ShouldShowRequestPermissionRationale(Activity currentActivity, String permission){
		return currentActivity.shouldShowRequestPermissionRationale(permission);
	}
	
	/**
	 * A single static slot: each call replaces the previous listener, and null turns forwarding
	 * off.
	 */
	private static PermissionEventListener staticPermissionEventListener = null;
	public static void SetPermissionListener(PermissionEventListener listener){
		staticPermissionEventListener = listener;
	}
	
	public interface PermissionEventListener{
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results);
	}
			
	
	public static class PermissionFragment extends Fragment{
		
		protected FragmentManager mFragmentManager = null;
		
		protected String mPermission;
		/**
		 * Android uses this one when it rebuilds the fragment with a recreated activity; the
		 * permission then comes from the arguments.
		 */
		public PermissionFragment(){
		}

		/**
		 * The permission is also stored in the arguments, so a fragment rebuilt through the
		 * no-argument constructor can recover it.
		 */
		public PermissionFragment(String permision, FragmentManager fm){
			mPermission = permision;
			mFragmentManager = fm;
			Bundle arguments = new Bundle();
			arguments.putString("permission", permision);
			setArguments(arguments);
		}

		@Override
	    public void onStart() {
	        super.onStart();
	        // mPermission is null only after the system rebuilt the fragment, so the manager is
	        // taken from the fragment itself.
	        if (mPermission == null) {
	            mPermission = getArguments().getString("permission");
	            mFragmentManager = getFragmentManager();
	        }
            Utile.LogDebug("Start FragmentManager to request permission :" + mPermission);
            // Runs on every onStart while the fragment stays attached, so the request can repeat
            // until a result removes it.
            requestPermissions(new String[]{mPermission}, PERMISSION_REQUEST_CODE);
	    }
		
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			try{
				if(staticPermissionEventListener != null){
					staticPermissionEventListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				
				Utile.LogDebug("onRequestPermissionsResult requestCode :" + requestCode);
				if(requestCode == PERMISSION_REQUEST_CODE){
					// Only the first entry is checked because exactly one permission is requested;
					// an empty result array, as after a cancelled dialog, counts as failure.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Utile.LogDebug("Permission request success :" + mPermission );
			        	UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, "");
		            } else {
		            	Utile.LogDebug("Permission request failed :" + mPermission );
		            	UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, "");
		            }
			        
			        // The fragment removes itself after a result with the expected code, so it
			        // does not request again on a later onStart.
			        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
					fragmentTransaction.remove(this);
					fragmentTransaction.commit();
				}
			}
			catch(Throwable e){
				Utile.LogDebug("Permission request failed :" + mPermission );
            	// Any throwable, including one from the listener, is reported to Unity as failure.
            	UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, "");
			}
		}
	};
	
	public static void RequestUserPermissions(Activity currentActivity, String permission) {
		try{
			Utile.LogDebug("Request user permission start :" + permission);
			if(ShouldShowPermissionRequestDialog(currentActivity, permission)){
				Utile.LogDebug("Start activity to request permission");
				FragmentManager fragmentManager = currentActivity.getFragmentManager();
				
				Fragment request = new PermissionFragment(permission, fragmentManager);
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// Container id 0 attaches the fragment without a view, so it only drives the
				// permission dialog.
				fragmentTransaction.add(0, request);
				fragmentTransaction.commit();
			}
			else{
				// Checked again to tell an already granted permission, answered with success, from
				// the rationale case, answered with failure.
				boolean hasPermission = HasPermission(currentActivity, permission);
				if(hasPermission) {
					Utile.LogDebug("Already has permission :" + permission + " don't need request");
					UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, "");
				}
				else {
					Utile.LogDebug("Don't have permission :" + permission + " need show rationale dialog");
					UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, "");
				}
			}
		}
		catch (Throwable e) {
			Utile.LogDebug(e.getLocalizedMessage());
			UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, "");
        }
	}

	public static boolean HasPermission(Activity currentActivity, String permission){
		try{
			Utile.LogDebug("Start check permission");

			String pkgName = null;
			int targetSdkVersion = 0;
			try {
		    	PackageInfo info = currentActivity.getPackageManager().
		    		getPackageInfo(currentActivity.getPackageName(), 0);
			    targetSdkVersion = info.applicationInfo.targetSdkVersion;
			    pkgName = info.applicationInfo.packageName;
			    Utile.LogDebug("targetSdkVersion :" + targetSdkVersion + 
						" pkgName :" + pkgName);
		    } catch (PackageManager.NameNotFoundException e) {
		    	Utile.LogError(e.getLocalizedMessage());
		    	return false;
		    }
		    
			boolean result = false;
			
			// Below API 23 the install-time grant is checked through PackageManager. On API 23 and
			// later, the app's own checkSelfPermission is used when targeting 23 or higher, and
			// the support PermissionChecker, which also considers app-op state, is used for older
			// targets.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (targetSdkVersion >= Build.VERSION_CODES.M) {
					if(currentActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED){
						result = true;
						Utile.LogDebug("has permission :" + permission + " at Build Version :" + targetSdkVersion 
								);
					}
				}else {
					if (PermissionChecker.checkSelfPermission(currentActivity, permission) 
							== PermissionChecker.PERMISSION_GRANTED) {
						result = true;
						Utile.LogDebug("has permission :" + permission + " at Build Version :" + targetSdkVersion 
								);
					}
				}
			}  else {
				Utile.LogDebug("Check permission at Build Version :" + Build.VERSION.SDK_INT );
			    PackageManager pm = currentActivity.getPackageManager();
			    if (pm.checkPermission(permission, pkgName) == PackageManager.PERMISSION_GRANTED) {
				    result = true;
				}
			}
			
			return result;
		}
		catch (Throwable e) {
	    	Utile.LogDebug(e.getLocalizedMessage());
	    	return false;
        }
	}
}
