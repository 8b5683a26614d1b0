/*
 * Shows a leader the photos of the group that are still unapproved, each with Approve and Reject
 * buttons. The base PendingReviewActivity supplies groupMember, load, show and send; this class
 * names the feed to load, filters the reply, builds the row adapter and builds the update request.
 * Approve sends action "approve"; Reject sends "delete".
 */
package com.mirivex.groupchat.ui.activities.photo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mirivex.groupchat.mvp.data.Photos;
import com.mirivex.groupchat.mvp.data.PhotosList;
import com.mirivex.groupchat.ui.activities.PendingReviewActivity;
import com.mirivex.groupchat.utilities.ImageUtils;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where a leader reviews the photos waiting for approval in the group of extra key_group_members:
 * Approve approves one, Reject deletes it, as the photo screens send their changes.
 */
public class PendingPhotosActivity extends PendingReviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `groupMember` is read after super.onCreate, which is where the base class is expected to
        // have set it from the intent.
        setActivityTitle("Pending photos of " + groupMember.getName());
    }

    @Override
    protected void load() {
        // Uses the same photos feed as the PHOTOS tab, then keeps only the pending entries.
        load(R.string.group_photos_feed, PhotosList.class);
    }

    @Override
    public void onGsonReceived(Object object, int status) {
        List<Photos> pending = new ArrayList<>();
        if (object instanceof PhotosList && ((PhotosList) object).getPhotos() != null) {
            for (Photos photo : ((PhotosList) object).getPhotos()) {
                // A photo counts as pending only when its approved flag is 0; any other value is
                // left out.
                if (photo.getIsApproved() == 0) pending.add(photo);
            }
        }
        // The anonymous adapter reads the `pending` list built above, so each reload shows a new
        // adapter rather than changing an old one. The text is shown when the list is empty.
        show(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.groupchat_pending_photo_row, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Photos photo = pending.get(position);
                // Loads the thumbnail at 300 by 300, with the landscape placeholder as a fallback.
                ImageUtils.displayImage(holder.itemView.findViewById(R.id.iv_photo_thumb), photo.getImage(), 300, 300,
                        R.drawable.default_image_landscape);
                // Each click captures the photo bound at that moment, not a position, so it acts
                // on the right photo even if rows shift.
                holder.itemView.findViewById(R.id.tv_approve).setOnClickListener(v -> update(photo, "approve"));
                holder.itemView.findViewById(R.id.tv_reject).setOnClickListener(v -> update(photo, "delete"));
            }

            @Override
            public int getItemCount() {
                return pending.size();
            }
        }, "No photos are waiting for approval.");
    }

    /**
     * Sends the group id, photo id and action to the photo update feed through the base class.
     */
    private void update(Photos photo, String action) {
        Map<String, String> fields = new HashMap<>();
        fields.put("gid", groupMember.getGroupId());
        fields.put("pid", photo.getPhotoId());
        fields.put("action", action);
        send(R.string.group_photos_update_feed, fields);
    }
}
