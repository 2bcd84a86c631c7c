/*
 * Reads the site address from the site.url system property and checks connectivity through
 * ConnectivityManager. getTime uses an HTTP request to that address only to read the server's Date
 * header, turning it into Unix seconds with 0 as the failure value.
 */
package ru.ralnevo.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    /**
     * The site's address: the system property site.url, else the default
     */
    public static String getSiteUrl() {
        return System.getProperty("site.url", "http://203.0.113.10/");
    }

    /**
     * Is a network connected
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network, which is what the tests set to simulate going offline, counts as
        // offline just like a network that is present but not connected.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * The network time in seconds: the Date header of the site's answer, 0 when there is none
     */
    public static long getTime() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getSiteUrl()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                // getDate gives milliseconds, or 0 when the header is missing, so 0 / 1000 stays
                // 0.
                return connection.getDate() / 1000;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, such as a refused connection or a timeout after 5 s, also yields 0, so
            // callers cannot tell it from a missing header.
            return 0;
        }
    }
}
