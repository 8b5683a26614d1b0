package com.talredex.Mirivex.Desire2Learn.Activity;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alleria.idkeyauth.D2LOperationSecurity;
import com.google.gson.reflect.TypeToken;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Desire2Learn.Model.Classlist;
import com.talredex.Mirivex.Desire2Learn.Model.GradeValue;
import com.talredex.Mirivex.Desire2Learn.Model.UserProfile;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonListRetreivedListener;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This Activity retreives the data from the Profile API used to populate the Profile UI.
 *
 */
public class D2LProfile extends BaseDesire2Learn implements OnGsonRetreivedListener{

	/*highlight top corner colors to apply backgruond to table layout profile and grades in profiletab layout*/
	private static int[] highlightColors = {0xFFFFFFFF, 0xFFF5F5F5, 0xFFCCCCCC};
	/*Layoutinflater to inflater various layouts*/
	private LayoutInflater inflater;
	/*Relative layouts to display profile and grade info*/
	private RelativeLayout profileView, tableView;
	/*Imageview to display profile track avatar*/
	private ImageView profilePic;
	/*bject user to retreive profile from http*/
	private UserProfile userProfile;
	/*percomputer current log in profile object from d2lclasslist selection*/
	private Classlist.Member profile;
	/*profile display name, email and the profile and grades tabs*/
	private TextView profileName, profileMail, profileTab, gradesTab;
	/*table layout to display the list of grade values*/
	private TableLayout tableLayout;
	/*array list to hold list of grade value for the tracked computer login profile*/
	private ArrayList<GradeValue> gradeValues=new ArrayList<GradeValue>();
	/*students profile id past into call by identifier to retreive grade values and list*/
	private String studentId=null;
	/*gradevalue adapter objects for grade table to act as a custom adapter*/
	private GradeRowAdapter gradeValueAdapter;
	/*tab suubheader layout for profiletableview and grades tableview*/
	private LinearLayout profileTabLayout,profileTableLayout,tableHeader;
	/*gradient color for display*/
	private int[] gradientColors={0xFFF5F5F5, 0xfff0f0f0, 0xff7f7f7f};


	/*ask for data for the tab resources*/
	private DownloadOrRetreiveTask downloadTask;
	/*Relative layout to display the list of profile items*/
	private RelativeLayout profileInfoLayout;

	private String profileId;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		subheader.setVisibility(View.VISIBLE);

		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		profileView=(RelativeLayout) inflater.inflate(R.layout.d2l_profile_header, null);

		profilePic=(ImageView) profileView.findViewById(R.id.d2l_profile_pic);
		profileName=(TextView) profileView.findViewById(R.id.d2l_profile_name);
		profileMail=(TextView) profileView.findViewById(R.id.d2l_profile_email);
		profile=(Classlist.Member) getIntent().getParcelableExtra("profile");
		profileInfoLayout=(RelativeLayout) profileView.findViewById(R.id.d2l_profile_infolayout);
		profileTableLayout=(LinearLayout) profileView.findViewById(R.id.d2l_profiletable);

		profileTabLayout=(LinearLayout) inflater.inflate(R.layout.d2l_profile_tablayout, null);
		profileTab=(TextView) profileTabLayout.findViewById(R.id.d2l_profiletab);
		profileTab.setOnClickListener(tabListener);
		gradesTab=(TextView) profileTabLayout.findViewById(R.id.d2l_gradestab);
		gradesTab.setOnClickListener(tabListener);
		gradesTab.setBackgroundDrawable(getRightCornerRow());

		// The profile tab starts highlighted; gradientColors is restored afterwards so later row
		// drawables do not pick up the highlight.
		setGradientColors(highlightColors);
		profileTab.setBackgroundDrawable(getLeftCornerRow());

		setGradientColors(gradientColors);

