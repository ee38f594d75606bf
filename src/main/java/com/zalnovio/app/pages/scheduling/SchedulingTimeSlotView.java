/*
 * Shows one chosen service, its location and optionally its person, and lists the open time slots
 * for whatever time the calendar widget reports. The constructor stores the ids from the incoming
 * map, and onCreateView binds the views, takes the active feed from the controller and fills the
 * header. Each calendar change sends a slot request through the services layer. The reply builds a
 * fresh RecyclerAdapter, whose row style depends on whether a person id was given. Tapping a row
 * packs that slot into a map and asks the controller to open the confirmation page, while
 * mSlotsRequest lets only the newest reply touch the views.
 */
package com.zalnovio.app.pages.scheduling;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl;
import com.zalnovio.app.views.CalendarView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingTimeSlotView extends ConduitFragment
{
    /**
     * The three ids are read with the same keys that the request JSON later uses. The personnel id
     * must not be null, because it is compared with equalsIgnoreCase, and an empty string means no
     * person was fixed.
     */
    public SchedulingTimeSlotView(ISchedulingController controller, HashMap<String, String> params)
    {
        mController = controller;
        pPersonnelId = params.get(CURRENT_PERSONNEL_ID);
        pLocationId = params.get(CURRENT_LOCATION_ID);
        pServiceId = params.get(CURRENT_SERVICE_ID);
        // The pattern shows up to three fraction digits with no trailing zeros and no grouping, so
        // 12.0 prints as "12", 12.5 as "12.5" and 1234.5678 as "1234.568". The decimal separator
        // follows the default locale.
        formatter = new DecimalFormat("##.###");
    }

    /**
     * These values serve both as keys into the constructor's map and as field names in the slot
     * request JSON. SCHEDULING_TIMESLOTS_GET is the service name passed to executeService and used
     * in log messages.
     */
    private static final String SCHEDULING_TIMESLOTS_GET = "SCHEDULING_TIMESLOTS_GET",
            CURRENT_SERVICE_ID = "serviceId",
            CURRENT_PERSONNEL_ID = "personnelId",
            CURRENT_LOCATION_ID = "locationId",
            CURRENT_PROVIDER_ID = "providerId",
            CURRENT_START_TIME = "startDate",
            CURRENT_END_TIME = "endDate";
    /**
     * This pattern is handed to Utils.DateTime.parseStartTime to read each slot's start time in
     * onBindViewHolder.
     */
    public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";



    private TextView aType;
    private ImageView aGender;
    private TextView aPersonnel;
    private TextView aPrice;
    private TextView aLocation;
    private RecyclerView aRecycler;
    private RecyclerAdapter rAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView aNoResults;
    private ProgressBar recyclerPb;
    private LinearLayout personnelLayout;

    /**
     * This is set only in onCreateView, so populateCurrentAppointment, getTimeSlots and the
     * adapter all depend on that having run first.
     */
    private ISchedulingPageData.ISchedulingFeedData mFeedData;

    private String pPersonnelId, pLocationId, pServiceId;
    private ISchedulingController mController;

    private NumberFormat formatter;
    /** Counts the slot requests, so that only the latest one's reply is shown. */
    private int mSlotsRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        View root = inflater.inflate(R.layout.scheduling_time_slot_ltr, container, false);
        CalendarView calView = (CalendarView) root.findViewById(R.id.calendar_view);

        //Appointment
        aType = (TextView) root.findViewById(R.id.timeslot_appointment_type);
        aGender = (ImageView) root.findViewById(R.id.timeslot_appointment_gender);

        personnelLayout = (LinearLayout) root.findViewById(R.id.personnel_layout);
        aPersonnel = (TextView) root.findViewById(R.id.timeslot_appointment_personnel);
        aPrice = (TextView) root.findViewById(R.id.timeslot_appointment_price);
        aLocation = (TextView) root.findViewById(R.id.timeslot_appointment_location);


        aNoResults = (TextView) root.findViewById(R.id.timeslot_no_results);
        recyclerPb = (ProgressBar) root.findViewById(R.id.timeslot_progressBar);

        aRecycler = (RecyclerView) root.findViewById(R.id.timeslot_recycler_view);
        aRecycler.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        aRecycler.setLayoutManager(mLayoutManager);

        // This must come before populateCurrentAppointment, which reads the service, person and
        // address from this feed.
        mFeedData = mController.getActiveFeed();

        populateCurrentAppointment();


        calView.setCalendarViewListener(new CalendarView.CalendarViewListener() {
            @Override
            public void onTimeChanged(String newTime) {
                // With a person fixed, the header already names them, so rows show only the time
                // (SIMPLE). With no person, each row also shows the slot's own person and price
                // (PERSONNEL).
                if (!pPersonnelId.equalsIgnoreCase("")) getTimeSlots(newTime, listTypeView.SIMPLE);
                else getTimeSlots(newTime, listTypeView.PERSONNEL);
            }
        });

        aRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // rAdapter is assigned only when a reply has items, and the recycler is
                        // visible only in that case. Taps therefore index the list that is
                        // currently on screen.
                        ISchedulingPageData.ISchedulingTimeSlotData selectedTimeSlot = rAdapter.timeSlotListAdapter.get(position);
                        HashMap<String, String> params = new HashMap<String, String>();
                        // These keys are literals; "personnelId" and "serviceId" match the values
                        // of the constants above.
                        params.put("personnelId", selectedTimeSlot.getPersonnelId());
                        params.put("serviceId", selectedTimeSlot.getServiceId());
                        params.put("startTime", selectedTimeSlot.getStartTime());
                        params.put("duration", String.valueOf(selectedTimeSlot.getDuration()));
                        params.put("timeZone", String.valueOf(selectedTimeSlot.getTimeZone()));
                        mController.sendClickUsage(9);
                        mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.CONFIRMATION, params);
                    }
                })
        );
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    public void populateCurrentAppointment()
    {
        // The service is always shown. The person and price views are made visible only below, so
        // with no person they keep whatever visibility the layout gives them.
        ISchedulingPageData.ISchedulingServiceData service = mFeedData.getServiceObj(pServiceId);

            //layout for display of location and personnel
        if (!pPersonnelId.equalsIgnoreCase("")) {
            personnelLayout.setVisibility(View.VISIBLE);
            aGender.setVisibility(View.VISIBLE);

            ISchedulingPageData.ISchedulingPersonnelData person = mFeedData.getPersonnelObj(pPersonnelId);
            aGender.setImageResource(SchedulingUtils.GetGenderIcon(person));
            aPersonnel.setText(person.getFullName());

            aPrice.setVisibility(View.VISIBLE);
            // The price follows the person's name on the same line, hence the leading comma. A
            // sign of "$" and an amount of 40.5 give ", $40.5".
            aPrice.setText(", " + service.getPrice().getCurrencySign() + formatter.format(service.getPrice().getAmount()));
        }
        aType.setText(service.getName());
        aLocation.setText(SchedulingUtils.GetFormattedAddress(mFeedData.getAddress()));
    }

    public void getTimeSlots(String newTime, listTypeView listType)
    {
        // Start and end are both set to the same newTime, so a single calendar value bounds the
        // query.
        JSONObject params = new JSONObject();
        try
        {

            params.put(CURRENT_LOCATION_ID, pLocationId);
            params.put(CURRENT_SERVICE_ID, pServiceId);
            params.put(CURRENT_START_TIME, newTime);
            params.put(CURRENT_END_TIME, newTime);
            params.put(CURRENT_PROVIDER_ID, mFeedData.getProviderId());
            params.put(CURRENT_PERSONNEL_ID, pPersonnelId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // A new list is made per call and captured by this call's callback, so replies to
        // different requests never share items.
        final List<ISchedulingPageData.ISchedulingTimeSlotData> itemsList = new LinkedList<ISchedulingPageData.ISchedulingTimeSlotData>();

        // The list and the empty message are hidden while the progress bar shows, until a callback
        // picks one of them.
        aNoResults.setVisibility(View.GONE);
        aRecycler.setVisibility(View.GONE);
        recyclerPb.setVisibility(View.VISIBLE);
        // Requests are numbered as they are sent. If two quick calendar changes send requests 1
        // and 2, then mSlotsRequest is 2 by the time reply 1 arrives, and reply 1 is ignored.
        final int request = ++mSlotsRequest;

        try
        {
            Injector.getInstance().inject(IServices.class).executeService(SCHEDULING_TIMESLOTS_GET, params, new CallBack<JSONObject>() {

                @Override
                public void success(JSONObject result)
                {
                    // A reply for a day that is no longer picked is dropped.
                    if (request != mSlotsRequest) return;
                    // The reply is expected to hold an items array under data. Each entry is
                    // wrapped in a SchedulingTimeSlotDataImpl in reply order.
                    JSONArray slotsArray = result.optJSONObject("data").optJSONArray("items");
                    final int length = slotsArray.length();

                    for (int i = 0; i < length; i++)
                    {
                        ISchedulingPageData.ISchedulingTimeSlotData newItem = new SchedulingPageDataImpl.SchedulingTimeSlotDataImpl(slotsArray.optJSONObject(i));
                        itemsList.add(newItem);
                    }

                    recyclerPb.setVisibility(View.GONE);

                    // An empty array leaves the recycler hidden and shows the no-results text
                    // instead.
                    if (itemsList.size() == 0){
                        aNoResults.setVisibility(View.VISIBLE);
                    } else {
                        aRecycler.setVisibility(View.VISIBLE);
                        // A new adapter is built for each reply rather than updating the old one.
                        // It keeps the listType of the call that sent the request.
                        rAdapter = new RecyclerAdapter(listType, itemsList);
                        aRecycler.setAdapter(rAdapter);
                    }
                }

                @Override
                public void fail(String errorMsg)
                {
                    // Failures pass through the same guard, so an old request's failure cannot
                    // replace a newer list with the no-results text.
                    if (request != mSlotsRequest) return;
                    recyclerPb.setVisibility(View.GONE);
                    aNoResults.setVisibility(View.VISIBLE);
                    Utils.Log.e("Failed to execute service on " + SCHEDULING_TIMESLOTS_GET, "Error msg = " + errorMsg);
                }
            }, null, IServices.ExecType.FORCE_NETWORK, null);
        }
        catch (Exception e)
        {
            // This catch covers only exceptions thrown while injecting or sending the request.
            // Callback outcomes arrive through success and fail.
            e.printStackTrace();
            Utils.Log.e("Failed to execute service on " + SCHEDULING_TIMESLOTS_GET, "Error msg = " + e);
        }
    }

    /**
     * The class is inner, not static, because binding reads the fragment's mFeedData, formatter
     * and TIME_FORMAT. The list and the row style are fixed for its lifetime.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder>
    {
        private List<ISchedulingPageData.ISchedulingTimeSlotData> timeSlotListAdapter;
        private listTypeView adapterType;


        public RecyclerAdapter(listTypeView listType, List<ISchedulingPageData.ISchedulingTimeSlotData> timeSlotList)
        {
            adapterType = listType;
            timeSlotListAdapter = timeSlotList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflate the custom layout
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder viewHolder;
            View v;

            // Right-to-left affects only the personnel row layout; simple rows have one layout.
            boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();



            if(listTypeView.SIMPLE == adapterType)
            {
                v = inflater.inflate(R.layout.scheduling_recycler_view, parent, false);
                viewHolder = new SimpleViewHolder(v);
            }
            else
            {
                v = inflater.inflate(rtl ? R.layout.scheduling_recycler_personnel_view_rtl : R.layout.scheduling_recycler_personnel_view_ltr, parent, false);
                viewHolder = new PersonnelViewHolder(v);
            }
            LayoutApplier.getInstance().applyColors(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            String sTime = timeSlotListAdapter.get(position).getStartTime();
            int duration = timeSlotListAdapter.get(position).getDuration();
            // The returned string array is only read by position in
            // SchedulingUtils.stringBuilderStartTime.
            String[] sTimeMap = Utils.DateTime.parseStartTime(TIME_FORMAT, sTime, duration, mFeedData.getCustomTranslation());


            // viewType is ignored and every row follows adapterType, so the cast below matches the
            // holder made in onCreateViewHolder.
            switch(adapterType)
            {
                case SIMPLE:
                {
                    SimpleViewHolder simpleViewHolder = (SimpleViewHolder)holder;
                    simpleViewHolder.time.setText(SchedulingUtils.stringBuilderStartTime(sTimeMap));
                    break;
                }
                case PERSONNEL:
                {
                    PersonnelViewHolder personnelViewHolder = (PersonnelViewHolder)holder;
                    // The person is looked up per slot, since a PERSONNEL list mixes slots from
                    // different people.
                    ISchedulingPageData.ISchedulingPersonnelData person = mFeedData.getPersonnelObj(timeSlotListAdapter.get(position).getPersonnelId());

                    personnelViewHolder.gender.setImageResource(SchedulingUtils.GetGenderIcon(person));
                    personnelViewHolder.name.setText(person.getFullName());
                    // Here the price comes from the slot itself, not from the service, and there
                    // is no leading comma.
                    personnelViewHolder.price.setText(timeSlotListAdapter.get(position).getPrice().getCurrencySign() + formatter.format(timeSlotListAdapter.get(position).getPrice().getAmount()));
                    personnelViewHolder.time.setText(SchedulingUtils.stringBuilderStartTime(sTimeMap));
                    break;
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return timeSlotListAdapter.size();
        }


        /**
         * This is the common base type, so the adapter can hand out either holder kind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public ViewHolder(View itemView)
            {
                super(itemView);
            }
        }

        public class SimpleViewHolder extends ViewHolder
        {
            TextView time;

            public SimpleViewHolder(View itemView)
            {
                super(itemView);
                time = (TextView) itemView.findViewById(R.id.recycler_view_timeslot);
            }
        }

        public class PersonnelViewHolder extends ViewHolder
        {
            ImageView gender;
            TextView name;
            TextView price;
            TextView time;
            public PersonnelViewHolder(View itemView)
            {
                super(itemView);
                gender = (ImageView) itemView.findViewById(R.id.recycler_view_gender);
                name = (TextView) itemView.findViewById(R.id.recycler_view_personnel);
                price = (TextView) itemView.findViewById(R.id.recycler_view_price);
                time = (TextView) itemView.findViewById(R.id.recycler_view_time_duration);
            }
        }

    }

    private enum listTypeView
    {
        SIMPLE,
        PERSONNEL
    }

    /**
     * Turns a completed single tap on a row into an onItemClick call with that row's position. The
     * detector's onSingleTapUp returns true, and the other callbacks keep their default of false.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener
    {

        public interface OnItemClickListener
        {
            void onItemClick(View view, int position);
        }

        private OnItemClickListener mListener;

        GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener)
        {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e)
        {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Events are fed to the detector only while a row lies under the touch point. The call
            // reports true only at the end of a single tap, so scrolls and long presses do not
            // count as clicks.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e))
            {
                mListener.onItemClick(childView, view.getChildPosition(childView));
                // Returning true intercepts this event stream. onTouchEvent below then receives
                // the rest and ignores it.
                return true;
            }
            return false;
        }

        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }


}
