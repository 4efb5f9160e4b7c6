/*
 * Keeps a per-item download record for live classes as one JSON string in session storage, and
 * removes downloaded item files from disk. Both JSON methods read the whole string, edit one entry
 * keyed by course and item, and write the whole string back, so an empty string stands for no
 * records. File removal works under a root folder taken from session storage, or from
 * getRootDirPath when that is empty, followed by the user id and the course id.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {

    /**
     * Merges into any existing entry for the key, so fields other than download_id and status
     * already stored for that item are kept; a malformed stored string is logged and nothing is
     * saved.
     */
    public static void updateLiveClassDownloadJson(SessionUtility sessionUtility, String courseId, String itemId, String downloadStatus, int downloadId) {
        try {
            String liveClassDownloadJson = sessionUtility.getLiveClassDownloadJson();

            JSONObject jsonObject = liveClassDownloadJson.isEmpty() ? new JSONObject() : new JSONObject(liveClassDownloadJson);

            // For course "c9" and item "i1" the key is "c9-i1".
            // removeItemFromLiveClassDownloadJson builds the same key.
            String key = courseId + "-" + itemId;
            JSONObject itemJsonObject = jsonObject.has(key) ? jsonObject.getJSONObject(key) : new JSONObject();
            itemJsonObject.put("download_id", downloadId);
            itemJsonObject.put("status", downloadStatus);
            jsonObject.put(key, itemJsonObject);

            sessionUtility.saveLiveClassDownloadJson(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void removeItemFromLiveClassDownloadJson(SessionUtility sessionUtility, String courseId, String itemId) {
        try {
            String liveClassDownloadJson = sessionUtility.getLiveClassDownloadJson();
            // Nothing stored means nothing to remove, and parsing an empty string as a JSONObject
            // would throw.
            if (liveClassDownloadJson.isEmpty()) {
                return;
            }
            JSONObject jsonObject = new JSONObject(liveClassDownloadJson);
            String key = courseId + "-" + itemId;
            if (jsonObject.has(key)) {
                jsonObject.remove(key);
            }
            // When the last entry goes, the empty string is saved instead of "{}", which matches
            // the empty check both JSON methods make before parsing.
            if (!jsonObject.keys().hasNext()) {
                sessionUtility.saveLiveClassDownloadJson("");
            } else {
                sessionUtility.saveLiveClassDownloadJson(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void deleteItemOnFileSystem(SessionUtility sessionUtility, String courseId, String itemId, Context context) {
        // An empty itemId would make the startsWith(".") test match every dotfile, and an empty
        // courseId would point at the whole user folder, so missing ids end the call.
        if(courseId == null || courseId.isEmpty() || itemId == null || itemId.isEmpty()) {
            return;
        }
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        String path = sessionUtility.getDownloadedBooksBasePath("");
        // Example: with no stored base path, user id 7 and course c9, this is the root from
        // getRootDirPath followed by /7/c9.
        String basePath = path.isEmpty() ? getRootDirPath(context) + '/' + applicationLevel.getUserId_2() + '/' + courseId : path + '/' + applicationLevel.getUserId_2()  + '/' + courseId;
        File filePath = new File(basePath);
        if(filePath.isDirectory()) {
            for (File child : filePath.listFiles()) {
                // A directory named exactly itemId is removed recursively. Any other entry
                // named itemId, or itemId and an extension, goes through File.delete().
                if(child.isDirectory() && child.getName().equals(itemId)) {
                    try {
                        FileUtils.deleteDirectory(child);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if(child.getName().equals(itemId) || child.getName().startsWith(itemId + ".")) {
                    child.delete();
                }
            }
        }
    }


    public static String getRootDirPath(Context context) {
        String rootPath;
        // External app storage is used only while media is mounted; otherwise the internal files
        // directory is used, and either way a .Download subfolder is appended.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            rootPath = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0].getAbsolutePath();
        } else {
            rootPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        return rootPath + File.separator + ".Download";
    }
}
