package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.asttrolok.courses.R;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Asks the app's backend (the api_base_url setting) to add itemId to the signed-in user's
 * library under the action itemLabel, and shows the server's answer in a toast.
 */
public class AddProductToLibrary extends AsyncTask<Void, Void, String> {

    public static String itemId;
    public static String itemLabel;
    private final Context context;
    private final boolean withoutSessionId;

    /**
     * withoutSessionId is true when the app holds no session id; none is sent then.
     */
    public AddProductToLibrary(Context context, boolean withoutSessionId) {
        this.context = context;
        this.withoutSessionId = withoutSessionId;
    }

    @Override
    protected String doInBackground(Void... voids) {
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        try {
            String url = context.getString(R.string.api_base_url) + "library/" + itemLabel
                    + "?user_id=" + URLEncoder.encode(applicationLevel.getUserId_2(), "UTF-8")
                    + "&item_id=" + URLEncoder.encode(itemId, "UTF-8")
                    + (withoutSessionId ? "" : "&session_id=" + URLEncoder.encode(applicationLevel.getSessionId(), "UTF-8"));
            try (InputStream answer = ApiClient.doGetInputStream(new URL(url))) {
                return IOUtils.toString(answer, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        if (answer != null) {
            Toast.makeText(context, answer, Toast.LENGTH_LONG).show();
        }
    }
}
