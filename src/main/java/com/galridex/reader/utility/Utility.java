package com.galridex.reader.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class Utility {

    /**
     * Set when a sign-in screen is opened from the store, so the home screen starts anew after it.
     */
    public static boolean mRestartHomeScreen = false;

    /**
     * Copies until the end of the input; a failed read or write throws.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        IOUtils.copy(is, os);
    }
}
