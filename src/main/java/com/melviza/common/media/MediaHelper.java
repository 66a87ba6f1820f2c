/*
 * Builds file URIs for new images in a folder named after the app under the shared public Pictures
 * directory. The getters pass the stored appName to getOutputMediaFileUri, which converts the File
 * from getOutputMediaFile into a URI or passes null through. The folder is created on demand; the
 * file itself is not.
 */
package com.melviza.common.media;

import android.net.Uri;
import android.os.Environment;

import com.melviza.common.DBG;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaHelper {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    
    /**
     * Used as the name of the subfolder.
     */
    private String appName;
    
    private static Uri getOutputMediaFileUri(String appName, String suppliedName, int type) {
        File file = getOutputMediaFile(appName, suppliedName, type);
        return file == null ? null : Uri.fromFile(file);
    }

    private static File getOutputMediaFile(String appName, String suppliedName, int type) {
        File file = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), appName);
        // If the folder is missing and cannot be made, null is returned, so the URI is null too.
        if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()){
            DBG.write(appName + ": failed to create directory");
        } else {
        
            // Default names resolve only to the second, so two calls within one second produce the
            // same path.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Any type other than the two constants leaves file null.
            if (type == MEDIA_TYPE_IMAGE) {
                if (suppliedName == null)
                    suppliedName = "IMG_"+ timeStamp + ".jpg";
                file = new File(mediaStorageDir.getPath() + File.separator + suppliedName);
            } else if (type == MEDIA_TYPE_VIDEO) {
                if (suppliedName == null)
                    suppliedName = "VID_"+ timeStamp + ".mp4";
                file = new File(mediaStorageDir.getPath() + File.separator + suppliedName);
            }
        }
        
        return file;
    }
    
    public Uri getTmpImageUri() {
        return (getOutputMediaFileUri(appName, null, MEDIA_TYPE_IMAGE));
    }
    
    public Uri getTmpImageUri(String suppliedName) {
        return (getOutputMediaFileUri(appName, suppliedName, MEDIA_TYPE_IMAGE));
    }
    
    public MediaHelper(String appName) {
        this.appName = appName;
    }

}
