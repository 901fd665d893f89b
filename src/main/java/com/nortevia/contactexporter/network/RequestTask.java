package com.nortevia.contactexporter.network;

import android.os.AsyncTask;

import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.parser.ParseManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * POSTs a request body to the server in the background, parses the answer there, and reports the
 * outcome to the delegate on the UI thread: backgroundActivityComp after an HTTP 200 or a failed
 * connection (then the response is null and ParseManager records ServerError), codeError for any
 * other HTTP code, timeOut when the server does not answer in time.
 * Run as execute(url, postData).
 */
public class RequestTask extends AsyncTask<String, Void, String> {

    private static final int TIMEOUT_MILLIS = 15000;
    private static final String CHARSET = "UTF-8";

    public RequestTaskDelegate delegate;

    private String url;
    private AppConstant.HttpRequestType type;
    private Object obj;
    private int errorCode = 0;
    private boolean isTimeOut = false;

    public RequestTask(String url, AppConstant.HttpRequestType type, Object obj) {
        this.url = url;
        this.type = type;
        this.obj = obj;
    }

    @Override
    protected String doInBackground(String... params) {
        String postData = params.length > 1 ? params[1] : "";
        String response = null;
        HttpURLConnection connection = null;
        try {
            // openConnection honours the JVM's http.proxyHost/http.proxyPort settings.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=" + CHARSET);

            byte[] body = postData.getBytes(CHARSET);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();

            int code = connection.getResponseCode();
            AppDebugLog.println("response code in RequestTask : " + code);
            if (code != HttpURLConnection.HTTP_OK) {
                errorCode = code;
                return null;
            }

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            is.close();
            response = new String(bytes.toByteArray(), CHARSET);
        } catch (SocketTimeoutException e) {
            AppDebugLog.println("timeout in RequestTask : " + e.getLocalizedMessage());
            isTimeOut = true;
            return null;
        } catch (Exception e) {
            // No answer: the response stays null, which the parser records as ServerError.
            AppDebugLog.println("exception in RequestTask : " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (type == AppConstant.HttpRequestType.LatestApplicationRequest) {
            ParseManager.parseLatestApplicationResponse(response, obj);
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        if (isTimeOut) {
            delegate.timeOut();
        } else if (errorCode != 0) {
            delegate.codeError(errorCode);
        } else {
            delegate.backgroundActivityComp(response, type);
        }
    }
}
