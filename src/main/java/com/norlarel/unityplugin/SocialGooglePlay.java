/*
 * Exposes Google Play Games sign-in, leaderboards, achievements and events to Unity through static
 * methods that forward to one shared SocialGooglePlay instance, which wraps a
 * SocialGooglePlayHelper. InitSocialGooglePlay must run first, and before it every static call
 * silently does nothing. Sign-in calls rebuild the helper for the client scope they need and start
 * sign-in on the UI thread. The helper reports back through the GameHelperListener callbacks,
 * which relay results as Unity messages to the named game object, and Play actions run only while
 * signed in, with their exceptions swallowed.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

public class SocialGooglePlay implements SocialGooglePlayHelper.GameHelperListener
{

	
	
	private SocialGooglePlayHelper mSocialGooglePlayHelper;
	private Context mContext;
	private String mUnityGameObject = "";
	private boolean mIsInited = false;
	
	static final String TAG="SocialGooglePlay"; 
	
	/**
	 * Builds a helper with scope 1 straight away, so one exists before any login call; the context
	 * must be an Activity because the helper setup and the runOnUiThread calls cast it.
	 */
	public SocialGooglePlay(Context context,String unityGameObject){
		if (!mIsInited) {
			mIsInited = true;
			mContext = context;
			mUnityGameObject = unityGameObject;
			__setupGoogleClient(1);
			Utile.LogDebug("mUnityGameObject = " + mUnityGameObject);

		}
	}
	
	
	/**
	 * Recreates the helper only when none exists or its requested scope differs. For example, the
	 * constructor builds scope 1, __login then gets a new scope-3 helper, __loginWithoutToken
	 * rebuilds scope 1, and a repeated __login after another __login reuses the scope-3 helper.
	 */
	public void __setupGoogleClient(int clientsToUse) {
		if (mSocialGooglePlayHelper == null
				|| mSocialGooglePlayHelper.getRequestedClientsScope() != clientsToUse) {
			mSocialGooglePlayHelper = new SocialGooglePlayHelper((Activity)mContext,clientsToUse);
			mSocialGooglePlayHelper.setup(this,(Activity)mContext);
			mSocialGooglePlayHelper.setConnectOnStart(false);
		}
	}
	
	public void __onActivityResult(int requestCode, int responseCode, Intent intent)
	{

        // Unlike the other helper calls this has no catch, so exceptions from the helper reach the
        // caller.
        mSocialGooglePlayHelper.onActivityResult(requestCode, responseCode, intent);
    }
	public void __submitScore(String leaderboardID, String score)
	{
		// A score that is not a plain long, such as "12.5", throws NumberFormatException, which is
		// caught, so nothing is submitted and nothing is reported to Unity.
		try{
        if(mSocialGooglePlayHelper.isSignedIn())
        {
        	mSocialGooglePlayHelper.submitScore(leaderboardID,Long.parseLong(score));
        }
		}
		catch (Exception e)  				
		{
			
		}
    }

	public void __showLeaderboard(String leaderboardID)
	{
		try{
			if(mSocialGooglePlayHelper.isSignedIn())
			{
				mSocialGooglePlayHelper.showLeaderboard(leaderboardID);
			}
		}
		catch(Exception e)
		{
			
		}
	}
    
    public void __unlockAchievement(String achInfo) {
    	try{
        if(mSocialGooglePlayHelper.isSignedIn())
        {
            mSocialGooglePlayHelper.unlockAchievement(achInfo);
        }
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    public void __showAchievements()
    {
    	try{
			if(mSocialGooglePlayHelper.isSignedIn())
			{
				mSocialGooglePlayHelper.showAchievements();
			}
    	}
		catch(Exception e)
		{
			
		}
    }
    
    
	@Override
	public void onSignInFailed( String desc)
	{
		try{
            // Passes the helper's failure description through unchanged as the message.
            UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInFailed",desc);
		}catch(Throwable e)
		{
			
		}
	}


	@Override
	public void onLightLoginSuccess() {
		try{
			Utile.LogDebug("send " + mUnityGameObject + " message OnLightLoginSuccess");
            // Sent with an empty message; Unity only learns that this light login succeeded.
            UnityPlayer.UnitySendMessage(mUnityGameObject, "OnLightLoginSuccess","");
		}catch(Throwable e)
		{
			
		}
	}
	
	@Override
	public void onSignInSucceeded(String uuid, String email, String token) {
		try
		{
            System.out.println("JAVA onSignInSucceeded: [accountId"+uuid+" email:"+email+"]" );
        	// Account, email and token go out as separate messages before OnSignInSucceeded, which
        	// itself carries an empty message.
        	UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetAccount",uuid);
        	UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetEmail", email);
        	UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetToken", token);
        	UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInSucceeded","");
    	}catch(Throwable e)
		{
			
		}
	}
	public void __login()
	{
		Utile.LogDebug("__login start");
		// Scope 3 and beginUserInitiatedSignIn(false) here, against scope 1 and true in
		// __loginWithoutToken; switching between the two rebuilds the helper.
		__setupGoogleClient(3);
		// The try covers only posting the runnable; an exception thrown inside run happens later
		// on the UI thread and is not turned into OnSignInFailed.
		try{
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Utile.LogDebug("mSocialGooglePlayHelper.beginUserInitiatedSignIn");
					mSocialGooglePlayHelper.beginUserInitiatedSignIn(false);
				}
			});
		}
		catch(Throwable e)
		{
			onSignInFailed(e.getMessage());
		}
	}
	public void __loginWithoutToken()
	{
		__setupGoogleClient(1);
		try{
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					mSocialGooglePlayHelper.beginUserInitiatedSignIn(true);
				}
			});
		}
		catch(Throwable e)
		{
			onSignInFailed(e.getMessage());
		}
	}
	public boolean __isLogin()
	{
		try
		{
			// Any throwable yields false, the same answer as signed out.
			return  mSocialGooglePlayHelper.isSignedIn();
		}
		catch(Throwable e)
		{
			
		}
		return false;
	}
	public void __logout()
	{
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSocialGooglePlayHelper.signOut();
				}
			});
		}
		catch(Throwable e)
		{
			
		}
	}
	
	public void __submitEvent(String eventId)
	{
		try
		{
			if (mSocialGooglePlayHelper.isSignedIn()) {
				// Each call adds exactly 1 to the event through the helper's API client.
				Games.Events.increment(mSocialGooglePlayHelper.getApiClient(), eventId, 1);
			}
		}
		catch(Throwable e)
		{
			
		}
		
	}
	
	static private SocialGooglePlay staticSocialGooglePlay=null;
	public static void InitSocialGooglePlay(Activity context,String unityGameObject)
	{
    	// Only the first call creates the instance; later calls keep the original activity and
    	// object name.
    	if (staticSocialGooglePlay == null) {
    		staticSocialGooglePlay = new SocialGooglePlay(context,unityGameObject);
		}
	}
	public static void Login()
	{
		if (staticSocialGooglePlay != null) {
			staticSocialGooglePlay.__login();
		}
	}
	public static void LoginWithoutToken()
	{
		if (staticSocialGooglePlay != null) {
			staticSocialGooglePlay.__loginWithoutToken();
		}
	}
	public static void Logout()
	{
		if (staticSocialGooglePlay != null) {
			staticSocialGooglePlay.__logout();
		}
	}
	
	public static void SubmitScore(String leaderboardID, 
			String score)
	{
		if (staticSocialGooglePlay != null) {
			staticSocialGooglePlay.__submitScore(leaderboardID, score);
		}
	}
    
    public static void ShowLeaderboard(String leaderboardID)
    {
    	if (staticSocialGooglePlay != null) {
    		staticSocialGooglePlay.__showLeaderboard(leaderboardID);
		}
    }
    
    public static void UnlockAchievement(String achInfo)
    {
    	if (staticSocialGooglePlay != null) {
    		staticSocialGooglePlay.__unlockAchievement(achInfo);
		}
    }
    public static void ShowAchievements()
    {
    	if (staticSocialGooglePlay != null) {
    		staticSocialGooglePlay.__showAchievements();
		}
    }
    
    /**
     * Forwards activity results unchanged to the helper; before initialisation they are dropped.
     */
    public static void OnActivityResult(int requestCode, int responseCode, Intent intent)
    {
    	if (staticSocialGooglePlay != null) {
    		staticSocialGooglePlay.__onActivityResult(requestCode, responseCode,
                      intent);
		}
    }
}
