package com.mirivex.groupchat.api;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import com.mirivex.groupchat.ui.activities.photo.model.FilesResponse;

/** The group chat server's calls made through Retrofit. */
public interface EventsApi {

    /** The group's events report (a PDF), streamed. */
    @Streaming
    @GET
    Observable<ResponseBody> share(@Url String url, @HeaderMap Map<String, String> headers);

    /** The group's files. */
    @GET
    Observable<FilesResponse> files(@Url String url, @QueryMap Map<String, String> query);
}
