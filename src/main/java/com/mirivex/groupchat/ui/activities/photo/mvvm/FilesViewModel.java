/*
 * Fetches the group's files through Retrofit with an RxJava call adapter and publishes each result
 * in fileAttachObserve. The call runs on the io scheduler and the result is handled on the main
 * thread. A failure publishes null rather than an error. Subscriptions are kept in one
 * CompositeDisposable so `clear` can cancel any that are still running.
 */
package com.mirivex.groupchat.ui.activities.photo.mvvm;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.mirivex.groupchat.api.EventsApi;
import com.mirivex.groupchat.ui.activities.photo.model.FilesResponse;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.R;

import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Loads the group's files; each reply, or null on failure, arrives in fileAttachObserve. */
public class FilesViewModel extends ViewModel {
    /**
     * Observers get a FilesResponse on success and null after any error.
     */
    private final MutableLiveData<FilesResponse> fileAttachObserve = new MutableLiveData<>();
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public MutableLiveData<FilesResponse> getFileAttachObserve() {
        return fileAttachObserve;
    }

    public void pullFilesAttachment(Context context, Map<String, String> query) {
        // A new Retrofit client is built on each call. The base URL joins the feed root, the feed
        // version and a trailing slash, which Retrofit requires.
        EventsApi api = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.baseGroupsFeedUrl) + context.getString(R.string.groupsfeedVersion) + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(EventsApi.class);
        // The full feed path comes from buildFeedUrlForRetrofit, and the map is passed as the
        // query parameters.
        compositeDisposable.add(api.files(Constants.buildFeedUrlForRetrofit(context, R.string.group_files_feed), query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fileAttachObserve::postValue, error -> fileAttachObserve.postValue(null)));
    }

    /**
     * `clear` cancels pending calls but leaves the container usable, so `pullFilesAttachment`
     * still works afterwards.
     */
    public void clear() {
        compositeDisposable.clear();
    }
}
