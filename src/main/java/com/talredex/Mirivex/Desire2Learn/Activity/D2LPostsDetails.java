/*
 * Shows one discussion post, with its author picture, subject, date and HTML message, and lets the
 * user reply to it. In compose mode the same screen shows only the reply form and writes a new
 * post to a topic. onCreate reads the post and the compose flag from the intent, wires the buttons
 * and takes the forum and topic ids from the post or from the intent. onResume fills the post view
 * through setPostDetails. postListener checks the form, builds the JSON body and runs postData on
 * a worker thread, which sends the body, sets the result and finishes the activity.
 */
package com.talredex.Mirivex.Desire2Learn.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Desire2Learn.Model.Posts;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class D2LPostsDetails extends BaseDesire2Learn
{

    private RelativeLayout postLayout;
    private TextView       title;
    private TextView       publishDate;
    private TextView       message;
    private ImageView      userPic;
    private Button         replyBtn;
    private RelativeLayout replyLayout;
    private EditText       replysubjectField;
    private EditText       replymessageField;
    private Button         postBtn;
    /**
     * forumId and topicId choose the topic that a reply or new post is sent to. In compose mode
     * they come from the intent; otherwise they come from the post.
     */
    private int            forumId;
    private int            topicId;
    private LayoutInflater inflater;
    private int            postId;
    /**
     * The poster's user id, which setPostDetails uses to build the picture URL.
     */
    private int            userId;
    private Button         cancelBtn;
    private Posts.Post     post;
    /**
     * True when the screen is opened to write a new post rather than to view one. It changes what
     * onCreate shows, what Cancel does and the ParentPostId that is sent.
     */
    private boolean        isCompose;
    /**
     * The 'Z' is matched as a literal character, so the timestamp is read as UTC by the time zone
     * set below.
     */
    private SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    { inputFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); }
    /**
     * No time zone is set here, so the UTC time parsed by inputFormat is shown in the device's
     * default zone, on a 12-hour clock with AM or PM.
     */
    private SimpleDateFormat outputFormat = new SimpleDateFormat("EEE. MMM dd, yyyy hh:mm:ss a");
    private View postView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        post = getIntent().getParcelableExtra("selPost");
        isCompose = getIntent().getBooleanExtra("compose", false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        postView = inflater.inflate(R.layout.d2l_posts_view_message, null);
        postLayout = (RelativeLayout) postView.findViewById(R.id.d2l_post_layout);
        title = (TextView) postView.findViewById(R.id.d2l_post_title);
        publishDate = (TextView) postView.findViewById(R.id.d2l_post_publishdate);
        message = (TextView) postView.findViewById(R.id.d2l_post_message);
        userPic = (ImageView) postView.findViewById(R.id.d2l_post_userpic);
        
        replyBtn = (Button) postView.findViewById(R.id.d2l_post_replybtn);
        // The listener reads replyLayout and the fields only when clicked, by which time onCreate
        // has assigned them below.
        replyBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    
                                    @Override
                                    public void onClick(View v)
                                    {
                                        replyLayout.setVisibility(View.VISIBLE);
                                        // The subject is prefilled from the shown post; in compose
                                        // mode this button is hidden.
                                        replysubjectField.setText("Re: " + post.getSubject());
                                        replymessageField.requestFocus();
                                    }
                                });
        
        replyLayout = (RelativeLayout) postView.findViewById(R.id.d2l_post_replylayout);
        replysubjectField = (EditText) postView.findViewById(R.id.d2l_post_subject_field);
        replymessageField = (EditText) postView.findViewById(R.id.d2l_post_message_field);
        postBtn = (Button) postView.findViewById(R.id.d2l_post_postbtn);
        postBtn.setOnClickListener(postListener);

        cancelBtn = (Button) postView.findViewById(R.id.d2l_post_cancelbtn);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // In compose mode there is no post to go back to, so Cancel closes the screen;
                // otherwise it only hides the reply form.
                if(isCompose)
                {
                    finish();
                }
                else
                {
                    replyLayout.setVisibility(View.GONE);
                }
            }
        });
        // The inflated post view is placed in the base class's listLayout.
        listLayout.addView(postView);
        if(post != null)
        {
            // The ids come from the selected post: the poster's id for the picture, plus the post
            // id and its forum and topic for a reply.
            forumId = post.getForumId();
            topicId = post.getTopicId();
            userId = post.getPostingUserId();
            postId = post.getPostId();
            Log.d("D2LPosts","parent post id"+post.getParentPostId());
            setActivityTitle(post.getSubject());
        }
        if(isCompose)
        {
            // These lines run after the post's ids are read, so in compose mode the intent's forum
            // and topic replace them. A missing extra gives -1.
            topicId = getIntent().getIntExtra("topicId", -1);
            forumId = getIntent().getIntExtra("forumId", -1);
            postLayout.setVisibility(View.GONE);
            replyLayout.setVisibility(View.VISIBLE);
            replyBtn.setVisibility(View.GONE);
            setActivityTitle("Compose");
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (!isCompose)
        {
            // This runs on every resume, so the post view is filled again from the same post each
            // time.
            setPostDetails(post);
        }
    }
    
    private View.OnClickListener postListener = new View.OnClickListener()
                                  {
                                      
                                      @Override
                                      public void onClick(View v)
                                      {
                                          String subject = replysubjectField.getText().toString();
                                          String body = replymessageField.getText().toString();
                                          // Each empty field gets its own toast, so both can
                                          // appear at once. The request is sent only when both
                                          // fields have text.
                                          if (subject.length() == 0)
                                              Toast.makeText(context, "Subject Empty", Toast.LENGTH_SHORT).show();
                                          if (body.length() == 0)
                                              Toast.makeText(context, "Message Empty", Toast.LENGTH_SHORT).show();
                                          if (subject.length() > 0 && body.length() > 0)
                                          {
                                              progressBar.setVisibility(View.VISIBLE);
                                              // JSONObject.quote escapes the body as a JSON
                                              // string, so quotes or line breaks in it keep the
                                              // JSON valid.
                                              String content = "{ \"Content\": " + JSONObject.quote(body) + ", \"Type\": \"HTML\" }";
                                              // In compose mode the null is concatenated as the
                                              // JSON literal null. Otherwise a reply is filed
                                              // under the top-level post. Replying to post 57,
                                              // whose parent is 0, sends 57; replying to post 60,
                                              // whose parent is 57, also sends 57.
                                              String postData = "{\"ParentPostId\": " + (isCompose ? null : post.getParentPostId() == 0 ? post.getPostId() + "" : post.getParentPostId() + "") + ","
                                                      + "\"Subject\": " + JSONObject.quote(subject) + "," + "\"Message\": " + content
                                                      + ",\"IsAnonymous\": false}";
                                              Log.d("D2LPosts", "data is " + postData);
                                              // The path is the base from getLeUrl for version 1.2
                                              // and orgId, followed by the forum and topic ids,
                                              // signed for a POST.
                                              String urlString = userSecurity.createAuthenticatedUri(getLeUrl("1.2",orgId)+"discussions/forums/" + forumId + "/topics/" + topicId
                                                      + "/posts/", "POST").toString();
                                              // The request runs on a worker thread; postData
                                              // hands its screen updates back to the UI thread.
                                              // Post stays off meanwhile, so a second tap cannot
                                              // send the same post twice.
                                              postBtn.setEnabled(false);
                                              new Thread(() -> postData(urlString, "POST", postData)).start();
                                          }
                                      }
                                  };
    
    /**
     * Sends content as JSON to urlString, on the calling worker thread. The result is 1 whenever a
     * response is read, whatever its status, and 0 on a protocol or I/O failure. The activity then
     * finishes in every case.
     */
    void postData(String urlString, String method, String content)
    {
        Intent resultIntent = new Intent();
        HttpParams myParams = new BasicHttpParams();
        // Both the connection and the socket read time out after 10000 ms; a timeout ends in the
        // IOException branch.
        HttpConnectionParams.setConnectionTimeout(myParams, 10000);
        HttpConnectionParams.setSoTimeout(myParams, 10000);
        HttpClient httpclient = new DefaultHttpClient(myParams);
        // Prepare a request object
        HttpPost httppost = null;
        HttpResponse response;
        try
        {
            httppost = new HttpPost(urlString);
            httppost.setHeader("Content-type", "application/json");
            // The body is encoded as UTF-8, so non-ASCII text in the subject or message is sent as
            // written.
            StringEntity se = new StringEntity(content, "UTF-8");
            se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
            httppost.setEntity(se);
            response = httpclient.execute(httppost);
            // Reading the whole response body consumes the entity; the body is only logged below.
            String responseBody = EntityUtils.toString(response.getEntity());
            // Only a 200 answer hides the progress bar and shows the confirmation toast. These
            // updates go through runOnUiThread because this code runs on the worker thread. Any
            // other status still counts as a response.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, "Reply Successfull",Toast.LENGTH_SHORT).show();
                });
            }
            Log.i("tag", responseBody);
            setResult(1, resultIntent);
        }
        catch (ClientProtocolException e)
        {
            setResult(0, resultIntent);
        }
        catch (IOException e)
        {
            setResult(0, resultIntent);
        }
        // finish is posted to the UI thread from the worker. The disabled Post button is not
        // turned back on, because the screen closes.
        runOnUiThread(this::finish);
    }
    
    private void setPostDetails(Posts.Post post)
    {
        if (post != null)
        {
            progressBar.setVisibility(View.VISIBLE);
            // The picture URL uses the userId field set in onCreate, not the post argument, and is
            // signed for a GET.
            String userPicUrl = userSecurity.createAuthenticatedUri("/d2l/api/lp/1.2/profile/user/" + userId + "/image", "GET").toString();
            userPic.setTag(userPicUrl);
            Log.d("Post","use pic url "+userPicUrl);
            Utils.displayImage(userPicUrl, context, userPic, thumbnailSize);
            title.setText(post.getSubject());
            try
            {
                // A date that does not match inputFormat throws a ParseException, which leaves the
                // date text as the layout set it.
                Date streamDate = inputFormat.parse(post.getDatePosted());
                publishDate.setText(outputFormat.format(streamDate));
            }
            catch (ParseException e)
            {
            }
            // The message is HTML, so Html.fromHtml renders its markup as styled text rather than
            // showing raw tags.
            message.setText(Html.fromHtml(post.getMessage().getHtml()));
        }        
        // This runs even when post is null, so the progress bar shown above is always turned off
        // again.
        progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Declared after setPostDetails, but as a field initializer it is built with the activity,
     * before onCreate runs. It gives square thumbnails of 36 times the density, truncated; at
     * density 2.0 that is 72 px.
     */
    private Utils.ImageConfig thumbnailSize = new Utils.ImageConfig()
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
    
}
