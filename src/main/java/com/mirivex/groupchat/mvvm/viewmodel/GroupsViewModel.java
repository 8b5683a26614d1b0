package com.mirivex.groupchat.mvvm.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.R;

import java.util.HashMap;

/** Account requests of the group chat screens; each reply (or null) arrives in groupObserver. */
public class GroupsViewModel extends ViewModel {
    private final MutableLiveData<Group> groupObserver = new MutableLiveData<>();

    public LiveData<Group> getGroupObserver() {
        return groupObserver;
    }

    /** Asks the server to delete the account of params' uid (with its token). */
    public void deleteAccount(Context context, HashMap<String, String> params) {
        String url = Constants.buildFeedUrl(context, R.string.group_delete_account_feed);
        new Thread(() -> {
            String json = NetworkUtils.getNetworkResponse(url, NetworkUtils.getEntity(params));
            groupObserver.postValue(json == null ? null : new Gson().fromJson(json, Group.class));
        }).start();
    }
}
