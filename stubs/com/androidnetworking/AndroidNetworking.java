/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: the GET
 * requests this app makes, run off the main thread with HttpURLConnection, each answer or error
 * delivered on the main thread.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    /**
     * The library sets up its HTTP client here; HttpURLConnection needs no setting up.
     */
    public static void initialize(Context context) {
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
