package org.velreria.app08;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast v1 "7.html" page of a stream: execute(streamUrl) fetches
 * scheme://host:port/7.html and parses it into SevenData. The listener is called on the main
 * thread: onCompleted(data) on success; on failure onError(spec, errorType) and then
 * onCompleted(SevenData.emptyItem()). Error types -1 and -3 mean the spec will never give a
 * 7.html page; -2 is a network failure that may pass.
 */
public class SevenTask extends AsyncTask<String, Void, SevenData> implements CancellableTask {

    public interface Listener {
        void onCompleted(SevenData sevenData);

        void onError(String spec, int errorType);
    }

    // The spec is not an http(s) URL with a host.
    public static final int ERROR_BAD_SPEC = -1;

    // Connecting or reading failed, or the server had an internal error.
    public static final int ERROR_NETWORK = -2;

    // The server answered, but not with a 7.html page.
    public static final int ERROR_NO_SEVEN_HTML = -3;

    private static final int TIMEOUT_MILLISECS = 15000;

    // 7.html is one short line; a server that sends more is sending something else.
    private static final int MAX_PAGE_BYTES = 16384;

    // A SHOUTcast v1 server only serves its pages to browsers.
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener mListener;

    private volatile String mSpec;

    private int mErrorType;

    public SevenTask(Listener listener) {
        mListener = listener;
    }

    /**
     * Starts the task for one stream URL. Unlike the inherited varargs execute, getSpec() returns
     * the spec as soon as this returns.
     */
    public SevenTask execute(String spec) {
        mSpec = spec;
        super.execute(spec);
        return this;
    }

    /**
     * The stream URL given to execute; null until the task has been given one.
     */
    public String getSpec() {
        return mSpec;
    }

    @Override
    protected SevenData doInBackground(String... specs) {
        String spec = specs[0];
        URL url;

        mSpec = spec;

        try {
            URL streamUrl = new URL(spec);
            String protocol = streamUrl.getProtocol();

            if ((!"http".equals(protocol) && !"https".equals(protocol)) || (0 == streamUrl.getHost().length())) {
                mErrorType = ERROR_BAD_SPEC;
                return null;
            }

            url = new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            mErrorType = ERROR_BAD_SPEC;
            return null;
        }

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("User-Agent", USER_AGENT);

            int responseCode = connection.getResponseCode();

            if (HttpURLConnection.HTTP_OK != responseCode) {
                mErrorType = (responseCode >= 500) ? ERROR_NETWORK : ERROR_NO_SEVEN_HTML;
                return null;
            }

            Matcher body = BODY.matcher(readPage(connection.getInputStream()));
            SevenData result = body.find() ? SevenData.parse(body.group(1)) : null;

            if (null == result) {
                mErrorType = ERROR_NO_SEVEN_HTML;
            }

            return result;
        } catch (IOException e) {
            mErrorType = ERROR_NETWORK;
            return null;
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(SevenData sevenData) {
        if (null == sevenData) {
            mListener.onError(mSpec, mErrorType);
            sevenData = SevenData.emptyItem();
        }

        mListener.onCompleted(sevenData);
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;

        try {
            while ((out.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        return out.toString("UTF-8");
    }
}
