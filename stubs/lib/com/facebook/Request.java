// Stand-in for the Facebook Android SDK 3.x Graph Request: what it publishes is kept in memory, in order.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Request {
    /** Every request published so far, oldest first. */
    public static final List<Request> published = new CopyOnWriteArrayList<Request>();

    private final String graphPath;
    private final Bundle parameters;
    private Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.callback = callback;
    }

    /** POST me/photos with the image as "picture". */
    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Bundle parameters = new Bundle();
        parameters.putParcelable("picture", image);
        return new Request(session, "me/photos", parameters, HttpMethod.POST, callback);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    /** Publishes the request, then hands the response to the callback on the main thread. */
    public void executeAsync() {
        published.add(this);
        final Response response = new Response(this);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onCompleted(response);
                }
            });
        }
    }
}
