/*
 * Lays out one month as a grid of day buttons for a RecyclerView, marking days with events, today
 * and a requested date. The constructor builds a 6-by-7 table of CalendarCell objects from
 * MonthDisplayHelper and the event list, and onBindViewHolder later reads that table by position.
 * A selected day is shown by the gray background of the layout that wraps its button, and
 * currentActiveButton records which button has it so a later click or bind can clear it. Taps pass
 * the cell's date to OnCalendarCellClicked.
 */
package com.talredex.Mirivex.Calendar.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.MonthDisplayHelper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Calendar.Model.DayEventCount;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class CalendarViewAdapter extends RecyclerView.Adapter<CalendarViewAdapter.RecyclerViewHolder> {

    /**
     * Shared working calendar: the constructor moves it to the requested month, and initCells then
     * changes its day field cell by cell.
     */
    private Calendar calendar = Calendar.getInstance();
    private Date today;
    private Date requiredDate;
    private OnCalendarCellClicked listener;
    private int grayColor = Color.parseColor("#EBEBF0");
    private MonthDisplayHelper helper;
    /**
     * Row-major weeks: grid position p maps to cells[p / 7][p % 7].
     */
    private CalendarCell[][] cells = new CalendarCell[6][7];
    private List<DayEventCount> dayEventCounts;
    /**
     * Button whose parent layout has the gray highlight; null until a cell is highlighted.
     */
    private Button currentActiveButton;
    private int screenWidth, screenHeight, imageWidth, currentMonth;

    public CalendarViewAdapter(Context context, Date date, List<DayEventCount> dayEventCounts, OnCalendarCellClicked listener, int currentMonth) {
        this.currentMonth = currentMonth;
        // Runs before setTime(date) replaces the calendar's moment, so today holds the current
        // time, not the passed date.
        today = calendar.getTime();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        requiredDate = calendar.getTime();
        this.dayEventCounts = dayEventCounts;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Each cell is one seventh of the display width in pixels; a 1080-pixel screen gives 154
        // by integer division.
        imageWidth = screenWidth / 7;
        // The last argument, Calendar.SUNDAY (1), makes column 0 Sunday.
        helper = new MonthDisplayHelper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
        initCells();
        this.listener = listener;
        currentActiveButton = null;
    }

    /**
     * In-month cells get a date with hour, minute and second zeroed, plus an event flag. Days from
     * neighbouring months keep only their day number, and their date stays null.
     */
    private void initCells() {
        for (int r = 0; r < cells.length; r++) {
            int[] digits = helper.getDigitsForRow(r);
            for (int i = 0; i < digits.length; i++) {
                if (helper.isWithinCurrentMonth(r, i)) {
                    cells[r][i] = new CalendarCell(digits[i], true);
                    // construct cell's date
                    calendar.set(Calendar.DATE, cells[r][i].day);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    cells[r][i].date = calendar.getTime();
                    // Compares only the day of the month, not the month or year, and stops at the
                    // first matching event.
                    for (DayEventCount count : dayEventCounts) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(count.getDate());
                        if (cal.get(Calendar.DATE) == calendar.get(Calendar.DATE)) {
                            cells[r][i].isEventsAvaliable = true;
                            break;
                        }
                    }
                } else {
                    cells[r][i] = new CalendarCell(digits[i]);
                }
            }
        }
    }

    @NonNull
    @Override
    public CalendarViewAdapter.RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The wrapping layout's background carries the selection highlight behind the button's own
        // drawable.
        LinearLayout layout = new LinearLayout(parent.getContext());
        Button button = new Button(parent.getContext());
        // The holder's constructor finds the button by this id, so it must be set before the
        // holder is built.
        button.setId(R.id.button);
        layout.addView(button);
        return new RecyclerViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull CalendarViewAdapter.RecyclerViewHolder holder, int position) {
        Button b = holder.button;
        b.setId(R.id.calendar_btn_cell);
        CalendarCell cell = cells[position / 7][position % 7];
        b.setText(String.valueOf(cell.day));
        b.setTag(cell);
        Timber.d("position: " + position + " cell: " + cell.toString());
        b.setTextColor(cell.isThisMonth ? Color.BLACK : Color.WHITE);
        // Only in-month cells have a date, so only they can be clicked.
        if (cell.date != null) {
            b.setOnClickListener(v -> {
                CalendarCell clickedCell = (CalendarCell) v.getTag();
                // Clears the old highlight first, so only one gray cell shows at a time.
                if (currentActiveButton != null) {
                    ((View) currentActiveButton.getParent()).setBackgroundColor(Color.TRANSPARENT);
                }
                listener.onCalendarCellClicked(clickedCell.date);
                currentActiveButton = b;
                ((View) b.getParent()).setBackgroundColor(grayColor);
            });
        }
        ((View) b.getParent()).setBackgroundColor(Color.TRANSPARENT);
        // The drawable is cell_bg by default, cell_bg1 on event days, current_day1 for today with
        // events and current_day for today without. Today matches on day of month and month only.
        b.setBackgroundResource(R.drawable.cell_bg);
        if (cell.isEventsAvaliable) {
            b.setBackgroundResource(R.drawable.cell_bg1);
            if (cell.date.getDate() == today.getDate() && cell.date.getMonth() == today.getMonth()) {
                b.setBackgroundResource(R.drawable.current_day1);
                // Today takes the highlight only when no other button has it.
                if (currentActiveButton == null) {
                    ((View) b.getParent()).setBackgroundColor(grayColor);
                    currentActiveButton = b;
                }
            }
        } else if ((cell.date != null) && (cell.date.getDate() == today.getDate()) && (cell.date.getMonth() == today.getMonth())) {
            b.setBackgroundResource(R.drawable.current_day);
            if (currentActiveButton == null) {
                ((View) b.getParent()).setBackgroundColor(grayColor);
                currentActiveButton = b;
            }
        }
        // Checked last, so a day matching the requested date's day of month takes the highlight
        // even from today.
        if ((cell.date != null) && cell.date.getDate() == requiredDate.getDate()) {
            if (currentActiveButton != null) {
                ((View) currentActiveButton.getParent()).setBackgroundColor(Color.TRANSPARENT);
            }
            ((View) b.getParent()).setBackgroundColor(grayColor);
            currentActiveButton = b;
        }
    }

    @Override
    public int getItemCount() {
        // Five weeks (35 cells) unless row 5 still starts inside the month. Example: a 31-day
        // month beginning on Saturday puts day 1 at index 6 and day 30 at index 35, which is row
        // 5, column 0, so 42 cells are shown.
        return cells[5][0].isThisMonth ? 42 : 35;
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private final Button button;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button);
            button.setPadding(0, 0, 0, Utils.dipConverter(button.getContext(), 2));
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.measure(screenWidth, screenHeight);
            button.setTextSize(12f);
            // Heights are in pixels, and the first matching test wins, so the densityDpi check
            // must stay ahead of the resolution flags.
            if (ApplicationController.densityDpi > 480) {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 160));
            } else if (ApplicationController.isXXHighResolution) {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 120));
            } else if (ApplicationController.isXHighResolution) {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 80));
            } else if (ApplicationController.isHighResolution) {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 60));
            } else {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 40));
            }
        }
    }

    private class CalendarCell {
        public int day;
        public Date date;
        private boolean isThisMonth;
        private boolean isEventsAvaliable;

        private CalendarCell(int day, boolean isThisMonth) {
            this.day = day;
            this.isThisMonth = isThisMonth;
        }

        private CalendarCell(int day) {
            this.day = day;
            this.isThisMonth = false;
        }

        @Override
        public String toString() {
            return "day: " + day +
                    " date: " + date +
                    " isThisMonth: " + isThisMonth +
                    " isEnvetAvailable: " + isEventsAvaliable;
        }

    }

    /**
     * Receives the tapped cell's date, with hour, minute and second set to zero.
     */
    public interface OnCalendarCellClicked {
        void onCalendarCellClicked(Date date);
    }
}
