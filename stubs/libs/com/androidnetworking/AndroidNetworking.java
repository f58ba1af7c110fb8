/*
 * Stand-in for the android-networking library (com.androidnetworking), which no package registry
 * reachable here serves. Written from this app's callers: it offers the request builders they use
 * and performs the requests with java.net.HttpURLConnection (see common.ANRequest).
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/** Entry points: one builder per kind of request. */
public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    /** A multipart/form-data POST (parameters and files). */
    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /** A GET whose body is saved as dirPath/fileName. */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
