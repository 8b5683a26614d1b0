/*
 * Lets the user write a message and share it to Facebook, either as a photo upload or as a feed
 * post built from the launching intent's extras. onCreate copies the extras, switches the screen
 * to image or link mode, and on first creation makes sure an active Facebook session exists and is
 * being opened. The session callback, the share callback and the photo fetch task each receive
 * this activity, and the package-private methods requestPublishPermission, enableInputs and
 * loadUserPhoto are the entry points open to them. post picks the upload or feed path by whether
 * an image URI was read, starts the request asynchronously and then finishes the activity.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.SessionLoginBehavior;
import com.pelvalia.player.PlayerSettings;
import com.pelvalia.player.R;
import com.pelvalia.util.ImageLoader;
import com.pelvalia.util.IntentUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareOnFacebookActivity extends Activity {

	 protected static final String LOG_TAG = ShareOnFacebookActivity.class.getSimpleName();
	   
	   private Button postButton;
	   private View linkLayout;
	   private EditText messageInput;
	   private ImageView imageToShare;
	   private TextView linkText;
	   private TextView windowTitle;
	   private TextView linkTitle;
	   private TextView linkDescription;
	   
	   private Uri imageUri;
	   private Bitmap bitmap;
	   private Bundle extras;
	   private boolean showDescription;
	   
	   /**
	    * One callback object, created with this activity, receives the result of both the feed
	    * post and the photo upload.
	    */
	   private Request.Callback shareCallback = new ShareCallback(this);

	   @Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      // Forwards login and permission results to the active session; without this the session
	      // never learns the outcome of the Facebook login screens. None is left when the process
	      // was killed during login and the activity recreated from saved state.
	      if (Session.getActiveSession() != null) {
	         Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	      }
	   }

	   @Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.layar_activity_share_on_facebook);

	      // Extras are copied into a bundle of our own, so later lookups never meet a null bundle;
	      // it stays empty when the intent has no extras.
	      extras = new Bundle();
	      Bundle intentExtras = getIntent().getExtras();
	      if (intentExtras != null) {
	         extras.putAll(intentExtras);
	      }
	      
	      // Defaults to true, so a link description is shown unless the caller passes false.
	      showDescription = extras.getBoolean("show_description", true);
	      
	      imageToShare = (ImageView)findViewById(R.id.share_on_facebook_image_to_share);
	      userPhoto = (ImageView)findViewById(R.id.share_on_facebook_user_photo);
	      postButton = (Button)findViewById(R.id.share_on_facebook_post);
	      windowTitle = (TextView) findViewById(R.id.share_on_facebook_window_title);
	      messageInput = (EditText)findViewById(R.id.share_on_facebook_message);
	      messageInput.setText(extras.getString("message"));
	      
	      linkLayout = findViewById(R.id.share_on_facebook_link_layout);
	      linkText = (TextView)findViewById(R.id.share_on_facebook_link);
	      linkTitle = (TextView)findViewById(R.id.share_on_facebook_link_title);
		  linkDescription = (TextView)findViewById(R.id.share_on_facebook_link_description);

	      // An image URI takes precedence: when both image_uri and link are present, the link
	      // preview is never built.
	      if (hasImageUri()) {
	         imageUri = extras.getParcelable("image_uri");
	         bitmap = loadImage(imageUri);
	      }
	      else if (hasNonEmptyExtra("link")) {
	         showLinkPreview(extras.getString("link"));
	      }

	      // Only on first creation; when recreated from saved state no session is created or
	      // opened here, and the checks below use whatever active session exists.
	      if (savedInstanceState == null) {
	         ensureSession();
	      }
	      
	      if (isSessionOpen(Session.getActiveSession())) {
	         loadUserPhoto();
	      }
	      
	      // Inputs are enabled here only if publish_actions is already granted; otherwise this
	      // call leaves them as they are.
	      if (hasPublishPermission(Session.getActiveSession())) {
	         enableInputs();
	      }
	   }

	   /**
	    * Called with the pressed button. The activity finishes right after the request starts, so
	    * the share result reaches shareCallback after finish; with an image URI but no bitmap only
	    * a toast is shown.
	    */
	   public void post(View button) {
	      if (imageUri == null) {
	         postFeed();
	      }
	      else {
	         uploadPhoto();
	      }
	      finish();
	   }

	   private void postFeed() {
	      // Starts from every intent extra, so keys such as link, title and description are sent
	      // as request parameters, with message replaced by the text as edited.
	      Bundle params = new Bundle(extras);
	      String message = messageInput.getText().toString();
	      params.putString("message", message);
	      
	      Session session = Session.getActiveSession();
	      // The constructor gets a null callback; shareCallback is attached on the next line
	      // before the request runs.
	      Request postRequest =
	                   new Request(session, "me/feed", params, HttpMethod.POST, null);

	      postRequest.setCallback(shareCallback);
	      postRequest.executeAsync();
	   }
	   
	   private void uploadPhoto() {
	      Session session = Session.getActiveSession();
	      // The bitmap is null if loadImage failed; then nothing is sent and the user is told.
	      if (bitmap == null) {
	         Toast.makeText(getApplicationContext(), R.string.share_on_facebook_no_image, Toast.LENGTH_SHORT).show();
	         return;
	      }
	      Request uploadRequest = Request.newUploadPhotoRequest(session, bitmap, shareCallback);
	      // The caption is added to the upload request's parameters after it is built, taken from
	      // the current text of the message field.
	      uploadRequest.getParameters().putString("message", messageInput.getText().toString());
	      uploadRequest.executeAsync();
	   }
	   
	   /**
	    * Besides reading the image, switches the screen into image mode: the link block is hidden
	    * and the title, button label and hint change.
	    */
	   private Bitmap loadImage(Uri imageUri) {   
	      linkLayout.setVisibility(View.GONE);
	      imageToShare.setVisibility(View.VISIBLE);
	      windowTitle.setText(R.string.share_on_facebook_write_post);
	      postButton.setText(R.string.share_on_facebook_post);
	      messageInput.setHint(R.string.share_on_facebook_whats_on_your_mind);
	      
	      // Stays null if the image cannot be read. The screen has already switched to image mode
	      // by then, and uploadPhoto tells the user instead of sending.
	      Bitmap bitmap = null;
	         try {
	            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
	            imageToShare.setImageBitmap(bitmap);
	         }
	         catch (FileNotFoundException e) {
	            Log.e(LOG_TAG, "Cannot access image via uri " + imageUri, e);
	         }
	         catch (IOException e) {
	            Log.e(LOG_TAG, "Cannot access image via uri " + imageUri, e);
	         }
	         return bitmap;
	   }
	   
	   /**
	    * Link mode: the title and the description are each hidden when their extra is missing or
	    * empty, and the description also when show_description is false.
	    */
	   private void showLinkPreview(String link) {

		   imageToShare.setVisibility(View.GONE);
		   linkLayout.setVisibility(View.VISIBLE);
		   
	      linkText.setText(link);
		
		   if (hasNonEmptyExtra("title")) {
			   String title = extras.getString("title");
			   linkTitle.setText(title);
		   } else {
			   linkTitle.setVisibility(View.GONE);
		   }
		
		   if (hasNonEmptyExtra("description") && showDescription) {
			   String description = extras.getString("description");
			   linkDescription.setText(description);
		   } else {
			   linkDescription.setVisibility(View.GONE);
		   }
	      
	      windowTitle.setText(R.string.share_on_facebook_share_link);
	      postButton.setText(R.string.share_on_facebook_share);
	      messageInput.setHint(R.string.share_on_facebook_add_your_thougth);
	   }

	   /**
	    * A missing or closed session is replaced by a new one registered as active. An already
	    * open session goes straight to the user photo and the publish permission step; any other
	    * is opened.
	    */
	   private void ensureSession() {

	      Session session = Session.getActiveSession();
	      if (session == null || session.isClosed()) {
	         session = createSession();
	         Session.setActiveSession(session);
	      }
	      
	      if (session.isOpened()) {
	         loadUserPhoto();
	         requestPublishPermission(session);
	      }
	      else {
	         openSession(session);
	      }
          
	   }

	   private Session createSession() {
	      // The application id comes from PlayerSettings, not from the manifest.
	      return new Session.Builder(this).setApplicationId( PlayerSettings.getInstance().getFacebookAppId() ).build();
	   }
	   
	   private void openSession(Session session) {
	      // When the Facebook app can handle a text share, the session is opened for read with no
	      // permissions; otherwise it is opened for publish with publish_actions. Both use single
	      // sign-on with fallback and report to a SessionStatusCallback.
	      if (canShareToFacebookApp()) {
	         session.openForRead(createOpenRequest(
	               new SessionStatusCallback(this)));   
	      }
	      else {
	         session.openForPublish(createPublishRequest(
	               new SessionStatusCallback(this)));   
	      }
	   }
	   

	   private OpenRequest createOpenRequest(Session.StatusCallback callback) {
	      OpenRequest request = new OpenRequest(this);
	      request.setCallback(callback);
	      request.setPermissions(Collections.<String>emptyList());
	      request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
	      return request;
	   }

	   private OpenRequest createPublishRequest(Session.StatusCallback callback) {
	      OpenRequest request = new OpenRequest(this);
	      request.setCallback(callback);
	      List<String> permissions = new ArrayList<String>(1);
	      permissions.add("publish_actions");
	      request.setPermissions(permissions);
	      request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);   
	      return request;
	   }
	   
	   /**
	    * If publish_actions is already granted the inputs are enabled at once; otherwise a
	    * permission request starts, and its result comes back through onActivityResult.
	    */
	   void requestPublishPermission(Session session) {
	      if (hasPublishPermission(session)) {
	         enableInputs();
	      }
	      else {
	         List<String> permissions = new ArrayList<String>(1);
	         permissions.add("publish_actions");
	         session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, permissions));   
	      }
	   }
	   
	   // True when the Facebook app can handle a plain-text share
	   private boolean canShareToFacebookApp() {
	      Intent intent = new Intent(Intent.ACTION_SEND);
	      intent.setType("text/plain");
	      return IntentUtils.findActivityInPackage(this, intent, "com.facebook.katana") != null;
	   }
	   
	   private boolean hasImageUri() {
	      return extras.containsKey("image_uri");
	   }

	   void enableInputs() {
	      postButton.setEnabled(true);
	      messageInput.setEnabled(true);
	   }

	   private static boolean isSessionOpen(Session session) {
	      return session != null && session.isOpened();
	   }

	   /**
	    * A null session counts as having no permission; otherwise the result is whether the
	    * session's permission list contains publish_actions.
	    */
	   private static boolean hasPublishPermission(Session session) {
	      if ( session == null )
	          return false;
	      List<String> permissions = session.getPermissions();
	      return permissions.contains("publish_actions");
	   }
	   
	   final void loadUserPhoto() {
	      // With no stored photo URL a FetchUserPhotoTask is started with this activity; otherwise
	      // the image loader shows the stored URL in userPhoto.
	      String photoUrl = PlayerSettings.getInstance().getFacebookPhotoUrl();
	      if ( photoUrl == null ) {
	         final FetchUserPhotoTask fetchTask = new FetchUserPhotoTask(this);
	         fetchTask.execute();
	      }
	      else {
	         ImageLoader.getInstance().getImageCache().displayImage( photoUrl, userPhoto);
	      }
	   }

	   /**
	    * False for a missing key, a null value or an empty string; Bundle.getString also returns
	    * null when the value stored under the key is not a String.
	    */
	   private boolean hasNonEmptyExtra(String name) {
	      String data = extras.getString(name);
	      return data != null && data.length() > 0;
	   }
	   
	   /**
	    * Package-private unlike the other views; set in onCreate and filled by loadUserPhoto.
	    */
	   ImageView userPhoto;
}
