// Stand-in for the Facebook Android SDK 3.x Graph Response.
package com.facebook;

public class Response {
    private final Request request;

    Response(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
