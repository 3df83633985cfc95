/*
 * Sends GET and POST requests through three shared static loopj HTTP clients. The first is a
 * general asynchronous client. The second is an asynchronous client whose requests are tied to a
 * Context, so that cancelPoll can cancel them. The third is a synchronous client. Every request
 * method first clears its client's headers, then applies a 30-second timeout and issues the
 * request, so headers from an earlier call do not carry over; all but the file GET also send the
 * current User-Agent. Because the clients are static and reconfigured on each call, a value set
 * through setUserAgent applies to every later request.
 */
package com.belralio.mechatlibrary.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.message.BasicHeader;

public class HttpUtils {
    public static final String BASE_URL = "https://android.meiqia.com/";
    public static final String VISIT_URL = "https://stat.meiqia.com/sdk/";
    public static final String CHAT_BASE_URL = "https://chat.meiqia.com/";
    public static final String POLL_URL = "https://chat.meiqia.com/";
    public static final String PIC_TOKEN_URL = "https://chat.meiqia.com/qiniu/image/uptoken/";
    public static final String PIC_UPLOAD = "https://upload.qiniu.com/";
    public static final String QI_NIU_BASE = "https://dn-zmec.qbox.me/";

    public static final String VOICE_UPLOAD = "https://voiceupload.meiqia.com/";

    /**
     * Shared by both get overloads and both post overloads, so each of those calls resets this one
     * instance's headers and timeout.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Kept separate so that cancelPoll cancels only requests sent through postCancel and leaves
     * requests on the general client running.
     */
    private static AsyncHttpClient clientCancel = new AsyncHttpClient();
    /**
     * The loopj synchronous client runs the request on the calling thread and invokes the handler
     * before post returns.
     */
    private static SyncHttpClient syscClient = new SyncHttpClient();


    /**
     * Used for file downloads: the headers are cleared and no User-Agent is added, so this request
     * carries only the library's default headers.
     */
    public static void get(String url, FileAsyncHttpResponseHandler responseHandler) {
        client.removeAllHeaders();
        client.setTimeout(30000);
        client.get(url, responseHandler);
    }

    public static void get(String url, String andUrl,RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.removeAllHeaders();
        client.addHeader("User-Agent", USER_AGENT);
        client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        // The current time in milliseconds is appended as "_t", so each request URL differs and a
        // cached response is not reused; params must be non-null because add is called on it.
        params.add("_t", System.currentTimeMillis() + "");//删除客户端缓存
        client.setTimeout(30000);
        client.get(getAbsoluteUrl(url,andUrl), params, responseHandler);
    }
    /**
     * Read each time a request adds its header, not captured when a client is created.
     */
    private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.3; zh-CN; NokiaX2DS Build/JLS36C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/9.9.3.478 U3/0.8.0 Mobile Safari/533.1";

    /**
     * Takes effect on the next request sent by any of the three clients.
     */
    public static final void setUserAgent(String userAgent) {
        USER_AGENT = userAgent;
    }


    /**
     * Passing true lets requests already running be interrupted; only requests that postCancel
     * started with the same Context are affected.
     */
    public static void cancelPoll(Context context) {
        clientCancel.cancelRequests(context, true);
    }

    /**
     * Unlike the other post methods that take params, this one adds no "_t" parameter, so its URL
     * is exactly the base plus the relative part.
     */
    public static void postCancel(Context context,String url,String andUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        clientCancel.removeAllHeaders();
        clientCancel.addHeader("User-Agent", USER_AGENT);
        clientCancel.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        clientCancel.setTimeout(30000);
        clientCancel.post(context, getAbsoluteUrl(url,andUrl), params, responseHandler);
    }
    public static void post(String url,String andUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.removeAllHeaders();
        client.addHeader("User-Agent", USER_AGENT);
        client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        params.add("_t", System.currentTimeMillis() + "");//删除客户端缓存
        client.setTimeout(30000);
        client.post(getAbsoluteUrl(url,andUrl), params, responseHandler);
    }

    /**
     * The url is used as given, and the caller's headers are sent with the request alongside the
     * User-Agent header.
     */
    public static void post(Context context, String url, HttpEntity httpEntity, String ContentType, AsyncHttpResponseHandler responseHandler, Header[] headers) {
        client.removeAllHeaders();
        client.addHeader("User-Agent", USER_AGENT);
        client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        client.setTimeout(30000);
        client.post(context, url, headers, httpEntity, ContentType, responseHandler);
    }

    /**
     * Blocks until the response is handled; this method does not set the circular-redirect
     * parameter.
     */
    public static void postSysc(Context context,String url, HttpEntity httpEntity, String ContentType, AsyncHttpResponseHandler responseHandler, Header[] headers) {
        syscClient.removeAllHeaders();
        syscClient.addHeader("User-Agent", USER_AGENT);
        syscClient.setTimeout(30000);
        syscClient.post(context,url, headers, httpEntity, ContentType, responseHandler);
    }

    /**
     * Plain concatenation with no separator added: for example, "a/" and "b" give "a/b", but "a"
     * and "b" give "ab".
     */
    private static String getAbsoluteUrl(String url,String relativeUrl) {
        return url + relativeUrl;
    }


    /**
     * Builds a new two-element array on each call: an Authorization header and a binary
     * octet-stream content type, for passing as the headers argument of a post.
     */
    public static Header[] getVoiceUploadHeaders(){
        return new Header[]{
                new BasicHeader("Authorization","YOUR_UPLOAD_TOKEN"),
                new BasicHeader("Content-Type","application/octet-stream")
        };
    }
}
