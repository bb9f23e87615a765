/*
 * Sets up app-wide state when the process starts: the static instance that other classes read, the
 * start of the GizWifiSDK, and one Volley request queue that is built on first use. Every request
 * added here goes through that queue. A request can carry a tag, so that cancelRequests can drop
 * all requests with that tag.
 */
package com.selbenix;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.gizwits.gizwifisdk.api.GizWifiSDK;

public class MyApplication extends Application {

    public static MyApplication instance;
    /** 0: alarms are pushed through Baidu, otherwise through JPush. */
    public static int pushEnabled = 0;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Other classes reach the application through this static field, so it is set before the
        // SDK starts.
        instance = this;
        GizWifiSDK.sharedInstance().start();
    }

    /**
     * The system property "smarthome.server" (e.g. http://127.0.0.1:8080), when set, sends every
     * request to that server in place of the host its URL names.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The property is read once, when the queue is built, so changing it later has no
            // effect on this queue.
            final String server = System.getProperty("smarthome.server");
            requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    // The pattern replaces only the scheme, host and any port at the start of the
                    // URL and keeps the path and query, so a request to any host is sent to the
                    // same path on the given server.
                    return server == null ? originalUrl : originalUrl.replaceFirst("^https?://[^/]+", server);
                }
            }));
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public void cancelRequests(String tag) {
        // If no request has been queued yet, no queue exists, and none is built just to cancel
        // requests.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
