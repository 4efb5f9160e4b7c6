/*
 * Loads typefaces by name, first from bundled assets, then from a local font folder, and finally
 * by downloading the file into that folder. Loaded typefaces live in one static map that all
 * instances share, guarded by synchronizing on it. Each instance holds its own folder, chosen in
 * the constructor. getFontPath uses the same folder for fonts fetched from a URL the caller gives.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.os.StrictMode;

import com.asttrolok.courses.R;
import com.galridex.reader.network.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class FontsUtil {

    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();
    private File cacheDir;
    private  String fontFolderName ="";

    public FontsUtil(Context context){
        fontFolderName = context.getResources().getString(R.string.font_list_folder);
        // Uses a named folder on shared external storage when it is mounted, otherwise the app
        // cache directory, and creates the folder if it is absent.
        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),fontFolderName);
        else
            cacheDir=context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public void CopyStream(InputStream is, OutputStream os)
    {
        try
        {
            byte[] bytes=new byte[1024];
            while(true)
            {
                int count=is.read(bytes, 0, 1024);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }

    public Typeface get(Context c, String name) {

        String path=String.format("fonts/%s.ttf", name);
        Typeface tf = null;
        // permitAll lifts StrictMode checks on the calling thread, so the disk and network work
        // below does not trigger them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        synchronized (cache) {
            // The result is stored even when null, so a font that failed to load returns null on
            // later calls without another attempt.
            if (!cache.containsKey(name)) {

                try {
                    tf = Typeface.createFromAsset(c.getAssets(), path);
                } catch (Exception e) {



                    String filename=String.format("%s.ttf", name);
                    File file=new File(cacheDir,filename);

                    // A file already in the folder is reused instead of being downloaded again.
                    if(file.exists()){
                        tf = Typeface.createFromFile(file);
                    }else{
                        String url = String.format("https://s3-ap-southeast-1.amazonaws.com/spayeestatic/font/%s.ttf", name);

                        try (InputStream is = ApiClient.doGetInputStream(new URL(url));
                             OutputStream os = new FileOutputStream(file)) {
                            Utility.CopyStream(is, os);
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            // A broken download leaves no partial file for a later call to load.
                            file.delete();
                        }

                        // Any failure to load is swallowed here, leaving tf null.
                        try {
                            tf = Typeface.createFromFile(file);
                        }catch(Exception exfile){}
                    }
                }

                cache.put(name, tf);

            }
            return cache.get(name);
        }
    }


    public String getFontPath(String name,String fontUrl) {

        // The name is used as the whole file name, so callers include any extension.
        String filename=String.format("%s", name);
        File file=new File(cacheDir,filename);


            if(!file.exists()){
                try (InputStream is = ApiClient.doGetInputStream(new URL(fontUrl));
                     OutputStream os = new FileOutputStream(file)) {
                    Utility.CopyStream(is, os);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                }

            }



        // The path is returned even when the download failed and no file exists there.
        return file.getAbsolutePath();
    }

}
