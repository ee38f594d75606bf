/*
 * Shows the active scheduling feed's appointments as a list and lets the user act on each one. The
 * base list fragment's row hooks work together: processNewRowType builds an AppointmentViewHolder
 * once per new row and stores it on the row, and bindRow later reads that holder back to fill in
 * the row. bindRow fills dates, status, price, staff and address, and attaches listeners that
 * capture the row's item. Tapping a row offers two options: add the appointment to the device
 * calendar, or delete it after a confirmation dialog. The "add new" bar asks the controller to
 * open the preferences fragment.
 */
package com.zalnovio.app.pages.scheduling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.generic.BaseAdapterFragment.FeedNavigationController;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.scheduling.ISchedulingController.FragmentType;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingFeedData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingFeedItemData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl.SchedulingFeedDataImpl.DeleteCompleted;
import com.zalnovio.app.views.EllipsizingTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class SchedulingAppointmentsListFragment extends BaseListFragment<ISchedulingFeedData, ISchedulingFeedItemData>
{
	private static final String TAG = "SchedulingAppointmentsListFragment";
    private static final String NAVIGATE_LMS_KEY = "{$SchedulingAppointmentListNavigate}";
	/**
	 * Each of these keys is passed to the Utils.Strings helpers together with
	 * getFeedOverrideTranslation() to produce the text shown on screen.
	 */
	private static String YOUR_APPOINTMENTS_LMS_KEY = "{$SchedulingAppointmentListYourAppointments}";
	private static String ADD_NEW_APPOINTMENTS_LMS_KEY = "{$SchedulingAppointmentListAddNew}";
	private static String ADD_TO_CALENDAR_DIALOG_MSG_LMS_KEY = "{$SchedulingAppointmentListSaveToCalTitle}";
	private static String PENDING_LMS_KEY = "{$SchedulingAppointmentListStatusPENDING}";
	private static String DELETE_APPOINTMENT_LMS_KEY = "{$SchedulingAppointmentListDeleteAppointmentTitle}";
	private static String DELETE_FAILED_LMS_KEY = "{$SchedulingAppointmentListDeleteError}";
	private static String DELETE_CONFIRMATION_TITLE_LMS_KEY = "{$SchedulingAppointmentListDeleteConfirmation}";
	private static String DELETE_CONFIRMATION_NO_LMS_KEY = "{$SchedulingAppointmentListDeleteConfirmationNo}";
	private static String DELETE_CONFIRMATION_YES_LMS_KEY = "{$SchedulingAppointmentListDeleteConfirmationDelete}";
	/**
	 * The only key in getRowViewTypesMap, so every row uses the same pair of layouts.
	 */
	private static final int ROW_LAYOUT_DEFAULT = 0;
	private static final int SAVE_TO_CALENDAR = 1;
	private static final int DELETE_FROM_MY_APPOINTMENTS = 2;
	private static final int NAVIGATION_REQUEST_CODE = 1;
	/**
	 * Pattern used to parse item start times both for the row labels and for the calendar intent:
	 * minute precision, no seconds and no zone, since the zone is sent separately.
	 */
	public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";
	private ISchedulingController mController;
	/**
	 * Prints at most three fraction digits and drops trailing zeros, e.g. 12.5 gives "12.5", 10.0
	 * gives "10", 3.14159 gives "3.142". Only the left-to-right price text uses it.
	 */
	private NumberFormat formatter = new DecimalFormat("##.###");

	/**
	 * The controller is passed to the base class and also kept here to report usage, open
	 * fragments and reach the active feed.
	 */
	public SchedulingAppointmentsListFragment(ISchedulingController controller)
	{
		super(controller);
		mController = controller;
	}

	@Override
	protected int getLayoutRes()
	{
		// The RTL flag from the injected app data picks the mirrored page layout, so both layouts
		// must contain the same view ids looked up below.
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		return appData.isRtl() ? R.layout.scheduling_page_lift_view_rtl : R.layout.scheduling_page_lift_view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class inflates the layout, and the header and add-new views are then found
		// inside it.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		TextView myAppointmentsTv = (TextView) view.findViewById(R.id.text_your_appointments);
		Utils.Strings.setTranslatedString(myAppointmentsTv, YOUR_APPOINTMENTS_LMS_KEY, getFeedOverrideTranslation(), null);
		
		LinearLayout addNewLayout = (LinearLayout) view.findViewById(R.id.add_new_layout);
		TextView addNewTextView = (TextView) view.findViewById(R.id.add_new_textview);
		Utils.Strings.setTranslatedString(addNewTextView, ADD_NEW_APPOINTMENTS_LMS_KEY, getFeedOverrideTranslation(), null);
		
		addNewLayout.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				// Usage is reported before the preferences fragment is opened.
				mController.sendClickUsage(11);
				mController.openNextFragment(getActivity(),
						FragmentType.PREFERENCES, null);
			}
		});
		
		return view;
	}
	
	@Override
	public FeedNavigationController getFeedNavigation(int reason)
	{
		// The reason argument is ignored, and the base navigation is always asked for with 0.
		return super.getFeedNavigation(0);
	}
	
	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap()
	{
		Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		// The pair holds two row layouts whose resource names mark them as the ltr and rtl
		// versions.
		layouts.put(ROW_LAYOUT_DEFAULT, new Pair<Integer, Integer>(R.layout.scheduling_appointment_list_item_ltr, R.layout.scheduling_appointment_list_item_rtl));

		return layouts;
	}

	private static class AppointmentViewHolder
	{
		RelativeLayout infoLayout;
		TextView startDateInfo;
		TextView startsDayInMonth;
		TextView startsDayInweek;
		TextView serviceInfo;
		EllipsizingTextView addressInfo;
		TextView startMonth;
		TextView status;
		TextView serviceName;
		TextView personnelName;
		ImageView personnelGender;
		RelativeLayout navigationContainer;
		ImageView navigateImage;
		TextView navigateText;
	}
	
	private static class MyAppointmentsListHeaderViewHolder
	{
		TextView textYourAppointment;
	}

	@Override
	public void processNewRowType(View row, int rowType)
	{
		// Built once for each newly created row, so binding can reuse the views without looking
		// them up again.
		AppointmentViewHolder holder = new AppointmentViewHolder();
		holder.infoLayout = (RelativeLayout) row.findViewById(R.id.info_container);
		holder.startsDayInMonth = (TextView) row.findViewById(R.id.start_day_in_month);
		holder.startsDayInweek = (TextView) row.findViewById(R.id.start_day_in_week);
		holder.startDateInfo = (TextView) row.findViewById(R.id.start_date);
		holder.serviceInfo = (TextView) row.findViewById(R.id.service_info);
		holder.addressInfo = (EllipsizingTextView) row.findViewById(R.id.address_info);
		holder.startMonth = (TextView) row.findViewById(R.id.date_month);
		holder.status = (TextView) row.findViewById(R.id.status_text);

		// Uses the same id as serviceInfo, so both fields refer to one view.
		holder.serviceName = (TextView) row.findViewById(R.id.service_info);
		holder.personnelName = (TextView) row.findViewById(R.id.personnel_name);
		holder.personnelGender = (ImageView) row.findViewById(R.id.personnel_gender_icon);
		
		holder.navigationContainer = (RelativeLayout) row.findViewById(R.id.navigation_container);
		holder.navigateImage = (ImageView) row.findViewById(R.id.navigate_image);
		holder.navigateText = (TextView) row.findViewById(R.id.navigate_text_);

		row.setTag(VIEW_HOLDER_TAG, holder);
		// Colors are applied once, when the row is created, and not again on each bind.
		LayoutApplier.getInstance().applyColors(row);
	}

	@Override
	public void bindRow(View convertView, int rowType, final ISchedulingFeedItemData item, final int position, ViewGroup parent)
	{
		// Depends on processNewRowType having already tagged this row with its holder.
		AppointmentViewHolder holder = (AppointmentViewHolder) convertView.getTag(VIEW_HOLDER_TAG);
		// With a null item the row keeps whatever it showed before, but the bottom padding below
		// is still applied.
		if (item != null)
		{
			// The parsed array is read by index: elements 1 and 0 joined by a colon form the start
			// label, elements 7 and 6 the end label worked out with the service duration, and
			// elements 3, 4 and 5 fill the month, day-of-month and day-of-week views.
			String[] startTimeValue = Utils.DateTime.parseStartTime(TIME_FORMAT, item.getStartTime(), item.getServiceData().getDuration(), mController.getActiveFeed().getCustomTranslation());
			holder.startDateInfo.setText(startTimeValue[1] + ":" + startTimeValue[0] + " - " + startTimeValue[7] + ":" + startTimeValue[6]);
			holder.startMonth.setText(startTimeValue[3]);
			holder.startsDayInMonth.setText(startTimeValue[4]);
			holder.startsDayInweek.setText(startTimeValue[5]);

			String status = item.getStatus();
			// The status is compared without case. Any other status changes neither view's
			// visibility, so a reused row keeps what it last showed.
			if (status.equalsIgnoreCase("SCHEDULED"))
			{
				holder.status.setVisibility(View.GONE);
				holder.navigationContainer.setVisibility(View.VISIBLE);
			}
			else if (status.equalsIgnoreCase("PENDING"))
			{
				Utils.Strings.setTranslatedString(holder.status, PENDING_LMS_KEY, getFeedOverrideTranslation(), null);
				holder.status.setVisibility(View.VISIBLE);
				holder.navigationContainer.setVisibility(View.GONE);
			}

			if (!mIsRTL)
			{
				// Name, currency sign and formatted amount, e.g. "Cut", "$" and 12.5 give "Cut
				// $12.5".
				holder.serviceInfo.setText(item.getServiceData().getName() + " " + item.getServiceData().getPrice().getCurrencySign() + formatter.format(item.getServiceData().getPrice().getAmount()));
			}
			else
			{
				// The right-to-left text puts the unformatted amount and sign before the name.
				holder.serviceInfo.setText(
						item.getServiceData().getPrice().getAmount() + item.getServiceData().getPrice().getCurrencySign() + " " + item.getServiceData().getName());
			}
			
			holder.personnelName.setText(item.getPersonnelData().getFullName());
			holder.personnelGender.setImageResource(SchedulingUtils.GetGenderIcon(item.getPersonnelData()));
			holder.addressInfo.setText(SchedulingUtils.GetFormattedAddress(item.getLocationData()));

			Utils.Strings.setTranslatedString(holder.navigateText, NAVIGATE_LMS_KEY, getFeedOverrideTranslation(), null);
			
			// Listeners are replaced on each bind so they capture this row's item, and a reused
			// row never acts on the item it showed before.
			holder.navigationContainer.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View view)
				{
					String lat = String.valueOf(item.getLocationData().getLatitude());
					String lng = String.valueOf(item.getLocationData().getLongitude());
					// A geo URI with ACTION_VIEW lets any installed map app handle it, e.g.
					// latitude 51.5 and longitude -0.12 give "geo:51.5,-0.12".
					Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng);
					Intent navigationIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					startActivity(navigationIntent);
				}
			});

			holder.infoLayout.setOnClickListener(new OnClickListener()
			{
				// Both builders belong to this listener instance, so each tap on the row reuses
				// them. Their title, items and buttons are set again before each show.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
				@Override
				public void onClick(View v)
				{
					// The order of the options gives the indices handled in the switch: 0 adds to
					// the calendar and 1 deletes.
					final CharSequence[] options = {
							Utils.Strings.getTranslatedText(ADD_TO_CALENDAR_DIALOG_MSG_LMS_KEY, getFeedOverrideTranslation(), null),
							Utils.Strings.getTranslatedText(DELETE_APPOINTMENT_LMS_KEY, getFeedOverrideTranslation(), null)};
					
					deleteDialog.setTitle(
							Utils.Strings.getTranslatedText(DELETE_CONFIRMATION_TITLE_LMS_KEY, getFeedOverrideTranslation(), null));
					dialogBuilder.setItems(options, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// item index in the options list
							switch (which)
							{
								case 0:
									addToCalendar(item);
									break;
								case 1:
									// Cancelling only closes the confirmation, and the list is
									// left as it was.
									deleteDialog.setNegativeButton(Utils.Strings.getTranslatedText(DELETE_CONFIRMATION_NO_LMS_KEY, getFeedOverrideTranslation(), null), new DialogInterface.OnClickListener()
									{									
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									});
									
									deleteDialog.setPositiveButton(Utils.Strings.getTranslatedText(DELETE_CONFIRMATION_YES_LMS_KEY, getFeedOverrideTranslation(), null), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// The appointment id is read from the captured item, so
											// the row the user picked is deleted even if the feed
											// reloads or reorders before they confirm.
											mController.getActiveFeed().deleteAppointment(item.getAppointmentId(), new DeleteCompleted()
											{
												
												@Override
												public void onDeletedSuccess()
												{
													// The list is reloaded only after the feed reports a
													// successful delete.
													refreshData(false);
												}
												
												@Override
												public void onDeletedFailed()
												{
													// On failure a short translated toast is shown and
													// the list is not refreshed.
													Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(DELETE_FAILED_LMS_KEY, getFeedOverrideTranslation(), null), Toast.LENGTH_SHORT).show();
												}
											});
										}
									});
									deleteDialog.show();
									break;
							}
						}
					});
					dialogBuilder.show();
				}
			});
		}
		View adapterView = getView().findViewById(R.id.adapter_view);
		// A 49 dp bottom padding is set on the list on every bind. Converting dp to pixels keeps
		// the gap the same size on any screen density, and getView() must not be null here.
		adapterView.setPadding(adapterView.getPaddingLeft(), adapterView.getPaddingTop(), adapterView.getPaddingRight(), Utils.UI.convertDpToPx(49));
	}

	private void addToCalendar(ISchedulingFeedItemData appointment)
	{
		// ACTION_EDIT with the calendar event MIME type opens a calendar app's event editor with
		// the extras below filled in.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");

		// With a null appointment the editor still opens, just with no event fields filled in.
		if (appointment != null)
		{
			intent.putExtra(Events.TITLE, appointment.getServiceData().getName());
			intent.putExtra(Events.EVENT_LOCATION, SchedulingUtils.GetFormattedAddress(appointment.getLocationData()));
			// The start time is parsed with the same TIME_FORMAT pattern as the row labels and
			// sent as epoch milliseconds.
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Utils.DateTime.convertTimeFromSimpleDateFormatToMilliSeconds(TIME_FORMAT, appointment.getStartTime()));
			intent.putExtra(Events.DURATION, appointment.getServiceData().getDuration());
			// The appointment's own time zone is sent so the calendar reads the zone-less start
			// time in that zone.
			intent.putExtra(Events.EVENT_TIMEZONE, appointment.getTimeZone());
		}
		// Needs the fragment to be attached, since the intent is started through getActivity().
		getActivity().startActivity(intent);
	}
}
