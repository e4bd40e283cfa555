/*
 * Reads APK assets through one static AssetManager shared by all methods. It must be set by
 * SetAssetManager or SetActivity before use, and the main activity's onCreate sets it. Until then,
 * the methods return false or null, or do nothing.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtile
{
    private static AssetManager mAssetManager = null;

    public static void SetAssetManager(AssetManager am)
    {
        mAssetManager = am;
    }

    public static void SetActivity(Activity act)
    {
        mAssetManager = act.getAssets();
    }

    /**
     * Reports existence by opening a file descriptor and closing it again. Any IOException from
     * openFd reads as false, not only a missing file.
     */
    public static boolean IsFileExist(String fileName)
    {
        boolean result = false;
        AssetFileDescriptor afd = null;
        try
        {
            if (mAssetManager != null)
            {
                afd = mAssetManager.openFd(fileName);
                if (afd != null)
                {
                    afd.close();
                    result = true;
                }
            }
        }
        catch (IOException e)
        {
        }

        return result;
    }

    /**
     * Logs the names directly under path, one debug line each, without descending into subfolders.
     * An empty path lists the asset root.
     */
    public static void ListAllFiles(String path)
    {
        try
        {
            if (mAssetManager != null)
            {
                String[] pathes = mAssetManager.list(path);
                if (pathes != null)
                {
                    for (int i = 0; i < pathes.length; i++)
                    {
                        Utile.LogDebug(pathes[i]);
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the manager is unset, either open fails or the stream ends before the
     * descriptor's length. The buffer size comes from the descriptor, so the openFd restriction on
     * compressed assets applies here too.
     */
    public static byte[] ReadFile(String fileName)
    {
        byte[] buffer = null;
        InputStream inputStream = null;
        try
        {
            if (mAssetManager == null)
            {
                return buffer;
            }
            AssetFileDescriptor afd = mAssetManager.openFd(fileName);
            // A second, streaming open supplies the bytes, while the descriptor only supplies the
            // length.
            inputStream = mAssetManager.open(fileName);
            if (inputStream == null)
            {
                return buffer;
            }
            // The buffer is sized from the descriptor's long length narrowed to int; for example,
            // a 4096-byte asset gives a 4096-byte array.
            buffer = new byte[(int) (afd.getLength())];
            // readFully loops until the buffer is full. If the stream ends early, it throws
            // EOFException, an IOException, which the catch turns into null.
            new DataInputStream(inputStream).readFully(buffer);
            afd.close();
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            buffer = null;
        }

        return buffer;
    }
}
