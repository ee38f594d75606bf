/*
 * Shows a horizontally scrolling strip of day cells, with a month-and-year label above it and the
 * chosen full date below it, and reports the chosen day to a listener as a yyyy-MM-dd string.
 * Nothing is built in the constructor; setCalendarViewListener stores the listener and then runs
 * initiateCalendarView, which creates the child views, reports today's date and hands the day list
 * from buildDaysNumbers to MyDaysAdapter. Each cell keeps its date as text, and binding parses it
 * back to draw the weekday letter and day number. A scroll listener steps the month label forward
 * or back as the strip reaches set day numbers, while mDay, shared with the adapter, marks which
 * list position is highlighted.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarView extends LinearLayout {

    /**
     * Month shown in the label; starts at the current moment and is stepped one month at a time by
     * the scroll listener, without rebuilding the day list.
     */
    private Calendar mMonthCalendar;
    /**
     * One more than the list position of the highlighted cell; it starts as today's day of month,
     * which lands on today's cell because the list begins on the first of the current month.
     */
    private int mDay;

    /**
     * Formats the month label as full month name and year in the default locale.
     */
    private SimpleDateFormat simpleDateFormat;
    private SimpleDateFormat currentFullTimeFormat;

    private TextView mSelectedMonthTextView, mSelectedDateTextView;
    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLayoutManager;
    private MyDaysAdapter mAdapter;

    private CalendarViewListener mListener;

    /**
     * Latches that let each month step fire once: set false after a step and true again on any
     * scroll frame where its trigger no longer holds.
     */
    private boolean shouldEnterNextMonth, shouldEnterPreviousMonth;

    public interface CalendarViewListener{
        void onTimeChanged(String iso8601Date);
    }
    /**
     * Only sets orientation and arms both latches; the children are added later by
     * setCalendarViewListener.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        shouldEnterNextMonth = true;
        shouldEnterPreviousMonth = true;

    }

    /**
     * Builds and adds the three children in the order month label, day strip, date label. It must
     * run after mListener is set, because the listener is told today's date here.
     */
    private void initiateCalendarView(){

        mSelectedMonthTextView = new TextView(getContext());
        LinearLayout.LayoutParams llpMonth = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so these 16s are not dp.
        llpMonth.setMargins(0, 16, 0, 0);
        llpMonth.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout.LayoutParams llpDate = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llpDate.setMargins(0, 0, 0, 16);
        llpDate.gravity = Gravity.CENTER_HORIZONTAL;

        mSelectedMonthTextView.setLayoutParams(llpMonth);
        mSelectedMonthTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mSelectedMonthTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mSelectedMonthTextView.setTag("clr_contTypeA_lnkTxt");

        mSelectedDateTextView = new TextView(getContext());
        mSelectedDateTextView.setLayoutParams(llpDate);
        mSelectedDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mSelectedDateTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mSelectedDateTextView.setTag("clr_contTypeA_txt");

        mMonthCalendar = Calendar.getInstance();
        mDay = mMonthCalendar.get(Calendar.DAY_OF_MONTH);

        simpleDateFormat = new SimpleDateFormat("MMMM yyyy");
        currentFullTimeFormat = new SimpleDateFormat("EEE MMMM d yyyy");

        mRecyclerView = new RecyclerView(getContext());
        // Strip height is 56dp converted to pixels, whereas its margins of 23 and 21 are raw
        // pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.UI.convertDpToPx(56));
        params.setMargins(0, 23, 0, 21);
        mRecyclerView.setLayoutParams(params);


        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Asks for list position mDay, the cell after today's, to start 195dp from the left edge;
        // LinearLayoutManager keeps this as a pending scroll and applies it on the layout that
        // follows the adapter being set in invalidateCalendar.
        mLayoutManager.scrollToPositionWithOffset(mDay, Utils.UI.convertDpToPx(195));
        // The date label below the strip only gets text when a listener was given; otherwise it
        // stays empty.
        if(mListener!=null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            mListener.onTimeChanged(sdf.format(mMonthCalendar.getTime()));
            mSelectedDateTextView.setText(currentFullTimeFormat.format(mMonthCalendar.getTime()));
        }
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reads the number shown in the last visible cell to decide whether a new month
                // has come into view.
                int lastItemPosition = mLayoutManager.findLastVisibleItemPosition();
                LinearLayout lastDayLayout = (LinearLayout) mLayoutManager.findViewByPosition(lastItemPosition);
                TextView lastDayTextView = (TextView) lastDayLayout.findViewById(R.id.day_number);
                String lastDayNumber = String.valueOf(lastDayTextView.getText());

                // With & both operands are always evaluated, so the text is parsed on every scroll
                // frame. Example: moving right while the last visible cell reads 3 advances
                // mMonthCalendar one month and relabels; later frames still ending on 3 do nothing
                // until the latch is re-armed.
                if (dx>0 & Integer.valueOf(lastDayNumber) == 3) {

                    if(shouldEnterNextMonth) {
                        mMonthCalendar.add(Calendar.MONTH, 1);
                        mSelectedMonthTextView.setText(simpleDateFormat.format(mMonthCalendar.getTime()));
                        shouldEnterNextMonth = false;
                    }

                }else{
                    // Re-armed as soon as a frame ends on another number or does not move right,
                    // so reaching day 3 again later steps once more.
                    shouldEnterNextMonth = true;
                }

                int firstItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                LinearLayout firstDayLayout = (LinearLayout) mLayoutManager.findViewByPosition(firstItemPosition);
                TextView firstDayTextView = (TextView) firstDayLayout.findViewById(R.id.day_number);
                String firstDayNumber = String.valueOf(firstDayTextView.getText());

                // Mirror of the forward case: moving left while the first visible cell reads 19
                // steps the label back one month.
                if (dx<0 & Integer.valueOf(firstDayNumber) == 19) {

                    if(shouldEnterPreviousMonth) {
                        mMonthCalendar.add(Calendar.MONTH, -1);
                        mSelectedMonthTextView.setText(simpleDateFormat.format(mMonthCalendar.getTime()));
                        shouldEnterPreviousMonth = false;
                    }
                }else{
                    shouldEnterPreviousMonth = true;
                }
            }
        });

        // Needs simpleDateFormat, mMonthCalendar and mRecyclerView set above; the list is built
        // from the month just set to the current one.
        invalidateCalendar();

        addView(mSelectedMonthTextView);
        addView(mRecyclerView);
        mSelectedDateTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mSelectedDateTextView);
        setTag("clr_contTypeA_bg");
        // Runs only after every child has been tagged and added.
        LayoutApplier.getInstance().applyColors(this);


    }

    /**
     * Relabels the month and replaces the adapter with a fresh list built from mMonthCalendar;
     * mDay is left as it is.
     */
    private void invalidateCalendar(){

        mSelectedMonthTextView.setText(simpleDateFormat.format(mMonthCalendar.getTime()));
        mAdapter = new MyDaysAdapter(buildDaysNumbers());
        mRecyclerView.setAdapter(mAdapter);

    }

    // Lists every day of six consecutive months, starting at the first of the current month
    private ArrayList<String> buildDaysNumbers(){

        // Works on a copy so mMonthCalendar does not move; the current time of day is carried into
        // every entry.
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTime(mMonthCalendar.getTime());
        tempCalendar.set(Calendar.DAY_OF_MONTH, 1);
        int daysInMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        ArrayList<String> allDays = new ArrayList<String>();

        // The total length is the sum of six month lengths, e.g. a 31-day month then a 30-day one
        // fill indices 0 to 30, then 31 to 60, and so on.
        for (int i = 0; i < 6; i++) {

            for (int j = 0; j < daysInMonth; j++) {
                // Entries are Date.toString() text, always in US English; onBindViewHolder parses
                // them back with the matching "EEE MMM dd HH:mm:ss z yyyy" pattern in Locale.US,
                // so both sides must change together.
                allDays.add(tempCalendar.getTime().toString());
                tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // After the inner loop the copy sits on the first of the next month, so this is that
            // month's length.
            daysInMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        return allDays;

    }

    public void setCalendarViewListener(CalendarViewListener listener){
        mListener = listener;
        initiateCalendarView();
    }


    /**
     * Binds each stored day string to a cell; its list is never changed after construction.
     */
    private class MyDaysAdapter extends RecyclerView.Adapter<MyDaysAdapter.ViewHolder> {
        private ArrayList<String> mDaysNumbersArray;

        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mDayName, mDayNumber;

            public ViewHolder(View v) {
                super(v);
                mDayName = (TextView) v.findViewById(R.id.day_name);
                mDayNumber = (TextView) v.findViewById(R.id.day_number);
            }
        }

        public MyDaysAdapter(ArrayList<String> daysNumbers) {
            mDaysNumbersArray = daysNumbers;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyDaysAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
            // create a new view
            View newView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.calendar_view_list_item, parent, false);

            return new ViewHolder(newView);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            final Calendar tempCalendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
            SimpleDateFormat mFormat = new SimpleDateFormat("EEE", Locale.US);
            // If parsing fails, the stack trace is printed and tempCalendar keeps the current
            // time, so the cell shows today's number and weekday.
            try {
                tempCalendar.setTime(sdf.parse(mDaysNumbersArray.get(position)));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The default tag is set on every bind because holders are recycled; without this
            // reset a reused holder would keep the highlight tag from an earlier position.
            holder.mDayNumber.setText(String.valueOf(tempCalendar.get(Calendar.DAY_OF_MONTH)));
            holder.mDayNumber.setTag("clr_contTypeA_txt");
            // Only list position mDay-1, the selected cell, gets the highlight tag.
            if(position == mDay-1){
                holder.mDayNumber.setTag("clr_contTypeA_actBtn_hdlTxt clr_contTypeA_contentSession_bg shape_circle");
            }
            String dayName = mFormat.format(tempCalendar.getTime());
            // Shows only the first letter of the US weekday abbreviation, e.g. "Tue" becomes "T".
            holder.mDayName.setText(dayName.substring(0, 1));
            // A new listener is attached on each bind, capturing this cell's position and parsed
            // date.
            holder.mDayNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Keeps the tapped cell's list position (plus one), so the highlight stays on
                    // that cell in whatever month it lies.
                    mDay = position + 1;
                    // Rebinds every cell so the highlight moves to the tapped one and leaves the
                    // old one.
                    MyDaysAdapter.this.notifyDataSetChanged();
                    if(mListener!=null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // Reports the tapped date and updates the full date label; neither happens
                        // without a listener.
                        mListener.onTimeChanged(sdf.format(tempCalendar.getTime()));
                        mSelectedDateTextView.setText(currentFullTimeFormat.format(tempCalendar.getTime()));
                    }
                }
            });
            // Colors are applied after this bind's tags are set.
            LayoutApplier.getInstance().applyColors(holder.mDayNumber);
            LayoutApplier.getInstance().applyColors(holder.mDayName);

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Fixed at six months of days for the adapter's lifetime.
            return mDaysNumbersArray.size();
        }
    }

}
