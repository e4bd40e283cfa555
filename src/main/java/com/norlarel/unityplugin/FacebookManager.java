/*
 * Static bridge that holds one shared ShareFacebook instance and forwards login, logout, likes,
 * sharing, invites, graph and game requests, event logging, value lookups and activity results to
 * it. InitFacebook must run first: it builds the instance from the given activity and configures
 * it with the app id and permission string. Every other method skips its call while the instance
 * is still null, and most also log that initialisation is needed. Each method wraps its work in a
 * catch of Throwable, so callers never see a failure. InitFacebook prints the error, and the rest
 * discard it silently.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookManager
{
    /**
     * Assigned only by InitFacebook and never reset here, so it lives for the whole process and
     * outlasts the activity that built it.
     */
    private static ShareFacebook staticFacebook = null;


    /*-------------------------- Facebook --------------------------------*/
    public static void InitFacebook(Activity activity , String appID , String Permission)
    {
        try
        {
            Utile.LogError("Facebook Init");
            if(staticFacebook == null)
            {
                // The field is assigned before configDeveloperInfo runs. If configuration throws,
                // this instance stays in place and a later InitFacebook only logs the twice
                // message instead of retrying.
                staticFacebook = new ShareFacebook(activity);
                if(staticFacebook != null)
                    System.out.println("JAVA staticFacebook is not null");
                staticFacebook.configDeveloperInfo(appID,Permission);
            }
            else
            {
                // A second call keeps the first instance, and its activity, app id and permission
                // arguments are ignored.
                Utile.LogError("Facebook Init Twice");
            }

        }
        catch(Throwable e)
        {
            System.out.println("JAVA Exception");
            System.out.println(e);
        }
    }

    /**
     * Stores the receiving object name on the instance. A call made before InitFacebook is dropped
     * without any log beyond the first line, so this must follow initialisation.
     */
    public static void SetFacebookCallback(String gameObjectName)
    {
        try
        {
            Utile.LogError("Facebook SetFacebookCallback" +  gameObjectName);
            if(staticFacebook != null) staticFacebook.setGameObjectName(gameObjectName);
        }
        catch(Throwable e)
        {

        }
    }
    /**
     * Returns an empty string both when Facebook is not initialised and when getValue throws, so
     * callers cannot tell those cases from a stored empty value.
     */
    public static String GetFaceBookValue(String key)
    {
        String value = "";
        try
        {
            if(staticFacebook == null)
            {
                value = "";
            }
            else
            {
                Utile.LogError("Facebook GetFaceBookValue " +  key);
                value = staticFacebook.getValue(key);
            }
        }
        catch(Throwable e)
        {

        }

        return value;
    }

    /**
     * Called from NorlarelGameMainActivity.onActivityResult for every result and passes every
     * request code through unfiltered.
     */
    public static void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        try
        {
            Utile.LogDebug("onActivityResult");
            if(staticFacebook != null)    staticFacebook.onActivityResult(requestCode, resultCode, data);
        }catch(Throwable e)
        {

        }
    }

    public static void FacebookLogin()
    {
        try
        {
            Utile.LogError("Facebook FacebookLogin");
            if(staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            }
            else
            {
                staticFacebook.login();
            }
        }
        catch(Throwable e)
        {

        }
    }
    public static void FacebookLogout()
    {
        try
        {
            Utile.LogError("Facebook FacebookLogout");
            if(staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            }
            else
            {
                staticFacebook.logout();
            }
        }
        catch(Throwable e)
        {

        }
    }

    public static void FacebookLike(String title,String content,String url)
    {
        try
        {
            Utile.LogError("Facebook FacebookLike");
            if(staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            }
            else
            {
                staticFacebook.Like(title,content,url);
            }
        }
        catch(Throwable e)
        {

        }
    }

    /**
     * The map is handed over as is; unlike SendGameRequest, no JSON conversion happens here.
     */
    public static void SendGraphRequest(String httpmethod,String gpath,HashMap<String, String> metaData )
    {
        try
        {
            Utile.LogError("Facebook SendGraphRequest");
            if(staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            }
            else
            {

                staticFacebook.doGraphRequest(httpmethod,gpath,metaData);
            }
        }
        catch(Throwable e)
        {

        }
    }

    public static void SendGameRequest(HashMap<String, String> metaData)
    {
        try
        {
            Utile.LogError("Facebook SendGraphRequest");
            if(staticFacebook != null)
            {
                // Copies each map entry into a JSONObject. A null map throws at entrySet and a
                // null key makes put throw, and in both cases the request is silently dropped by
                // the catch.
                JSONObject jsonObj = new JSONObject();
                for (Map.Entry<String, String> entry : metaData.entrySet()) {
                    jsonObj.put(entry.getKey(), entry.getValue());
                }
                staticFacebook.sendGameRequest(jsonObj);
            }

            else
            {
                Utile.LogError("Need Init Facebook First");
            }
        }
        catch(Throwable e)
        {

        }
    }

    public static void InviteFriends(String link,String picture)
    {
        try
        {
            if(staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            }
            else
            {

                staticFacebook.Invite(link,picture);
            }
        }
        catch(Throwable e)
        {

        }
    }

    /**
     * Same readiness check as InviteFriends, but uses the four-argument Invite overload that also
     * carries the promotion text and code.
     */
    public static void InviteFriendsWithPromotionDetails(String appLinkUrl, String previewImageUrl,
                                                         String promotionText, String promotionCode)
    {
        try
        {
            if(staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            } else {

                staticFacebook.Invite(appLinkUrl, previewImageUrl, promotionText, promotionCode);
            }
        }
        catch(Throwable e)
        {

        }
    }

    public static void AskHelp(String link,String picture)
    {
        try
        {
            if(staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            }
            else
            {

                staticFacebook.AskHelp(link,picture);
            }
        }
        catch(Throwable e)
        {

        }
    }

    /**
     * Share, LogEvent and SendToMessage pass the raw map through. The null check guards only the
     * instance, not the map.
     */
    public static void Share(HashMap<String, String> metaData)
    {
        try
        {
            if (staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            } else
            {
                staticFacebook.share(metaData);
            }

        }
        catch(Throwable e)
        {

        }
    }

    public static void LogEvent(HashMap<String, String> metaData)
    {
        try
        {
            if (staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            } else
            {
                staticFacebook.logEvent(metaData);
            }

        }
        catch(Throwable e)
        {

        }
    }

    public static void SendToMessage(HashMap<String, String> metaData)
    {
        try
        {
            if (staticFacebook == null)
            {
                Utile.LogError("Need Init Facebook First");
            } else
            {
                staticFacebook.SendToMessage(metaData);
            }

        }
        catch(Throwable e)
        {

        }
    }

}