		// The tab bar is 30dp tall and as wide as its parent.
		profileTabLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Utils.dipConverter(context, 30.0F)));

		profileTabLayout.setVisibility(View.VISIBLE);
		subheader.addView(profileTabLayout);

		// Without a "profile" extra, profileId and studentId stay null and the header is not
		// filled.
		if(profile != null){

			profileId=profile.getProfileIdentifier();
			studentId=profile.getIdentifier();
			setActivityTitle(profile.getDisplayName());
			setProfileHeader();
			setGradientColors(highlightColors);
			profileTab.setBackgroundDrawable(getLeftCornerRow());

			setGradientColors(gradientColors);
			gradesTab.setBackgroundDrawable(getRightCornerRow());
		}

		listLayout.addView(profileView);

		tableView=(RelativeLayout)inflater.inflate(R.layout.d2lgrades_main, null);

		tableHeader=(LinearLayout) tableView.findViewById(R.id.d2l_grades_tableheader);

		tableLayout=(TableLayout) tableView.findViewById(R.id.d2lgrades_table_layout);

		// The grade header stays hidden until a non-empty grade list arrives.
		tableHeader.setVisibility(View.GONE);



	}

	//profile header View depending on the Logged In Profile track from D2lLogin

	private void setProfileHeader(){

		profileName.setText(profile.getDisplayName());

		Log.d("D2LProfile", "email "+profile.getEmail());
		profileMail.setText(profile.getEmail());

		// The image URL is the profile endpoint plus profileId plus "/image", signed for GET.
		String profilePicUrl=userSecurity.createAuthenticatedUri(getResources().getString(R.string.d2lprofile)+profileId+"/image", "GET").toString();
		profilePic.setTag(profilePicUrl);

		Utils.displayImage(profilePicUrl, context, profilePic, thumbnailSize);

	}

	/**
	 * profile image size.
	 */
	private Utils.ImageConfig thumbnailSize=new Utils.ImageConfig(){
		public boolean isFixAspect(){
			return false;
		}

		public int getWidth(){
			// 64dp scaled by density, e.g. 128 px at density 2.0.
			return (int)(64*(ApplicationController.density));
		}

		public int getHeight(){
			return (int)(64*(ApplicationController.density));
		}
	};

	/**
	 * On resume of the view retreive feeds or show avtivity before showing it to th user.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		retreiveFeed();
	}

	/**
	 * This function retreives the profile feed depending on the profileidentifier and 
	 * store it in hashmap and display on list.
	 */
	private void retreiveFeed(){
		progressBar.setVisibility(View.VISIBLE);

		// The first resume starts both downloads. Because userProfile is assigned before the
		// download finishes, every later resume re-renders the held object, unless the download
		// failed and onGsonReceived cleared it.
		if(userProfile == null){
			/*check for grades*/
			checkProfileGrade();

			/*retreive user profiles*/
			Uri userProfileUrl=userSecurity.createAuthenticatedUri(getResources().getString(R.string.d2lprofile)+profileId, "GET");
			userProfile=new UserProfile();
			// Cache and request keys include profileId, so each profile is stored separately.
			downloadTask=new DownloadOrRetreiveTask(this, "d2luserprofile"+profileId, null, "d2luserprofile"+profileId, userProfileUrl.toString(), userProfile, UserProfile.class, false, this);
			downloadTask.setStatusRequired(true);
			downloadTask.execute();

		}else{
			/*set profile table layout*/
			onGsonReceived(userProfile, 200);
		}
	}

	/**
	 * Retreive list of Grades fo the current Loged In Profile track in D2LLogin.
	 */
	private void checkProfileGrade(){
		// Grades are downloaded only while the list is empty. An empty result means they are
		// requested again on every resume.
		if(gradeValues.isEmpty()){
			/*progress bar visibiloty to VISIBLE*/
			progressBar.setVisibility(View.VISIBLE);
			/*grades of the given student if one is set, otherwise the default grade values url*/
			String accessurl =getResources().getString(R.string.d2lle)+orgId+((studentId != null)?("/grades/values/"+studentId+"/"):getResources().getString(R.string.d2lgradeValuesUrl));

			Uri gradesUrl=userSecurity.createAuthenticatedUri(accessurl, "GET");

			Type gradeValueList=new TypeToken<ArrayList<GradeValue>>(){}.getType();
			/*donwnload the list of grasde for the profiletrack*/
			downloadTask=new DownloadOrRetreiveTask(this, "d2lgradevalues"+orgId+studentId, null, "d2lgradevalues"+orgId+studentId, gradesUrl.toString(), gradeValueList, false, gradesListener);
			downloadTask.setStatusRequired(true);
			downloadTask.execute();
		}else{
			gradesListener.onGsonListReceived(gradeValues,200);
		}
	}
	/**
	 * 
	 * 	The listener object for which gradelist are received and calls GradeAdapter to create Grade Table.
	 */
	private OnGsonListRetreivedListener gradesListener=new OnGsonListRetreivedListener(){

		/*no grade found for the user profile*/
		private boolean noGradesFound=true;


		@Override
		public void onGsonListReceived(ArrayList<?> modelData, int statusCode){

			int handleResult=userSecurity.handleResult(statusCode, null, null);
			if(handleResult == D2LOperationSecurity.RESULT_OKAY){

				// The list is cast without a check, so the download task must deliver GradeValue
				// items.
				gradeValues=(ArrayList<GradeValue>)modelData;
				/*if grade list is not found*/
				if((gradeValues == null)||(gradeValues.isEmpty())){
					noGradesFound=true;

				} else{
					noGradesFound=false;
					/*make table header visible to show list of items*/
					tableHeader.setVisibility(View.VISIBLE);

					setGradesValues(gradeValues);

				}
			} else if (handleResult == D2LOperationSecurity.RESULT_INVALID_KEYS){
				// After a logout the no-grades message is not shown.
				noGradesFound = false;
				logout();
			}else if (handleResult == D2LOperationSecurity.RESULT_NO_PERMISSION){
				//failed
				progressBar.setVisibility(View.GONE);
			}
			// This runs when the list is null or empty, or when handleResult is neither 1 nor 2.
			// The flag is reset once the message is shown.
			if(noGradesFound){

				noGradesFound=false;
				progressBar.setVisibility(View.GONE);

				String noGradesText = getResources().getString(R.string.d2lnogradesfound);
				// A specific student gets a different message from the default grade values call.
				if(studentId != null){
					noGradesText = "No Grades Associated With this User";
				}
				((TextView)tableView.findViewById(R.id.d2l_grades_nogradeslabel)).setText(noGradesText);

			}

		}

		@Override
		public ArrayList<? extends Parcelable> getModelList(){
			return gradeValues;
		}

		@Override
		public Parcelable.Creator getModelCreator(){
			return GradeValue.CREATOR;
		}
	};
	/*
	 * Listener for tab click call back to make diffferent views visible and invisible
	 * 
	 */
	private View.OnClickListener tabListener=new View.OnClickListener(){

		@Override
		public void onClick(View view){
			TextView selTab=(TextView)view;
			// setGradientColors changes shared state that the next corner drawable reads, so the
			// selected tab's drawable is built right after highlightColors and the other tab's
			// after gradientColors.
			setGradientColors(highlightColors);
			/*if profile is selected show profileview and graview visibility as false*/
			if(selTab.getText().equals("Profile")){
				profileTab.setBackgroundDrawable(getLeftCornerRow());
				setGradientColors(gradientColors);
				gradesTab.setBackgroundDrawable(getRightCornerRow());

				profileView.setVisibility(View.VISIBLE);
				tableView.setVisibility(View.INVISIBLE);

				// listLayout holds only one view at a time, either the profile view or the grade
				// table.
				listLayout.removeAllViews();
				listLayout.addView(profileView);
				/*show grade table and hide the profile view*/
			}else if((selTab.getText().toString()).equals("Grades")){

				tableView.setVisibility(View.VISIBLE);
				profileView.setVisibility(View.INVISIBLE);

				listLayout.removeAllViews();

				listLayout.addView(tableView);

				gradesTab.setBackgroundDrawable(getRightCornerRow());

				setGradientColors(gradientColors);
				profileTab.setBackgroundDrawable(getLeftCornerRow());
			}
		}
	};


	/**
	 * On call back.
	 *
	 * @param object the object
	 * @param statusCode the status code
	 */
	@Override
	public void onGsonReceived(Object object, int statusCode){
		// Result 1 renders the profile, 2 logs out, 4 only hides the progress bar, 0 does nothing,
		// and any other value shows dialog 1.
		int handleResult=userSecurity.handleResult(statusCode, null, null);
		// A failed download leaves no profile, so the next resume asks for it again.
		if(handleResult != D2LOperationSecurity.RESULT_OKAY) userProfile=null;
		if(handleResult == D2LOperationSecurity.RESULT_OKAY){

			userProfile=(UserProfile)object;
			// A null profile leaves the progress bar visible.
			if(userProfile != null){
				/*Prepare Profile headers and content*/
				setList(userProfile);
				progressBar.setVisibility(View.GONE);
			}
		}else if(handleResult == D2LOperationSecurity.RESULT_INVALID_KEYS){
			logout();
		}else if (handleResult == D2LOperationSecurity.RESULT_NO_PERMISSION){
			//failed
			progressBar.setVisibility(View.GONE);
		} else if(handleResult != D2LOperationSecurity.RESULT_RETRY){
			showDialog(1);
		}
	}
	/**
	 * Sets the profile data and adds into list and calls addRow.
	 *
	 *@param userProfile the user profile
	 */

	private void setList(UserProfile userProfile){
		Method[] methods=UserProfile.class.getMethods();

		profileTableLayout.removeAllViews();

		String key=null;
		Object value=null;
		LinkedHashMap<String, String> profileItems=new LinkedHashMap<String, String>();

		for(Method method : methods){
			try{
				String methName=method.getName();
				if(methName.startsWith("getSocialMediaUrls")){
					List<UserProfile.SocialMediaUrls> mediaUrls=(ArrayList<UserProfile.SocialMediaUrls>)method.invoke(userProfile);
					for(UserProfile.SocialMediaUrls media:mediaUrls){
						Method[] mediaMethods=UserProfile.SocialMediaUrls.class.getMethods();
						for(Method mediaMethod:mediaMethods){
							if(mediaMethod.getName().startsWith("getName")){
								key=(String)mediaMethod.invoke(media);
							}
							// value keeps its earlier content for methods other than getUrl, so
							// the URL found in this loop is still set when the put below runs.
							value=(mediaMethod.getName().startsWith("getUrl"))?(String)mediaMethod.invoke(media):value;
						}
						if((value != null) && (!value.equals("")))
							profileItems.put(key, value.toString());
					}
				}else{
					// getClass is inherited from Object and is not profile data.
					if(!methName.startsWith("getClass")){
						if(methName.startsWith("get")){
							// The row header is the getter name without "get", e.g. getFirstName
							// becomes "FirstName". getMethods returns methods in no fixed order,
							// so the row order is not guaranteed.
							key=methName.substring(3);
							value=method.invoke(userProfile);
							// Null or empty fields get no row.
							if((value == null) || (value.equals(""))){
								continue;
							}
							profileItems.put(key, value.toString());
						}
					}
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(IllegalAccessException e){
				e.printStackTrace();
			}catch(InvocationTargetException e){
				e.printStackTrace();
			}
		}
		Drawable bg;
		int len=profileItems.size();
		Object[] keys=profileItems.keySet().toArray();
		for(int i=0; i < len; i++){
			// One item gets the single-row background; otherwise the first gets the top row, the
			// last the bottom row and the rest the middle row. With 3 items: top, middle, bottom.
			bg=((len == 1)?getSingleRow():(i == 0)?getTopRow():(i == (len - 1))?getBottomRow():getMiddleRow());
			addRowtoList(keys[i].toString(), profileItems.get(keys[i]), bg);
		}
	}

	/**
	 * Adds the row to list once the feed are received. This functions displays table layout depending on the view.
	 *
	 * @param key the key
	 * @param value the value
	 * @param background the background
	 */
	private void addRowtoList(String key, String value, Drawable background){

		View profileRow=inflater.inflate(R.layout.d2l_profile_row, null);

		profileRow.setBackgroundDrawable(background);
		((TextView)profileRow.findViewById(R.id.d2l_profile_row_header)).setText(key);
		((TextView)profileRow.findViewById(R.id.d2l_profile_row_value)).setText(value);

		profileTableLayout.addView(profileRow);

	}



	/**
	 * 
	 * 	Fills the grade table with rows from a GradeRowAdapter.
	 *@param values the grade values to set adapter table items*/


	private void setGradesValues(ArrayList<GradeValue> values){

		tableHeader.setBackgroundDrawable(getTopRow());

		tableLayout.removeAllViews();
		gradeValueAdapter=new GradeRowAdapter(context, R.layout.d2l_grades_row_main, values);
		int size=gradeValueAdapter.getCount();
		for(int i=0; i < size; i++){

			View v=gradeValueAdapter.getView(i, null, null);
			tableLayout.addView(v);

		}
		// The closing bottom-row strip is added only when there are grade rows.
		if(size > 0){
			setGradientColors(gradientColors);
			LinearLayout bottomRow=new LinearLayout(context);
			// The closing strip is 40dp tall.
			bottomRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Utils.dipConverter(context, 40.0F)));
			bottomRow.setBackgroundDrawable(getBottomRow());
			tableLayout.addView(bottomRow);
		}


		progressBar.setVisibility(View.GONE);

	}

	private class GradeRowAdapter extends ArrayAdapter<GradeValue>{

		private int layoutId;

		public GradeRowAdapter(Context context, int textViewResourceId, List<GradeValue> objects){
			super(context, textViewResourceId, objects);
			layoutId=textViewResourceId;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){

			// setGradesValues always passes null, so every row is newly inflated and gets the
			// middle-row background built with highlightColors.
			if(convertView == null){
				convertView=inflater.inflate(layoutId, null);
				setGradientColors(highlightColors);
				convertView.setBackgroundDrawable(getMiddleRow());

			}
			String tempPercentage = null;
			int index;
			float gradedValue, gradeBase;
			GradeValue gradeValue=getItem(position);
			TextView gradeItemTv=(TextView)convertView.findViewById(R.id.d2l_grades_gradeitemlabel);
			TextView pointTv=(TextView)convertView.findViewById(R.id.d2l_grades_pointslabel);
			TextView gradeTv=(TextView)convertView.findViewById(R.id.d2l_grades_gradelabel);

			// A display grade that is not a number "/" a number, such as an ungraded "- / 10", gets
			// no percentage or pass/fail text.
			if(gradeValue.getDisplayGrade().matches("\\s*-?\\d*\\.?\\d+\\s*/\\s*-?\\d*\\.?\\d+\\s*")){
				index = gradeValue.getDisplayGrade().indexOf("/");
				gradedValue = Float.parseFloat(gradeValue.getDisplayGrade().substring(0, index).trim());
				gradeBase = Float.parseFloat(gradeValue.getDisplayGrade().substring(index + 1).trim());
				//type 2 is shown as pass/fail
				if(gradeValue.getGradeObjType() == 2){
					// Pass needs the score to equal the base exactly: "1/1" is Pass, "0/1" is
					// Fail.
					if(gradedValue == gradeBase){
						tempPercentage = "Pass";
					}else{
						tempPercentage = "Fail";
					}
				}else{
					//calculate percentage
					if(gradeBase != 0){
						// The percentage is truncated by the int cast: "45/50" shows 90%, "2/3"
						// shows 66%. A base of 0 leaves the grade column empty.
						tempPercentage = (int)(gradedValue*100/gradeBase) + "%";
					}
				}
			}
			
			gradeItemTv.setText(gradeValue.getGradeObjName());
			pointTv.setText(gradeValue.getDisplayGrade());
			gradeTv.setText((tempPercentage == null)?"":tempPercentage);

			return convertView;
		}

	}


}
