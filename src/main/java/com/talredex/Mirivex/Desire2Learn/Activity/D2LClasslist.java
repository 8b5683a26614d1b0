/*
 * Shows the members of one course's class list as a column of rows, each with a profile picture
 * and a display name, and opens a member's profile when a row is tapped. On each resume,
 * retreiveFeed either starts a DownloadOrRetreiveTask for the list or, once an answer is held,
 * passes the stored members back into onGsonListReceived. That handler sorts the status through
 * userSecurity. On success, setList builds every row with ClasslistAdapter.getView and adds it
 * straight to listLayout rather than through a list view. Each row carries its Member as a tag,
 * which profileListener reads to launch D2LProfile.
 */
package com.talredex.Mirivex.Desire2Learn.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alleria.idkeyauth.D2LOperationSecurity;
import com.google.gson.reflect.TypeToken;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Desire2Learn.Model.Classlist;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonListRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;

public class D2LClasslist extends BaseDesire2Learn implements OnGsonListRetreivedListener
{

    /**
     * Holds the downloaded members. It is null until the first request and again after a failed
     * answer. Its member list is also the one handed to ClasslistAdapter in setList.
     */
    private Classlist classlist;
    /**
     * Non-null only from the start of a download until its answer reaches onGsonListReceived,
     * which clears it. retreiveFeed checks it so that it does not replay stored members over a
     * pending request.
     */
    private DownloadOrRetreiveTask downloadTask;
    /**
     * Only returned by getModelList; setList and the handler work from classlist instead.
     */
    private ArrayList<Classlist.Member> members = new ArrayList<Classlist.Member>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.d2lmembers);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // This runs on every resume. After the first answer, the rows are rebuilt from the stored
        // class list instead of being downloaded again.
        retreiveFeed();
    }
    
    void retreiveFeed()
    {
        // classlist is assigned before the download is started, so a non-null classlist means a
        // request has already been made; a failed one clears it, so the next resume asks again.
        if (classlist == null)
        {
            progressBar.setVisibility(View.VISIBLE);
            // The path is the string resource, then orgId, then /classlist/, signed by
            // userSecurity for a GET.
            Uri classlistUrl = userSecurity.createAuthenticatedUri(getResources().getString(R.string.d2lclasslist) + orgId
                    + "/classlist/", "GET");
            classlist = new Classlist();
            // The anonymous TypeToken subclass keeps the generic type ArrayList<Classlist.Member>
            // at runtime, so Gson can build Member objects rather than untyped maps.
            Type members = new TypeToken<ArrayList<Classlist.Member>>()
            {}.getType();
            // The key is "d2lclasslist" plus orgId, so it differs for each course.
            downloadTask = new DownloadOrRetreiveTask(this, "d2lclasslist" + orgId, null, "d2lclasslist" + orgId,
                    classlistUrl.toString(), members, false, this);
            downloadTask.setStatusRequired(true);
            downloadTask.execute();
        }
        else if (downloadTask == null)
        {
            // The stored members are sent through the same handler with 200, so a resume follows
            // the same path as a fresh download. While the download is pending, it shows them.
            onGsonListReceived(classlist.getMembers(), HttpStatus.SC_OK);
        }
    }
    
    void setList()
    {
        // The adapter reads the same member list that onGsonListReceived has just stored in
        // classlist.
        ClasslistAdapter adapter = new ClasslistAdapter(context, R.layout.d2l_courses_row, classlist.getMembers());
        // This must come before any getView call, because each row signs its picture URL with
        // userSecurity.
        adapter.setUserSecurity(userSecurity);
        // A resume calls setList again with the stored members, so clearing first keeps the rows
        // from being added twice.
        listLayout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Passing a null convertView makes getView inflate a new row and pick its background
            // on every call.
            View v = adapter.getView(i, null, null);
            // The listener finds the tapped member through the tag that getView set on the row.
            v.setOnClickListener(profileListener);
            listLayout.addView(v);
        }
        listLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onGsonListReceived(ArrayList<?> modelData, int statusCode)
    {
        // userSecurity maps the status to one of the RESULT_ codes; when called from retreiveFeed,
        // the status passed is 200.
        int handleResult = userSecurity.handleResult(statusCode, null, null);
        // Clearing the task lets the next resume replay the stored members instead of waiting on a
        // download.
        downloadTask = null;
        if (handleResult != D2LOperationSecurity.RESULT_OKAY) classlist = null;
        if (handleResult == D2LOperationSecurity.RESULT_OKAY)
        {
            // This unchecked cast relies on the task having parsed the list with the Member type
            // given in retreiveFeed.
            classlist.setMembers((List<Classlist.Member>) modelData);
            // An empty course shows dialog 0, and no rows are built.
            if (classlist.getMembers().isEmpty())
            {
                showDialog(0);
            }
            else
            {
                setList();
            }
        }
        else if (handleResult == D2LOperationSecurity.RESULT_INVALID_KEYS)
        {
            // Invalid keys end the session through the base class's logout.
            logout();
        }
        else if (handleResult == D2LOperationSecurity.RESULT_NO_PERMISSION)
        {
            Toast.makeText(context, "No Permission For This Operation", Toast.LENGTH_SHORT).show();
        }
        else if (!isFinishing())
            showDialog(1);
    }
    
    /**
     * Turns each Member into a row with a background chosen by the row's place in the list, a
     * profile thumbnail and the display name. The row is tagged with the Member itself.
     */
    public static class ClasslistAdapter extends ArrayAdapter<Classlist.Member>
    {
        
        private int                     resourceID;
        private List<Classlist.Member>  items;
        private Context                 context;
        /**
         * Assigned only when getView inflates a row; the picture is then loaded into it.
         */
        private ImageView               thumbnail;
        /**
         * Must be set through setUserSecurity before getView, which uses it for every row.
         */
        private D2LOperationSecurity    userSecurity;
        
        /**
         * Square thumbnails of 36 times the screen density, truncated to whole pixels. At density
         * 1.5 that is 54 px; at 1.33 it is 47.88, cut to 47.
         */
        private Utils.ImageConfig size = new Utils.ImageConfig()
                                       {
                                           
                                           @Override
                                           public boolean isFixAspect()
                                           {
                                               return false;
                                           }
                                           
                                           @Override
                                           public int getWidth()
                                           {
                                               return (int) (36 * ApplicationController.density);
                                           }
                                           
                                           @Override
                                           public int getHeight()
                                           {
                                               return (int) (36 * ApplicationController.density);
                                           }
                                       };
        
        public ClasslistAdapter(Context context, int textViewResourceId, List<Classlist.Member> objects)
        {
            super(context, textViewResourceId, objects);
            this.resourceID = textViewResourceId;
            this.context = context;
            this.items = objects;
        }
        
        public void setUserSecurity(D2LOperationSecurity userSecurity)
        {
            this.userSecurity = userSecurity;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(resourceID, null);
                Drawable rowBackground = null;
                // With 3 members, positions 0, 1 and 2 get the top, middle and bottom backgrounds.
                // A lone member gets the single-row background.
                if (getCount() == 1)
                {
                    rowBackground = getSingleRow();
                }
                else
                {
                    if (position == 0)
                    {
                        rowBackground = getTopRow();
                    }
                    else if (position == getCount() - 1)
                    {
                        rowBackground = getBottomRow();
                    }
                    else
                    {
                        rowBackground = getMiddleRow();
                    }
                }
                row.findViewById(R.id.d2l_courses_row_wrapper).setBackgroundDrawable(rowBackground);
                thumbnail = (ImageView) row.findViewById(R.id.d2l_courses_row_thumbnail);
                thumbnail.setVisibility(View.VISIBLE);
            }
            // The picture URL is built from the member's profile identifier and signed for a GET,
            // like the list request.
            String url = userSecurity.createAuthenticatedUri("/d2l/api/lp/1.2/profile/" + getItem(position).getProfileIdentifier() + "/image", "GET").toString();
            Log.d("D2LClasslist", " profile url "+url);
            thumbnail.setTag(url);
            Utils.displayImage(url, context, thumbnail,size);
            TextView textView = (TextView) row.findViewById(R.id.d2l_courses_row_Entry);
            // items is the same list the ArrayAdapter was built with, so getItem and items.get
            // return the same member.
            textView.setText(items.get(position).getDisplayName());
            
            // This Member tag is what profileListener puts into the D2LProfile intent.
            row.setTag(items.get(position));
            return row;
        }
        
        @Override
        public int getCount()
        {
            // Overridden to read items directly; the background choice in getView depends on this
            // count.
            return items.size();
        }
    }
    
    /**
     * Passes the course orgId, this screen's courseTitle extra and the tapped Member to
     * D2LProfile. Before starting it, it logs a tracking event with the member's name.
     */
    private View.OnClickListener profileListener = new View.OnClickListener()
                                       {
                                           
                                           @Override
                                           public void onClick(View v)
                                           {
                                               Intent i = new Intent(context, D2LProfile.class);
                                               i.putExtra("orgId", orgId);
                                               i.putExtra("courseTitle", getIntent().getStringExtra("courseTitle"));
                                               i.putExtra("profile", (Classlist.Member) v.getTag());
                                               addTrackEvent("Desire2Learn", "Profile Selected", ((Classlist.Member) v.getTag()).getDisplayName(), 0);
                                               startActivity(i);
                                           }
                                       };

    /**
     * Gives the base class the members field; getModelCreator supplies Member.CREATOR for the same
     * type.
     */
    @Override
    public ArrayList<? extends Parcelable> getModelList()
    {
        return this.members;
    }

    @Override
    public Parcelable.Creator getModelCreator()
    {
        return Classlist.Member.CREATOR;
    }
}
