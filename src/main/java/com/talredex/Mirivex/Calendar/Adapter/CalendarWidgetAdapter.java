/*
 * Shows one month as a grid of day buttons, with weeks starting on Monday, and marks the days that
 * have events. The constructor truncates the given date to midnight, builds a MonthDisplayHelper
 * for that month and fills a 6 by 7 cell array in initCells, reusing one Calendar for every cell
 * date. getView maps a position to a cell and colors it by month and event state. It also attaches
 * a click handler that shares currentActiveButton with getView: the requested date's button starts
 * highlighted, and clicking another event day moves the highlight and reports that day's date to
 * the listener.
 */
package com.talredex.Mirivex.Calendar.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.MonthDisplayHelper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Calendar.Model.DayEventCount;
import com.talredex.Mirivex.Common.Activity.BaseActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarWidgetAdapter extends BaseAdapter {
	
	Calendar calendar;
	/**
	 * Each row is a week and each column a weekday, so position 15 maps to cells[2][1].
	 */
	private CalendarCell cells[][] = new CalendarCell[6][7];
	private Activity context;
	private int imageHeight;
	private int imageWidth,screenWidth,screenHeight;
	private MonthDisplayHelper helper;
	/**
	 * Button currently drawn with the selected background; getView sets it for the requested date,
	 * and the click handler updates it.
	 */
	private Button currentActiveButton;
	/**
	 * The given date at midnight. Milliseconds are not cleared, but every cell date comes from the
	 * same Calendar and keeps the same milliseconds, so equals can still match.
	 */
	private Date requiredDate;
	private List<DayEventCount> dayEventCounts;
	
	private OnCalendarCellClicked listener;
	
	public interface OnCalendarCellClicked{
		void onCalendarCellClicked(Date date);
	}

	public CalendarWidgetAdapter(Context context, Date date, List<DayEventCount> dayEventCounts, OnCalendarCellClicked listener) {
		
		this.calendar = Calendar.getInstance();
		this.context = (Activity) context;
		this.calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		this.requiredDate = calendar.getTime();
		this.dayEventCounts = dayEventCounts;

		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();  
		screenHeight = display.getHeight(); 
		imageHeight = screenHeight / 6;
		imageWidth = screenWidth / 7;
		
		// 2 is Calendar.MONDAY, the first day of each week row.
		helper = new MonthDisplayHelper(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), 2);
		
		initCells();
		
    	// listener must be non-null before any cell with events is clicked, because the click
    	// handler calls it without a check.
    	this.listener = listener;
	}

	private void initCells() {
		
        for (int week = 0; week < cells.length; ++week) {
            int[] digits = helper.getDigitsForRow(week);
            
            for (int day = 0; day < digits.length; ++day) {            	
            	
                if (helper.isWithinCurrentMonth(week, day)) {
                	cells[week][day] = new CalendarCell(digits[day], true);
                	calendar.set(Calendar.DAY_OF_MONTH, cells[week][day].day);
                	calendar.set(Calendar.HOUR_OF_DAY, 0);
                	calendar.set(Calendar.MINUTE, 0);
                	calendar.set(Calendar.SECOND, 0);
                	cells[week][day].date = calendar.getTime();
                	
                	// An entry matches on day of month alone, and the first match ends the search;
                	// for example, an entry dated the 5th marks cell 5.
                	for(DayEventCount dayEventCount: this.dayEventCounts) {                		                		
                		Calendar tempCalendar = Calendar.getInstance();
                		tempCalendar.setTime(dayEventCount.getDate());
                		if(tempCalendar.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {  
                			cells[week][day].isEventsAvaliable = true;
                			break;
                		}                		
                	}                	                	
                }
                else {
                	// Cells from the neighboring months get no date and never show events.
                	cells[week][day] = new CalendarCell(digits[day]);
                }
            }
        }		
	}

	public int getCount() {
		// Six rows are shown only when the sixth row starts inside this month. A month whose last
		// day falls in the fifth row shows 35 cells.
		return (cells[5][0].isThisMonth) ? 42 : 35;
	}

	public Object getItem(int position) {
		return cells[position / 7][position % 7];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Button btnDateCell;

		if (convertView == null) {
			btnDateCell = new Button(context);
		} else {
			btnDateCell = ((Button) convertView);
		}
		btnDateCell.setId(R.id.calendar_btn_cell);
		
		CalendarCell cell = cells[position / 7][position % 7];
		btnDateCell.setText(""+cell.day);
		btnDateCell.setBackgroundResource(R.drawable.cell_bg);
		btnDateCell.setTag(cell);		
		
		
		if(cell.isThisMonth) {
			btnDateCell.setTextColor(Color.rgb(80, 90, 130));
		}
		else {
			btnDateCell.setTextColor(Color.GRAY);
		}

		if(cell.isEventsAvaliable) {
			btnDateCell.setBackgroundResource(R.drawable.cell_bg1);
			// cell.date is always set here, because only in-month cells can have events.
			if(cell.date.equals(this.requiredDate)) {
				btnDateCell.setBackgroundResource(R.drawable.cell_bg2);
				this.currentActiveButton = btnDateCell;				
			}
		}
				
		// Restores the old selection to the plain event background, then selects the clicked cell
		// if it has events. Otherwise it redraws the old selection highlighted, so clicks on days
		// without events change nothing and never reach listener.
		btnDateCell.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if(currentActiveButton != null) {
					CalendarCell currentCell = ((CalendarCell) currentActiveButton.getTag());
					if(currentCell.isEventsAvaliable) {
						currentActiveButton.setBackgroundResource(R.drawable.cell_bg1);
					}
				}				
				
				CalendarCell cell = ((CalendarCell) v.getTag());
				
				if(cell.isEventsAvaliable) {
					((Button)v).setBackgroundResource(R.drawable.cell_bg2);
					listener.onCalendarCellClicked(cell.date);
					currentActiveButton = (Button)v;
				}
				else {
					// keep the previously selected day highlighted
					if(currentActiveButton != null)
						currentActiveButton.setBackgroundResource(R.drawable.cell_bg2);	
				}
			}
		});	
		
		// Width is always a seventh of the screen, for example 1080 / 7 = 154 pixels; height is a
		// fixed pixel value chosen by resolution flag.
		if(ApplicationController.isXXHighResolution) {
			btnDateCell.setLayoutParams(new AbsListView.LayoutParams(imageWidth,90));
		}
		else if(ApplicationController.isXHighResolution) {
			btnDateCell.setLayoutParams(new AbsListView.LayoutParams(imageWidth,80));
		}
		else if(ApplicationController.isHighResolution) {
			btnDateCell.setLayoutParams(new AbsListView.LayoutParams(imageWidth,50));
		}
		else {
			btnDateCell.setLayoutParams(new AbsListView.LayoutParams(imageWidth,30));
		}
		
		btnDateCell.setTypeface(Typeface.DEFAULT_BOLD);
		btnDateCell.measure(screenWidth, screenHeight);
		btnDateCell.setPadding(0, 0, 0, Utils.dipConverter(context, 2.0F));
		btnDateCell.setTextSize(12);

		// context must be a BaseActivity; the grid shows the button that getCustomButton returns.
		return ((BaseActivity)context).getCustomButton(context,btnDateCell);
	}
	
	private class CalendarCell {
		public int day;
		public boolean isThisMonth;
		public boolean isEventsAvaliable;
		public boolean isCellClicked;
		public Date date;

		public CalendarCell(int day) {			
			this.day = day;
			isThisMonth = false;
		}

		public CalendarCell(int day, boolean isThisMonth) {
			this.day = day;
			this.isThisMonth = isThisMonth;
		}
	}
}
