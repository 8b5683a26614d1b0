/*
 * Turns a list of Counselor objects into list rows. getView reuses or inflates a row layout,
 * writes the counselor's full name in a fixed color, and loads the thumbnail URL into the row's
 * image at a size set by screen resolution. It then returns the row as given back by the hosting
 * BaseActivity's getCustomRow. The list is kept by reference, so getCount and getItem follow the
 * caller's list.
 */
package com.talredex.Mirivex.Admissions.Counselor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talredex.Mirivex.Admissions.Counselor.Model.Counselor;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;

public class CounselorListAdapter extends BaseAdapter
{
	private Activity context;
	private int bottomBarType;
	private ArrayList<Counselor> list = new ArrayList<Counselor>();
	/**
	 * Thumbnail size in pixels, without a fixed aspect ratio: 75 wide by 98 high on high
	 * resolution and 38 by 49 on low resolution. Otherwise it is 50 by 65 times density, so a
	 * density of 1.5 gives 75 by 97 after truncation.
	 */
	private Utils.ImageConfig counselorSize = new Utils.ImageConfig(){
		@Override
		public boolean isFixAspect() {	return false; }
		@Override
		public int getHeight() 	{ return (ApplicationController.isHighResolution ? 98 : (ApplicationController.isLowResolution ? 49 : (int) (65 * ApplicationController.density))); }
		@Override
		public int getWidth() 	{ return (ApplicationController.isHighResolution ? 75 : (ApplicationController.isLowResolution ? 38 : (int) (50 * ApplicationController.density))); }		
	};
	
	/**
	 * activity must also be a BaseActivity, because getView casts it to one.
	 */
	public CounselorListAdapter(Activity activity, ArrayList<Counselor> list)
	{
		context = activity;
		this.list = list;
		bottomBarType =  ApplicationController.getBottomBarLayout(Utils.getUIChoice(context));
	}
	
	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0, so the id cannot tell rows apart; getItemGuid gives the
		// counselor's GUID for a position.
		return 0;
	}
	
	public String getItemGuid(int position)
	{
		return list.get(position).getIServGUID();
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView counselorName;
		View row;
		ImageView thumbnail;

		if(convertView==null)
		{
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setLayoutParams(new AbsListView.LayoutParams(100, 100));
		    LayoutInflater inflater =context.getLayoutInflater();
			row=inflater.inflate(R.layout.admissions_counselor_counselorlistadapter_row, null);
		}
		else
		{
			row =(View)convertView;
		}

		counselorName = (TextView)row.findViewById(R.id.admissions_counselorlistadapter_row_counselorname);
		counselorName.setTextColor(context.getResources().getColor(R.color.counselorgrid));
		
		counselorName.setText(list.get(position).getFullName());
		thumbnail = (ImageView)row.findViewById(R.id.admissions_counselorlistadapter_row_thumbnail);
		
		String url = list.get(position).getImgThumbnail();
		
		// The tag records which URL this image view was last bound to, so a reused row carries the
		// URL of its current position.
		thumbnail.setTag(url);	
					
		Utils.displayImage(url, context, thumbnail, counselorSize);
		
		return ((BaseActivity)context).getCustomRow(context, row);
	}	
}
