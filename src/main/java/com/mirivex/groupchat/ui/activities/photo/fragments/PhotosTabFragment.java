/*
 * The PHOTOS page of a group, shown as a three-column grid. Data is loaded in `loadData` on every
 * resume, on swipe-to-refresh and after an upload. The reply comes back through `onGsonReceived`,
 * which replaces `photos` only on success and then rebuilds the adapter. Photos whose approved
 * flag is not 1 are drawn at 40% opacity. A tap passes the whole list and the tapped position to
 * PhotoViewPagerActivity. The empty-state layout is shown whenever `photos` is empty.
 */
package com.mirivex.groupchat.ui.activities.photo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.mirivex.groupchat.listeners.OnPhotoUploadListener;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Photos;
import com.mirivex.groupchat.mvp.data.PhotosList;
import com.mirivex.groupchat.ui.activities.photo.PhotoViewPagerActivity;
import com.mirivex.groupchat.ui.custom.GridSpacingItemDecoration;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.ImageUtils;
import com.talredex.Mirivex.Utils.Utils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The PHOTOS page: the group's photos in a grid (a leader also sees those waiting for approval,
 * dimmed); a tap opens them full screen. Reloads on resume and after an upload.
 */
public class PhotosTabFragment extends Fragment implements OnPhotoUploadListener, OnGsonRetreivedListener {
    /**
     * The root view, which also serves as the container for the other views looked up below.
     */
    private SwipeRefreshLayout refresh;
    private RecyclerView grid;
    private GroupMember groupMember;
    /**
     * An ArrayList rather than a List because it is passed as a Parcelable array list extra; it
     * keeps the last good load when a reload fails.
     */
    private ArrayList<Photos> photos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        refresh = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_files_attachment, container, false);
        // The fragment must be created with a "key_group_members" argument, or requireArguments
        // throws.
        groupMember = requireArguments().getParcelable("key_group_members");
        grid = refresh.findViewById(R.id.recycler_view);
        grid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Three columns with 5 dp spacing converted to pixels; false means no outer edge spacing,
        // assuming that argument is an include-edge flag as in the usual spacing decoration.
        grid.addItemDecoration(new GridSpacingItemDecoration(3, Utils.dipConverter(getContext(), 5), false));
        ((ImageView) refresh.findViewById(R.id.iv_no_data_image)).setImageResource(R.drawable.default_image_landscape);
        ((TextView) refresh.findViewById(R.id.tv_no_data_text)).setText(R.string.add_your_first_photo_text);
        TextView add = refresh.findViewById(R.id.tv_add_item_button);
        add.setText("+ Add Photo");
        // The empty-state button forwards to the activity's own add-photo control, if that
        // activity has one, rather than starting an upload itself.
        add.setOnClickListener(v -> {
            View button = requireActivity().findViewById(R.id.iv_add_photo);
            if (button != null) button.performClick();
        });
        refresh.setOnRefreshListener(this::loadData);
        return refresh;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume also refreshes the grid after returning from the full-screen
        // viewer.
        loadData();
    }

    private void loadData() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("uid", Constants.GroupUID));
        params.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
        // The feed query carries the signed-in uid and this group's id.
        String url = Constants.buildFeedUrl(requireActivity(), R.string.group_photos_feed, params);
        new DownloadOrRetreiveTask(requireActivity(), "group_photos", null, "group_photos", url, new PhotosList(),
                PhotosList.class, true, this).execute();
    }

    @Override
    public void onGsonReceived(Object obj, int statusCode) {
        // The reply can arrive after the fragment is detached, when requireActivity and the views
        // are no longer usable, so it is dropped.
        if (!isAdded()) return;
        // Stops the swipe spinner whether the load succeeded or not.
        refresh.setRefreshing(false);
        // Only a 200 reply with a photo list replaces `photos`; otherwise the earlier list is
        // drawn again.
        if (statusCode == 200 && obj instanceof PhotosList && ((PhotosList) obj).getPhotos() != null) {
            photos = new ArrayList<>(((PhotosList) obj).getPhotos());
        }
        grid.setAdapter(new PhotosAdapter());
        // With no photos loaded the empty-state view shows the add-first-photo text and button.
        refresh.findViewById(R.id.layout_no_data).setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPhotoUpload(String response) {
        // Upload replies are not parsed; any upload simply triggers a full reload.
        if (isAdded()) loadData();
    }

    private class PhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.groupchat_photo_grid_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageView image = holder.itemView.findViewById(R.id.iv_photo_thumb);
            Photos photo = photos.get(position);
            ImageUtils.displayImage(image, photo.getImage(), 300, 300, R.drawable.default_image_landscape);
            // A photo whose approved flag is not 1 (e.g. 0 while pending) is drawn at 0.4 alpha.
            image.setAlpha(photo.getIsApproved() == 1 ? 1f : 0.4f);
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(requireActivity(), PhotoViewPagerActivity.class);
                intent.putExtra("key_group_members", groupMember);
                // The viewer gets the full list, pending photos included, so it can page from the
                // tapped photo.
                intent.putParcelableArrayListExtra("key_photo_list", photos);
                // The position is read at click time, so it is still correct if rows have moved
                // since binding.
                intent.putExtra("position", holder.getAdapterPosition());
                intent.putExtra("isDeleteEnabled", true);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }
}
