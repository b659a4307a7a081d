/*
 * Stateless helpers. performURLCall turns every failure into a short code string, so callers must
 * check the returned text against those codes before treating it as a reply. Times are exchanged
 * as Unix seconds and turned into dates only for display.
 */
package com.lanlano.biola.skrin_ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: the backend call, times and dates, stored images, hashing, the overlay fade and
 * the device address.
 */
public class Utils {

    /**
     * Applied to both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Sends the JSON body to the URL and returns the reply text. Failures come back as short
     * codes instead: "ce" (could not connect or timed out), "uhe" (unknown host), "ioe" (any other
     * I/O failure, an HTTP error status included) and "mem" (out of memory). HttpURLConnection
     * sends a "GET" that has a body as POST.
     */
    public String performURLCall(String requestURL, String body, String method) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.close();

            // The status is checked first because HttpURLConnection throws an IOException from
            // getInputStream on 4xx and 5xx; reading the status here turns such replies into "ioe"
            // directly.
            if (conn.getResponseCode() >= 400) {
                return "ioe";
            }
            Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder reply = new StringBuilder();
            char[] buffer = new char[4096];
            int n;
            // Reads in 4096-character chunks until end of stream, so replies of any length are
            // kept whole.
            while ((n = reader.read(buffer)) != -1) {
                reply.append(buffer, 0, n);
            }
            reader.close();
            return reply.toString();
        } catch (ConnectException | SocketTimeoutException e) {
            return "ce";
        } catch (UnknownHostException e) {
            return "uhe";
        } catch (IOException e) {
            return "ioe";
        } catch (OutOfMemoryError e) {
            return "mem";
        } finally {
            // Runs on success and on every failure path, including a failure before the connection
            // existed, which the null check covers.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The current time in Unix seconds.
     */
    public long getCurrentTime() {
        // Integer division drops the milliseconds: 12,999 ms gives 12 s.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A date for lists from Unix seconds, such as "05 Mar 2019".
     */
    public String convertTimestamp(long seconds) {
        // Multiplies back to milliseconds; the month name follows the device locale, and the
        // default time zone decides which day is shown.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /**
     * Decodes the image file name in the directory path; null when it can't be decoded.
     */
    public Bitmap loadImageFromStorage(String path, String name) {
        return BitmapFactory.decodeFile(new File(path, name).getAbsolutePath());
    }

    /**
     * The SHA-1 hash of the text's UTF-8 bytes, as lowercase hex.
     */
    public static String convertToSHA1(String text) {
        try {
            // A SHA-1 digest is 20 bytes, so the result is always 40 hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // For a negative byte, %02x formats its unsigned value, so -1 becomes "ff", never
                // a longer string.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is treated as an internal error
            // rather than returned to callers.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fades an overlay in or out: it is shown, its alpha runs to toAlpha over duration ms, and at
     * the end it takes toVisibility.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            // Only a fade-in resets alpha, so it starts from transparent; a fade-out starts from
            // the current alpha.
            view.setAlpha(0);
        }
        // The view is made visible even when hiding, so a fade-out can be seen before the final
        // visibility applies.
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(toAlpha)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Applied only when the animation ends, so a fade to 0 with GONE leaves
                        // the view gone after duration ms.
                        view.setVisibility(toVisibility);
                    }
                });
    }

    /**
     * The device's first non-loopback address, IPv4 or IPv6 as asked; "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    String host = addr.getHostAddress();
                    // Only IPv6 text forms contain ':', so a colon separates the two families.
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return host;
                    }
                    if (!useIPv4 && !isIPv4) {
                        int zone = host.indexOf('%');
                        // A scope suffix is cut off: "fe80::1%wlan0" becomes "fe80::1".
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Reached when no address of the asked family exists or the interfaces cannot be listed.
        return "";
    }
}
