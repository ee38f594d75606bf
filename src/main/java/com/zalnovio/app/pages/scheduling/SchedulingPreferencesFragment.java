/*
 * Builds the scheduling preferences screen: location, service and personnel pickers filled from
 * the controller's active feed, plus a pager of up to three near appointments fetched from a
 * service call. refreshPrefs shows a progress dialog and loads the active feed; its completion
 * callback runs buildPrefs for the pickers and setAdapterCloseAppointment for the pager. The
 * picker dialogs write selection indices back to the controller, and buildPrefs and
 * setPersonnelTextView read them on each rebuild. Chosen ids collect in prefsValue, which the
 * continue button hands to the time slot step, while each pager page's book button sends that
 * slot's own details to confirmation.
 */
package com.zalnovio.app.pages.scheduling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingFeedData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingPersonnelData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingServiceData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingTimeSlotData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl.MyLocationHolder;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl.SchedulingFeedDataImpl;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl.SchedulingTimeSlotDataImpl;
import com.zalnovio.app.views.DotsPositionView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingPreferencesFragment extends ConduitFragment {

    /**
     * Shared with the rest of the scheduling flow; holds the active feed and the current location,
     * service and person indices that the dialogs set and each rebuild reads back.
     */
    private ISchedulingController mController;

    /**
     * Date pattern handed to Utils.DateTime.parseStartTime to read each slot's start time string.
     */
    public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";

    private LinearLayout mContainerLayout;
    private FrameLayout mTypeFrameLayout;
    private FrameLayout mLocationFrameLayout;
    private TextView mLocationValue;
    private TextView mTypeValue;
    private TextView mChooseOther;
    private TextView mLocationTitle;
    private TextView mTypeTitle;
    private ProgressDialog mPdialog;
    /**
     * Cached active feed, used for translations and for looking up services, personnel and address
     * on pager pages; it must be set before showProgressDialog runs because that method reads its
     * custom translation.
     */
    private ISchedulingFeedData mFeedData;

    private FrameLayout mPersonnelFrameLayout;
    private TextView mPersonnelValue;
    private TextView mPersonnelTitle;
    /**
     * Stays true until the first build that has services, so the location and type frames are
     * forced visible exactly once.
     */
    private boolean firstTimeLocationLoaded;

    /**
     * Translation keys passed to the Utils.Strings helpers, usually together with the feed's
     * custom translation.
     */
    private static final String FAILED_LMS_KEY = "{$ErrorHandleTitle}";
    private static final String CHOOSE_OTHER_LMS_KEY = "{$SchedulingMainOrChooseOther}";
    private static final String LOADING_LMS_KEY = "{$IndicatorLoading}";
    private static final String LOCATION_LMS_KEY = "{$SchedulingMainLocationsTitle}";
    private static final String TYPE_LMS_KEY = "{$SchedulingMainServicesTitle}";
    private static final String PERSONNEL_LMS_KEY = "{$SchedulingMainPersonnelTitle}";
    public static final String SCHEDULING_MAIN_CONTINUE_KEY = "{$SchedulingMainContinue}";
    private static final String SELECT_LMS_KEY = "{$SchedulingMainPersonnelSelect}";

    /**
     * People offered for the currently chosen service; replaced whenever the service changes.
     */
    private List<ISchedulingPersonnelData> personnelList;
    /**
     * Keys "locationId", "serviceId" and "personnelId" passed to the time slot step; for
     * personnelId, null means nothing resolved yet and an empty string means no specific person.
     */
    private HashMap<String, String> prefsValue;
    private static final String TAG = "openNextFragment";

    private ImageView pagerPlaceHolder;
    private ViewPager pager;
    private DotsPositionView dotsPositionView;
    /**
     * Written by the adapter's getCount, which caps it at the adapter's dot limit.
     */
    private int numberOfDots;

    private SchedulingPagerAdapter adapter;
    private static final String SCHEDULING_CLOSE_TIMESLOTS_GET = "SCHEDULING_CLOSE_TIMESLOTS_GET";
    private static final String CLOSE_LOCATION_ID = "locationId";
    private static final String CLOSE_PROVIDER_ID = "providerId";
    /**
     * Set when the feed load fails so the next service pick does not open a new progress dialog;
     * the pick clears it again.
     */
    private boolean mInhibitSpinner;
    private static final String NEXT_APPOINTMENT_AVAILABLE_LMS_KEY = "{$SchedulingMainNextAvailableTitle}";
    private static final String NEXT_APPOINTMENT_BOOK_IT_LMS_KEY = "{$SchedulingNextAvailableBookIt}";

    public SchedulingPreferencesFragment(ISchedulingController controller) {
        this.mController = controller;
        firstTimeLocationLoaded = true;
        prefsValue = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The RTL flag picks between mirrored layouts; both must contain every view id looked up
        // below.
        boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
        View root = inflater.inflate(rtl ? R.layout.scheduling_preferences_rtl : R.layout.scheduling_preferences_ltr, container, false);

        pager = (ViewPager) root.findViewById(R.id.pager);
        pagerPlaceHolder = (ImageView) root.findViewById(R.id.next_appointment_placeholder);
        dotsPositionView = (DotsPositionView) root.findViewById(R.id.indicator);
        // Dot size and spacing are given in dp and converted to pixels for the current screen.
        dotsPositionView.setDotSize(Utils.UI.convertDpToPx(8));
        dotsPositionView.setDotsSpacing(Utils.UI.convertDpToPx(9));

        // Assigned before refreshPrefs, whose progress dialog reads this feed's custom
        // translation.
        mFeedData = mController.getActiveFeed();

        TextView nextAvailable = (TextView) root.findViewById(R.id.next_available);
        Utils.Strings.setTranslatedString(nextAvailable, NEXT_APPOINTMENT_AVAILABLE_LMS_KEY,
                mFeedData.getCustomTranslation(), null);

        mContainerLayout = (LinearLayout) root.findViewById(R.id.preferences_container);
        // Starts the feed load; the pickers are built only from its success callback.
        refreshPrefs(mController.getActiveFeedIndex());

        prefsValue.put("personnelId", null);

        // Only scrolling is handled: the dots follow the page index reported while the pager
        // moves.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                dotsPositionView.setSelectedPosition(position);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mChooseOther = (TextView) root.findViewById(R.id.choose_other);
        Utils.Strings.setTranslatedString(mChooseOther, CHOOSE_OTHER_LMS_KEY,
                mFeedData.getCustomTranslation(), null);

        mLocationTitle = (TextView) root.findViewById(R.id.location_title);
        Utils.Strings.setTranslatedString(mLocationTitle, LOCATION_LMS_KEY,
                mFeedData.getCustomTranslation(), null);

        mTypeTitle = (TextView) root.findViewById(R.id.type_title);
        Utils.Strings.setTranslatedString(mTypeTitle, TYPE_LMS_KEY,
                mFeedData.getCustomTranslation(), null);

        mPersonnelTitle = (TextView) root.findViewById(R.id.personnel_title);
        Utils.Strings.setTranslatedString(mPersonnelTitle, PERSONNEL_LMS_KEY,
                mFeedData.getCustomTranslation(), null);

        mPersonnelValue = (TextView) root.findViewById(R.id.personnel_value);
        mLocationValue = (TextView) root.findViewById(R.id.location_value);
        mTypeValue = (TextView) root.findViewById(R.id.type_value);

        mLocationFrameLayout = (FrameLayout) root.findViewById(R.id.location_frame_layout);
        mTypeFrameLayout = (FrameLayout) root.findViewById(R.id.type_frame_layout);
        mPersonnelFrameLayout = (FrameLayout) root.findViewById(R.id.personnel_frame_layout);

        TextView continueBtn = (TextView)root.findViewById(R.id.continue_button);
        // Uses the overload without the trailing null argument that the other title lookups pass.
        Utils.Strings.setTranslatedString(continueBtn, SCHEDULING_MAIN_CONTINUE_KEY, mFeedData.getCustomTranslation());

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A person that was never resolved is sent as an empty string rather than null,
                // matching the "select" entry of the personnel dialog.
                if (prefsValue.get("personnelId") == null) {
                    prefsValue.put("personnelId", "");
                }
                // Nothing to book where the active feed failed to load or has no such service.
                if (mController.getActiveFeed().getServiceObj(prefsValue.get("serviceId")) == null) {
                    return;
                }

                // Passes the live prefsValue map, so the next step sees the ids as they stand at
                // the moment of the click.
                mController.openNextFragment(SchedulingPreferencesFragment.this.getActivity(), ISchedulingController.FragmentType.TIME_SLOT, prefsValue);
            }
        });


        LayoutApplier.getInstance().applyColors(root);

        return root;
    }

    /**
     * Shows the progress dialog, then asks the active feed to load; success rebuilds the pickers
     * and reloads the appointment pager, failure dismisses the dialog and shows a translated error
     * toast.
     */
    private void refreshPrefs(int lastSelectedLocationCall) {
        // progress dialog
        showProgressDialog();

        mController.getActiveFeed().getFeedData(new SchedulingFeedDataImpl.HandleCompleted() {
            @Override
            public void onDataReceived() {
                // Re-read because a location pick may have switched the controller to another
                // feed.
                mFeedData = mController.getActiveFeed();
                buildPrefs(mContainerLayout);
                setAdapterCloseAppointment();
            }

            @Override
            public void onDataFailedToReceived() {
                // Marks the failure so the next service selection skips opening a fresh progress
                // dialog.
                mInhibitSpinner = true;
                mPdialog.dismiss();

                Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(FAILED_LMS_KEY, null), Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Creates a new dialog each time and stores it in mPdialog, so later dismiss calls act on the
     * most recent one; the user can cancel it.
     */
    private void showProgressDialog() {
        mPdialog = new ProgressDialog(SchedulingPreferencesFragment.this.getActivity());
        mPdialog.setCancelable(true);
        mPdialog.setMessage(Utils.Strings.getTranslatedText(LOADING_LMS_KEY, mFeedData.getCustomTranslation(), null));
        mPdialog.show();
    }

    /**
     * Fills the pickers from the controller: the location list from the page data and the services
     * from the active feed, then the personnel row through setPersonnelTextView. The location
     * section is built only when at least one location exists, and the service section only when
     * the feed has services.
     */
    private void buildPrefs(final LinearLayout container) {

        final List<MyLocationHolder> locations = mController.getIPageData().getLocationsList();
        final List<ISchedulingServiceData> servicesList = mController.getActiveFeed().getServices();
        final int locSize = locations.size();
        // Dialog items are the locations' main addresses, in list order, so a dialog position
        // equals a location index.
        final CharSequence[] locationsCharSequence = new String[locSize];

        if (locSize > 0) {
            // Reveals the location row and the choose-other text when they start hidden.
            if (mChooseOther.getVisibility() == View.GONE) {
                mChooseOther.setVisibility(View.VISIBLE);
                mLocationTitle.setVisibility(View.VISIBLE);
                mLocationFrameLayout.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < locSize; i++) {
                locationsCharSequence[i] = locations.get(i).getMainAddress();
            }
            mLocationFrameLayout.setVisibility(View.VISIBLE);
            mLocationFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(SchedulingPreferencesFragment.this.getActivity());
                    builderSingle.setItems(locationsCharSequence, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {

                            // Picking a location resets the service and person choices to the
                            // first entries and makes the feed at the same index active, so
                            // location and feed lists are expected to line up position for
                            // position.
                            mController.setCurrentLocationIndex(position);
                            mController.setCurrentServiceIndex(0);
                            mController.setCurrentPersonIndex(0);
                            mController.setActiveFeed(position);

                            // Stored now so the id is current even before the reload finishes.
                            prefsValue.put("locationId", locations.get(position).getLocationId());

                            // Reloads the pickers and the appointment pager for the new feed.
                            refreshPrefs(position);
                        }
                    });
                    builderSingle.show();
                }
            });

            //kill loading dialog
            mPdialog.dismiss();

            // With a null or empty service list, only the location row is refreshed and the
            // service and personnel rows keep their previous state.
            if (servicesList != null && !servicesList.isEmpty()) {

                final int srvSize = servicesList.size();
                final CharSequence[] servicesCharSequence = new String[srvSize];
                // Both indices come from the controller; after a location pick they are zero, so
                // the first service is shown.
                MyLocationHolder location = locations.get(mController.getCurrentLocationIndex());
                final ISchedulingPageData.ISchedulingServiceData service = servicesList.get(mController.getCurrentServiceIndex());

                // Forces both rows visible on the first build that has services.
                if (firstTimeLocationLoaded) {
                    mLocationFrameLayout.setVisibility(View.VISIBLE);
                    mTypeFrameLayout.setVisibility(View.VISIBLE);
                    firstTimeLocationLoaded = false;
                }
                mLocationValue.setText(location.getMainAddress());
                mTypeValue.setText(service.getName());

                // The selected service supplies the personnel list and, together with the
                // location, the ids stored for the continue button.
                personnelList = service.getPersonnel();
                prefsValue.put("locationId", location.getLocationId());
                prefsValue.put("serviceId", service.getId());

                setPersonnelTextView(personnelList, mPersonnelTitle, mPersonnelValue);

                if (srvSize > 0) {
                    if (mChooseOther.getVisibility() != View.VISIBLE) {
                        mChooseOther.setVisibility(View.VISIBLE);
                    }

                    // Service names in list order, so a dialog position equals a service index.
                    for (int i = 0; i < srvSize; i++) {
                        servicesCharSequence[i] = servicesList.get(i).getName();
                    }

                    if (srvSize != 1) { // Don't show title if location has only one service
                        mTypeTitle.setVisibility(View.VISIBLE);
                        mTypeFrameLayout.setVisibility(View.VISIBLE);
                        mTypeValue.setText(service.getName());
                        mTypeFrameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(SchedulingPreferencesFragment.this.getActivity());
                                builderSingle.setItems(servicesCharSequence, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int position) {
                                        // A new service resets the person choice to the first
                                        // dialog entry, the translated "select" placeholder.
                                        mController.setCurrentServiceIndex(position);
                                        mController.setCurrentPersonIndex(0);

                                        // Updates the stored id, the personnel list and the shown
                                        // name without reloading the feed.
                                        prefsValue.put("serviceId", servicesList.get(position).getId());
                                        personnelList = servicesList.get(position).getPersonnel();
                                        mTypeValue.setText(servicesList.get(position).getName());

                                        setPersonnelTextView(personnelList, mPersonnelTitle, mPersonnelValue);

                                        // Load spinner on selection change
                                        if (mInhibitSpinner) {
                                            // Consumes the flag left by a failed load, so only
                                            // that single pick skips the dialog.
                                            mInhibitSpinner = false;
                                        } else {
                                            showProgressDialog();
                                        }
                                        mPdialog.dismiss();
                                    }
                                });
                                builderSingle.show();
                            }
                        });

                    } else {
                        // With one service there is nothing to pick, so the row is hidden and that
                        // service is stored directly.
                        mTypeTitle.setVisibility(View.GONE);
                        mTypeFrameLayout.setVisibility(View.GONE);
                        prefsValue.put("serviceId", service.getId());
                        personnelList = service.getPersonnel();

                        setPersonnelTextView(personnelList, mPersonnelTitle, mPersonnelValue);
                    }
                }
                LayoutApplier.getInstance().applyColors(container);
            }
        }

        // Runs on every build, including one with no locations, where it is the only dismiss.
        mPdialog.dismiss();

    }

    /**
     * Sets up the personnel row for the given people and resolves prefsValue's personnelId. With
     * two or more people the row shows and follows the controller's person index; with exactly one
     * that person is chosen silently and the row hidden; with none the row is hidden and the id
     * cleared.
     */
    private void setPersonnelTextView(final List<ISchedulingPersonnelData> personnelList, TextView titleTv, final TextView valuesTv) {
        // people select box
        final int perSize = personnelList.size();
        // One extra slot because entry 0 is the translated "select" placeholder, so people occupy
        // entries 1 to perSize.
        final CharSequence[] personnelCharSequence = new String[perSize + 1];

        if (perSize > 1) {
            titleTv.setVisibility(View.VISIBLE);
            mPersonnelFrameLayout.setVisibility(View.VISIBLE);

            // Index 0 is the placeholder, which leaves the person unresolved and turns it into an
            // empty id on continue.
            if (mController.getCurrentPersonIndex() == 0) {
                prefsValue.put("personnelId", null);
            }
            else {
                // Person index is shifted by one for the placeholder: with three people and index
                // 2, the second person, personnelList.get(1), is stored.
                ISchedulingPersonnelData person = personnelList.get(mController.getCurrentPersonIndex() - 1);
                prefsValue.put("personnelId", person.getId());
            }

            personnelCharSequence[0] = Utils.Strings.getTranslatedText(SELECT_LMS_KEY, mFeedData.getCustomTranslation(), null);
            for (int j = 0; j < personnelList.size(); j++) {
                personnelCharSequence[j + 1] = personnelList.get(j).getFullName();
            }

            // The same index selects the visible text, either the placeholder or that person's
            // full name.
            valuesTv.setText(personnelCharSequence[mController.getCurrentPersonIndex()].toString());
        }
        else if (perSize == 1) {
            titleTv.setVisibility(View.GONE);
            mPersonnelFrameLayout.setVisibility(View.GONE);
            // Resets the controller index so a later rebuild does not read past a one-person list.
            mController.setCurrentPersonIndex(0);
            ISchedulingPersonnelData person = personnelList.get(mController.getCurrentPersonIndex());
            prefsValue.put("personnelId", person.getId());
        }
        else {
            // With no one to choose, a person picked for another service is dropped.
            titleTv.setVisibility(View.GONE);
            mPersonnelFrameLayout.setVisibility(View.GONE);
            prefsValue.put("personnelId", null);
        }

        // The listener is attached in all three cases, but the frame is only visible when there
        // are two or more people.
        mPersonnelFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(SchedulingPreferencesFragment.this.getActivity());
                builderSingle.setItems(personnelCharSequence, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {

                        // Positions above zero map to person position - 1; position 0 stores an
                        // empty id and shows the placeholder text again.
                        if (position != 0) {
                            ISchedulingPageData.ISchedulingPersonnelData person = personnelList.get(position - 1);

                            prefsValue.put("personnelId", person.getId());
                            valuesTv.setText(person.getFullName());
                        }
                        else {
                            prefsValue.put("personnelId", "");
                            valuesTv.setText(Utils.Strings.getTranslatedText(SELECT_LMS_KEY, null, null));
                        }

                        // Stored as the raw dialog position, placeholder included, which is the
                        // same scale the rebuild above reads.
                        mController.setCurrentPersonIndex(position);
                    }
                });
                builderSingle.show();
            }
        });
    }

    /**
     * Requests nearby open appointments for the active feed and fills the pager with them. The
     * pager stays hidden behind its placeholder image until a successful response; the fail
     * handler changes nothing, so the placeholder stays showing.
     */
    public void setAdapterCloseAppointment() {

        pager.setVisibility(View.GONE);
        pagerPlaceHolder.setVisibility(View.VISIBLE);
        final List<ISchedulingTimeSlotData> itemsList = new LinkedList<>();

        // The request carries the feed's id as locationId and its provider id; a JSON error here
        // is only printed and the call still goes out.
        JSONObject params = new JSONObject();
        try {
            params.put(CLOSE_LOCATION_ID, mFeedData.getId());
            params.put(CLOSE_PROVIDER_ID, mFeedData.getProviderId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // FORCE_NETWORK execution is requested for this call; any exception thrown while
            // starting it is printed and the pager keeps its placeholder.
            Injector.getInstance().inject(IServices.class).executeService(SCHEDULING_CLOSE_TIMESLOTS_GET, params, new CallBack<JSONObject>() {
                @Override
                public void success(JSONObject result) {

                    // Expects the items array under a data object; each item becomes one time
                    // slot, in response order.
                    JSONArray slotsArray = result.optJSONObject("data").optJSONArray("items");
                    int length = slotsArray.length();

                    for (int i = 0; i < length; i++) {
                        ISchedulingTimeSlotData newItem = new SchedulingTimeSlotDataImpl(slotsArray.optJSONObject(i));
                        itemsList.add(newItem);
                    }
                    // A new adapter replaces any earlier one, so each feed reload shows only its
                    // own slots.
                    adapter = new SchedulingPagerAdapter(itemsList);
                    pager.setAdapter(adapter);

                    pager.setVisibility(View.VISIBLE);
                    pagerPlaceHolder.setVisibility(View.GONE);
                }

                @Override
                public void fail(String errorMsg) {

                }

            }, null, IServices.ExecType.FORCE_NETWORK, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pages the fetched time slots, showing at most maxDots of them and keeping the dots view in
     * step with the page count.
     */
    private class SchedulingPagerAdapter extends PagerAdapter {
        List<ISchedulingTimeSlotData> listItemsData;
        private String[] timeMap;
        private final int maxDots;

        public SchedulingPagerAdapter(
                List<ISchedulingTimeSlotData> itemsList) {
            // Caps both the number of pages and the number of dots.
            maxDots = 3;
            listItemsData = itemsList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page is inflated in the same RTL or LTR variant as the main screen.
            LayoutInflater inflater= (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
            View viewLayout = inflater.inflate(rtl ? R.layout.scheduling_appointment_view_rtl : R.layout.scheduling_appointment_view_ltr, container, false);
            populateView(viewLayout, position);

            container.addView(viewLayout, position - 1);
            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are removed by identity, matching isViewFromObject, which treats the page view
            // as its own key.
            container.removeView((View) object);
        }


        @Override
        public int getCount() {
            // Five slots give three pages and three dots; two slots give two of each; one slot
            // gives one page and zero dots, so no indicator shows for a single page.
            if(listItemsData.size() > maxDots){
                numberOfDots = maxDots;
            }
            else{
                numberOfDots = listItemsData.size();
            }

            if (numberOfDots == 1) {
                dotsPositionView.setDotsCount(0);
            }
            else {
                dotsPositionView.setDotsCount(numberOfDots);
            }

            return numberOfDots;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }

        /**
         * Fills one page from the slot at the same position: date parts from timeMap, service
         * text, the person's name and gender icon, the feed address, and a book button tagged with
         * the position.
         */
        public View populateView(View content, int position) {

            ISchedulingTimeSlotData currentData = listItemsData.get(position);
            String startTime = currentData.getStartTime();
            int duration = currentData.getDuration();
            // timeMap holds the parsed start; entry 4 is shown as the day and entry 3 as the
            // month, and the whole array goes to the start day and time builder.
            timeMap = Utils.DateTime.parseStartTime(TIME_FORMAT, startTime, duration, mFeedData.getCustomTranslation());

            TextView aDay = (TextView)content.findViewById(R.id.appointments_date_day);
            aDay.setText(timeMap[4]);

            TextView aMonth = (TextView)content.findViewById(R.id.appointments_date_month);
            aMonth.setText(timeMap[3]);

            TextView aTime = (TextView)content.findViewById(R.id.appointments_time);
            aTime.setText(SchedulingUtils.stringBuilderStartDayAndTime(timeMap));

            TextView aType = (TextView)content.findViewById(R.id.appointments_type);
            aType.setText(SchedulingUtils.stringBuilderTypeNameGenderPrice(
                    mFeedData.getServiceObj(currentData.getServiceId())));

            // Service and person are looked up in the active feed by the ids that the slot
            // carries.
            ISchedulingPersonnelData person = mFeedData.getPersonnelObj(currentData.getPersonnelId());

            TextView aPersonnel = (TextView)content.findViewById(R.id.appointments_personnel);
            aPersonnel.setText(person.getFullName());

            ImageView aGender = (ImageView)content.findViewById(R.id.appointments_personnel_icon);
            aGender.setImageResource(SchedulingUtils.GetGenderIcon(person));

            TextView aAddress = (TextView)content.findViewById(R.id.appointments_address);
            aAddress.setText(SchedulingUtils.GetFormattedAddress(mFeedData.getAddress()));

            RelativeLayout bookItLayout = (RelativeLayout) content.findViewById(R.id.book_it_layout);
            TextView aBookIt = (TextView)bookItLayout.findViewById(R.id.book_it_button);
            Utils.Strings.setTranslatedString(aBookIt, NEXT_APPOINTMENT_BOOK_IT_LMS_KEY,
                    mFeedData.getCustomTranslation(), null);
            // One shared listener serves every page; the position in the tag tells it which slot
            // was tapped.
            bookItLayout.setOnClickListener(bookItListener);
            bookItLayout.setTag(position);

            LayoutApplier.getInstance().applyColors(content);

            return content;
        }


        /**
         * Builds the confirmation parameters from the tapped slot itself, not from the preferences
         * chosen in the pickers above.
         */
        View.OnClickListener bookItListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ISchedulingPageData.ISchedulingTimeSlotData selectedTimeSlot = listItemsData.get((int)v.getTag());
                HashMap<String, String> params = new HashMap<>();
                // Duration and time zone are stored as their string forms, since the map holds
                // only strings.
                params.put("personnelId", selectedTimeSlot.getPersonnelId());
                params.put("serviceId", selectedTimeSlot.getServiceId());
                params.put("startTime", selectedTimeSlot.getStartTime());
                params.put("duration", String.valueOf(selectedTimeSlot.getDuration()));
                params.put("timeZone", String.valueOf(selectedTimeSlot.getTimeZone()));

                mController.sendClickUsage(10); // book it button tag
                // Skips the time slot step and opens confirmation directly for this slot.
                mController.openNextFragment(SchedulingPreferencesFragment.this.getActivity(), ISchedulingController.FragmentType.CONFIRMATION, params);
            }
        };
    }
}
