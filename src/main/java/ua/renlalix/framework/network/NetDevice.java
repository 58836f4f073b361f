/*
 * Sends GET or POST requests over HttpURLConnection and hands the response body to a callback,
 * either collected as UTF-8 text or streamed in byte chunks. The constructor installs a TLS socket
 * factory as the process-wide HTTPS default and keeps the connectivity service, and setTimeout
 * sets the connect timeout that later requests read. Both public request methods go through
 * internalHttp, which opens and configures the connection, passes its input stream to a
 * ReadyReadCallback, checks the status code and then disconnects, even on failure. isSwitchedOn
 * only reports whether an active network is connected.
 */
package ua.renlalix.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Wrapper for HttpURLConnection
 */
public class NetDevice {

    /**
     * Turn off HTTP keep-alive connections at sdk < 8 version
     */
    static {
        // Runs once when the class is first loaded, and the system property affects every HTTP
        // connection in the process, not only those made here.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
            System.setProperty("http.keepAlive", "false");
    }

    /**
     * Only the first len bytes of buffer are valid, and httpRaw refills the same array for the
     * next chunk, so a listener that keeps data must copy it.
     */
    public interface ReadCallback {
        void onBufferRead(byte[] buffer, int len);

        void onReadFinish();
    }

    /**
     * Initialised with null key and trust managers, which in JSSE means the platform defaults.
     */
    private final SSLContext sslContext;

    /**
     * Captured once and set on each HTTPS connection that internalHttp opens.
     */
    private final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Connect timeout in milliseconds, 5000 unless changed; each request reads it when it opens
     * its connection.
     */
    private int mTimeout;
    private final ConnectivityManager connectivityManager;

    /**
     * NetDevice constructor
     */
    public NetDevice(Context context) {
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new java.security.SecureRandom());
            // setDefaultSSLSocketFactory is static, so each NetDevice created replaces the factory
            // for every HttpsURLConnection opened afterwards.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception ex) {
            // Wrapped as unchecked so the constructor declares no checked exceptions.
            throw new RuntimeException(ex);
        }
        setTimeout(5000);

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Set timeout for connection
     *
     * @param value timeout in milisecond
     */
    public void setTimeout(int value) {
        mTimeout = value;
    }

    public boolean isSwitchedOn() {
        // getActiveNetworkInfo returns null when there is no default network, which yields false.
        final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Do communication byt protocol http
     *
     * @param sUrl        url
     * @param postData    data to send
     * @param isGet       if true - make get request, else make post request
     * @param contentType mime type
     * @return response as string
     * @throws java.io.IOException           .
     * @throws java.util.concurrent.TimeoutException .
     */
    public String http(String sUrl, String postData, boolean isGet, String contentType) throws TimeoutException, IOException {
        // Filled synchronously by the callback inside internalHttp, so it is complete by the time
        // internalHttp returns.
        final StringBuilder sb = new StringBuilder();
        internalHttp(sUrl, postData, isGet, contentType, new ReadyReadCallback() {
            @Override
            public void onReadyRead(InputStream is) throws IOException {
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8000);
                String line = null;
                while ((line = in.readLine()) != null) {
                    // readLine strips "\n" and "\r\n", and one "\n" is appended per line, so a
                    // body "a\r\nb" becomes "a\nb\n".
                    sb.append(line).append("\n");
                }
            }
        });

        // Not reached for a non-200 status, because internalHttp throws after the body has been
        // read.
        return sb.toString();
    }

    public void httpRaw(String sUrl, String postData, boolean isGet, String contentType, final ReadCallback callback) throws TimeoutException, IOException {
        internalHttp(sUrl, postData, isGet, contentType, new ReadyReadCallback() {
            @Override
            public void onReadyRead(InputStream is) throws IOException {

                int len = -1;
                int bufSize = 8192;
                byte[] buffer = new byte[bufSize];
                // Each read fills at most 8192 bytes and returns -1 only at the end of the stream.
                while ((len = is.read(buffer)) != -1) {
                    callback.onBufferRead(buffer, len);
                }
            }
        });
    }

    private void internalHttp(String sUrl, String postData, boolean isGet, String contentType, ReadyReadCallback readyReadCallback) throws TimeoutException, IOException {
        HttpURLConnection urlConnection = null;
        try {
            URL url;
            if (isGet) {
                url = new URL(sUrl + "?" + postData);

                urlConnection = (HttpURLConnection) url.openConnection();

                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
                }
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(mTimeout);
                // The body is consumed before the status is checked; for error statuses of 400 and
                // above getInputStream itself throws IOException.
                readyReadCallback.onReadyRead(urlConnection.getInputStream());
            } else {
                url = new URL(sUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
                }
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setConnectTimeout(mTimeout);
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-type", contentType);
                // Request properties must be set before this call, since opening the output stream
                // starts the request; the body is encoded with the platform default charset.
                OutputStream os = urlConnection.getOutputStream();
                // write data to out stream
                os.write(postData.getBytes());
                os.flush();
                // Closing the stream ends the request body before the response is read.
                os.close();
                readyReadCallback.onReadyRead(urlConnection.getInputStream());
            }
            // Any status other than 200, for example 201 or 204, becomes an IOException even
            // though the body was already passed on.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Wrong response code " + urlConnection.getResponseCode());
            }
        } finally {
            if (urlConnection != null) {
                // Runs on success and on every exception, so the callback cannot read the stream
                // after internalHttp returns.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Called once per request; the stream must be consumed within the call because the connection
     * is disconnected afterwards.
     */
    public interface ReadyReadCallback {
        void onReadyRead(InputStream is) throws IOException;
    }
}
