/*
 * Wraps one GoogleApiClient for Play Games sign-in, leaderboards and achievements, and reports
 * sign-in outcomes to a GameHelperListener. setup must run before any call that touches the
 * client, because it builds the client and registers this object for both connection callbacks. A
 * sign-in calls connect, which ends in onConnected or onConnectionFailed. onConnectionFailed may
 * launch a resolution whose result comes back through onActivityResult and triggers another
 * connect. The light flag chosen at sign-in decides in onConnected whether the listener hears
 * onLightLoginSuccess at once, or onSignInSucceeded or onSignInFailed after a background token
 * lookup.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Play Games sign-in for SocialGooglePlay. clients is the scope asked for: 1 games alone, 3 games
 * and the account. A light sign-in reports only that it connected; a full one also reports the
 * player id, the account name and an auth token.
 */
public class SocialGooglePlayHelper implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Calls arrive from onConnected and its token task, from onConnectionFailed and from
	 * onActivityResult.
	 */
	public interface GameHelperListener {
		void onSignInFailed(String desc);

		void onLightLoginSuccess();

		void onSignInSucceeded(String uuid, String email, String token);
	}

	static final String TAG = "SocialGooglePlayHelper";
	/**
	 * Request code for the leaderboard and achievement screens; onActivityResult ignores it
	 * because it only acts on REQUEST_GOOGLE_PLAY_SERVICES.
	 */
	static final int RC_UNUSED = 5001;
	static final String TOKEN_SCOPE = "oauth2:https://www.googleapis.com/auth/games";

	private Activity mActivity = null;
	private int mRequestedClients = 0;
	private GameHelperListener mListener = null;
	private GoogleApiClient mGoogleApiClient = null;
	private boolean mConnectOnStart = true;
	/**
	 * Set by each beginUserInitiatedSignIn and read in onConnected, so a reconnect after a
	 * resolution keeps the mode of the sign-in that started it.
	 */
	private boolean mLightLogin = false;

	public SocialGooglePlayHelper(Activity activity, int clients) {
		mActivity = activity;
		mRequestedClients = clients;
	}

	public int getRequestedClientsScope() {
		return mRequestedClients;
	}

	public void setup(GameHelperListener listener, Activity activity) {
		mListener = listener;
		mActivity = activity;
		mGoogleApiClient = new GoogleApiClient.Builder(activity, this, this).build();
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	/**
	 * The null check makes this answer false before setup instead of throwing.
	 */
	public boolean isSignedIn() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	/**
	 * Needs setup first; the outcome arrives later through the callbacks, not as a return value.
	 */
	public void beginUserInitiatedSignIn(boolean light) {
		mLightLogin = light;
		mGoogleApiClient.connect();
	}

	public void signOut() {
		mGoogleApiClient.disconnect();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != Utile.REQUEST_GOOGLE_PLAY_SERVICES)
			return;
		// RESULT_CANCELED is 0, so a dismissed resolution reports "sign in cancelled: 0".
		if (resultCode == Activity.RESULT_OK)
			mGoogleApiClient.connect();
		else
			mListener.onSignInFailed("sign in cancelled: " + resultCode);
	}

	public void submitScore(String leaderboardID, long score) {
		Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardID, score);
	}

	public void showLeaderboard(String leaderboardID) {
		mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardID), RC_UNUSED);
	}

	public void unlockAchievement(String achInfo) {
		Games.Achievements.unlock(mGoogleApiClient, achInfo);
	}

	public void showAchievements() {
		mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_UNUSED);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Utile.LogDebug(TAG, "onConnected, light: " + mLightLogin);
		// A light sign-in skips the player id, the account name and the token lookup.
		if (mLightLogin) {
			mListener.onLightLoginSuccess();
			return;
		}
		final String uuid = Games.Players.getCurrentPlayerId(mGoogleApiClient);
		final String email = Games.getCurrentAccountName(mGoogleApiClient);
		// The token lookup blocks, so it runs off the main thread.
		new AsyncTask<Void, Void, String>() {
			// Each task has its own copy; it carries the exception text from the background thread
			// to onPostExecute, where non-null means failure.
			private String mError = null;

			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleAuthUtil.getToken(mActivity, email, TOKEN_SCOPE);
				} catch (Exception e) {
					mError = e.toString();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String token) {
				if (mError != null)
					mListener.onSignInFailed(mError);
				else
					mListener.onSignInSucceeded(uuid, email, token);
			}
		}.execute();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Utile.LogDebug(TAG, "onConnectionFailed, error: " + result.getErrorCode());
		// The resolution reuses REQUEST_GOOGLE_PLAY_SERVICES so that its result lands in
		// onActivityResult, which reconnects on RESULT_OK.
		if (result.hasResolution())
			result.startResolutionForResult(mActivity, Utile.REQUEST_GOOGLE_PLAY_SERVICES);
		else
			mListener.onSignInFailed("connection failed: " + result.getErrorCode());
	}
}
