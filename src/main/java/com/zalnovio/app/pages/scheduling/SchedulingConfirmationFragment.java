/*
 * Shows a summary of a chosen appointment slot above a form for name, last name, phone and email,
 * then books the slot on the server. The constructor receives the controller and a map of slot
 * values (startTime, duration, serviceId, personnelId, timeZone). onCreateView combines them with
 * the controller's active feed to fill the summary, and prefills the form from preferences saved
 * by an earlier booking. The continue listener validates the input, saves it and calls
 * postConfirmationPage, which builds nested JSON and runs the create-appointment service.
 * mFeedData and imm are set in onCreateView and are used by every listener, so views must be
 * created before any listener fires.
 */
package com.zalnovio.app.pages.scheduling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingConfirmationFragment extends ConduitFragment {

	/**
	 * Supplies the active feed in onCreateView and, after a successful booking, opens the
	 * appointments fragment.
	 */
	private ISchedulingController mController;
	/**
	 * String values read by key; "duration" must parse as an int, and "serviceId" and
	 * "personnelId" must resolve in the feed.
	 */
	private HashMap<String, String> timeSlotParams;

	/**
	 * Preference keys for the prefill; the email is stored Base64-encoded and the other three
	 * values as typed.
	 */
	public static final String SCHEDULING_NAME = "scheduling_name";
	public static final String SCHEDULING_LAST_NAME = "scheduling_last_name";
	public static final String SCHEDULING_PHONE = "scheduling_phone";
	public static final String SCHEDULING_EMAIL = "scheduling_email";

	public SchedulingConfirmationFragment(ISchedulingController controller, HashMap<String, String> paramsHash) {
		super();
		this.mController = controller;
		timeSlotParams = paramsHash;
	}

	/**
	 * Pattern handed to parseStartTime for the "startTime" value, with minute precision and no
	 * seconds or zone.
	 */
	public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";
	private EditText mName, mLastName, mPhone, mEmail;
	private TextView mContinue;
	private ISchedulingPageData.ISchedulingFeedData mFeedData;
	private InputMethodManager imm;

	/**
	 * Kept as fields so the focus listeners can set their labels again after onCreateView.
	 */
	private TextView cName, cLastName, cPhone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The app-wide direction flag picks the RTL or LTR variant of the same screen.
		boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		int layoutId = isRtl ? R.layout.scheduling_confirmation_layout_rtl : R.layout.scheduling_confirmation_layout_ltr;

		View rootView = inflater.inflate(layoutId, container, false);

		// Read once per view creation; listeners and postConfirmationPage all use this same feed
		// object.
		mFeedData = mController.getActiveFeed();

		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// appointment summary. title
		TextView aTitle = (TextView) rootView.findViewById(R.id.appointments_title);
		{
			Utils.Strings.setTranslatedString(aTitle, "{$SchedulingSetAppointmentNewAppointment}",
					mFeedData.getCustomTranslation(), null);
		}
		String startTime = timeSlotParams.get("startTime");
		// Integer.valueOf throws NumberFormatException if "duration" is missing or not numeric,
		// which aborts view creation.
		int duration = Integer.valueOf(timeSlotParams.get("duration"));
		String[] timeMap = Utils.DateTime.parseStartTime(TIME_FORMAT, startTime, duration,
				mFeedData.getCustomTranslation());

		TextView aDay = (TextView) rootView.findViewById(R.id.appointments_date_day);
		aDay.setText(timeMap[4]); // 4 is starting day.
		TextView aMonth = (TextView) rootView.findViewById(R.id.appointments_date_month);
		// Index 3 of the parsed start time fills the month view.
		aMonth.setText(timeMap[3]);

		TextView aTime = (TextView) rootView.findViewById(R.id.appointments_time);
		aTime.setText(SchedulingUtils.stringBuilderStartDayAndTime(timeMap));

		TextView aType = (TextView) rootView.findViewById(R.id.appointments_type);
		aType.setText(SchedulingUtils.stringBuilderTypeNameGenderPrice(mFeedData.getServiceObj(timeSlotParams
				.get("serviceId"))));

		// The result is dereferenced without a check, so "personnelId" must match a person in the
		// feed.
		ISchedulingPageData.ISchedulingPersonnelData person = mFeedData.getPersonnelObj(timeSlotParams.get("personnelId"));

		TextView aPersonnel = (TextView) rootView.findViewById(R.id.appointments_personnel);
		aPersonnel.setText(person.getFullName());

		ImageView aGender = (ImageView) rootView.findViewById(R.id.appointments_personnel_icon);
		aGender.setImageResource(SchedulingUtils.GetGenderIcon(person));

		TextView aAddress = (TextView) rootView.findViewById(R.id.appointments_address);
		aAddress.setText(SchedulingUtils.GetFormattedAddress(mFeedData.getAddress()));

		RelativeLayout bookItLayout = (RelativeLayout) rootView.findViewById(R.id.book_it_layout);
		bookItLayout.setVisibility(View.GONE);

		View aSeparator = rootView.findViewById(R.id.vertical_separator);
		aSeparator.setVisibility(View.GONE);

		// customer information. Book your appointment.
		TextView cTitle = (TextView) rootView.findViewById(R.id.costumer_title);
		{
			Utils.Strings.setTranslatedString(cTitle, "{$SchedulingSetAppointmentYourInformationTitle}",
					mFeedData.getCustomTranslation(), null);
		}

		cName = (TextView) rootView.findViewById(R.id.costumer_name_title);
		{
			Utils.Strings.setTranslatedString(cName, "{$SchedulingSetAppointmentNameTitle}",
					mFeedData.getCustomTranslation(), null);
		}

		cLastName = (TextView) rootView.findViewById(R.id.costumer_last_name_title);
		{
			Utils.Strings.setTranslatedString(cLastName, "{$SchedulingSetAppointmentLastNameTitle}",
					mFeedData.getCustomTranslation(), null);
		}
		cPhone = (TextView) rootView.findViewById(R.id.costumer_phone_title);
		{
			Utils.Strings.setTranslatedString(cPhone, "{$SchedulingSetAppointmentPhoneNumberTitle}",
					mFeedData.getCustomTranslation(), null);
		}
		TextView cEmail = (TextView) rootView.findViewById(R.id.costumer_email_title);
		{
			Utils.Strings.setTranslatedString(cEmail, "{$SchedulingSetAppointmentEmailTitle}",
					mFeedData.getCustomTranslation(), null);
		}

		TextView cNotificationMsg = (TextView) rootView.findViewById(R.id.costumer_notification_msg);
		{
			Utils.Strings.setTranslatedString(cNotificationMsg, "{$SchedulingSetAppointmentEmailWarningLabel}",
					mFeedData.getCustomTranslation(), null);
		}

		// Values written by mContinueButtonListener on an earlier successful submit; the first
		// three are shown as stored.
		final String existingName = PreferencesWrapper.getStringValue(SCHEDULING_NAME);
		final String existingLastName = PreferencesWrapper.getStringValue(SCHEDULING_LAST_NAME);
		final String existingPhone = PreferencesWrapper.getStringValue(SCHEDULING_PHONE);

		final String existingEmail = PreferencesWrapper.getStringValue(SCHEDULING_EMAIL);
		String decodedExistingEmail = null;

		// A saved email means all four fields were stored together by mContinueButtonListener, so it
		// alone gates the prefill. The email is kept Base64-encoded and is decoded here before display.
		if (existingEmail != null) {
			final byte[] data = Base64.decode(existingEmail, Base64.NO_WRAP);
			try {
				// UTF-8 is always supported in Java, so the catch should not run; if it did,
				// decodedExistingEmail would stay null and the field would show nothing.
				decodedExistingEmail = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		mName = (EditText) rootView.findViewById(R.id.costumer_name);
		mName.setOnFocusChangeListener(mNameFocusListener);

		mLastName = (EditText) rootView.findViewById(R.id.costumer_last_name);
		mLastName.setOnFocusChangeListener(mLastNameFocusListener);

		mPhone = (EditText) rootView.findViewById(R.id.costumer_phone);
		mPhone.setOnFocusChangeListener(mPhoneFocusListener);

		mEmail = (EditText) rootView.findViewById(R.id.costumer_email);
		// The tag holds colour tokens that LayoutApplier reads; this text style is swapped for the
		// subTxt style below when an email is prefilled, and restored by the dialog's Change
		// button.
		mEmail.setTag("clr_contTypeA_fullBrdr round_edges_4_4_4_4 clr_contTypeA_txt");

		mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// existingEmail is fixed when the view is created, so after a prefill the dialog
				// appears on every focus gain, even after Change was chosen.
				if (hasFocus && existingEmail != null) {

					new AlertDialog.Builder(getActivity())
							.setTitle(
									Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressTitle}",
											mFeedData.getCustomTranslation(), null))
							.setMessage(
									Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressText}",
											mFeedData.getCustomTranslation(), null))
							.setPositiveButton(
									Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressChange}",
											mFeedData.getCustomTranslation(), null),
									new DialogInterface.OnClickListener() {
										// Change keeps focus and the current text so the user can
										// edit it.
										public void onClick(DialogInterface dialog, int which) {

											mEmail.setTag("clr_contTypeA_fullBrdr round_edges_4_4_4_4 clr_contTypeA_txt");
											// Colours come from the view's tag, and the root was
											// already coloured at the end of onCreateView. Without
											// reapplying, the tag change would not show.
											LayoutApplier.getInstance().applyColors(mEmail);
											dialog.dismiss();

										}
									})
							.setNegativeButton(
									Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressCancel}",
											mFeedData.getCustomTranslation(), null),
									new DialogInterface.OnClickListener() {
										// Cancel drops focus and hides the keyboard, leaving the
										// prefilled email untouched.
										public void onClick(DialogInterface dialog, int which) {
											mEmail.clearFocus();
											imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
											dialog.dismiss();
										}
									}).show();
				}
			}
		});

		// The email alone gates the prefill; a null existingName, existingLastName or
		// existingPhone would leave its field empty.
		if (existingEmail != null) {
			mName.setText(existingName);
			mLastName.setText(existingLastName);
			mPhone.setText(existingPhone);
			mEmail.setText(decodedExistingEmail);
			mEmail.setTag("clr_contTypeA_fullBrdr round_edges_4_4_4_4 clr_contTypeA_subTxt");
		}

		mContinue = (TextView) rootView.findViewById(R.id.costumer_continue_button);

		mContinue.setText(Utils.Strings.getTranslatedText("{$SchedulingSetAppointmentBookIt}",
				mFeedData.getCustomTranslation(), null));
		// The listener is a field initialised at construction, so it exists before this line
		// attaches it.
		mContinue.setOnClickListener(mContinueButtonListener);

		// Runs after every tag on the screen is set, including the subTxt tag applied to a
		// prefilled email.
		LayoutApplier.getInstance().applyColors(rootView);

		return rootView;
	}

	/**
	 * On focus, the label is set again to its translated title, using the same key as
	 * onCreateView.
	 */
	View.OnFocusChangeListener mNameFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				Utils.Strings.setTranslatedString(cName, "{$SchedulingSetAppointmentNameTitle}",
						mFeedData.getCustomTranslation(), null);
			}
		}
	};

	View.OnFocusChangeListener mLastNameFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				Utils.Strings.setTranslatedString(cLastName, "{$SchedulingSetAppointmentLastNameTitle}",
						mFeedData.getCustomTranslation(), null);
			}
		}
	};

	View.OnFocusChangeListener mPhoneFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				Utils.Strings.setTranslatedString(cPhone, "{$SchedulingSetAppointmentPhoneNumberTitle}",
						mFeedData.getCustomTranslation(), null);
			}
		}
	};

	/**
	 * The four fields are overwritten on each click and are only read within that click.
	 */
	View.OnClickListener mContinueButtonListener = new View.OnClickListener() {

		private String userName;
		private String lastName;
		private String userPhone;
		private String userEmail;

		@Override
		public void onClick(View v) {

			userName = mName.getText().toString();
			lastName = mLastName.getText().toString();
			userPhone = mPhone.getText().toString();
			userEmail = mEmail.getText().toString();

			// Checks run in order and only the first failure is reported; with an empty name and a
			// bad email, only "Name is mandatory" is shown and nothing is saved or sent.
			if (TextUtils.isEmpty(userName)) {
				Toast.makeText(getActivity(), "Name is mandatory", Toast.LENGTH_SHORT).show();
			}

			else if (TextUtils.isEmpty(lastName)) {
				Toast.makeText(getActivity(), "Last Name is mandatory", Toast.LENGTH_SHORT).show();
			}

			else if (TextUtils.isEmpty(userPhone)) {
				Toast.makeText(getActivity(), "Phone number is mandatory", Toast.LENGTH_SHORT).show();
			}

			else if (!PhoneNumberUtils.isGlobalPhoneNumber(userPhone)) {
				Toast.makeText(getActivity(), "Phone number is not valid", Toast.LENGTH_SHORT).show();

			} else if (!isValidEmail(userEmail)) {
				Toast.makeText(getActivity(), "Email is not valid", Toast.LENGTH_SHORT).show();

			} else {

				// NO_WRAP keeps the encoded value on one line. The same encoding is reversed in
				// onCreateView.
				String emailBase64 = Base64.encodeToString(userEmail.getBytes(), Base64.NO_WRAP);
				// All four values are saved before the request is sent, so they prefill the next
				// visit even if booking then fails.
				PreferencesWrapper.saveString(SCHEDULING_EMAIL, emailBase64, true);
				PreferencesWrapper.saveString(SCHEDULING_NAME, userName, true);
				PreferencesWrapper.saveString(SCHEDULING_LAST_NAME, lastName, true);
				PreferencesWrapper.saveString(SCHEDULING_PHONE, userPhone, true);

				// The keyboard is hidden before the network call so it does not remain over the
				// next screen.
				imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

				// Values are passed as typed, without trimming.
				postConfirmationPage(userName, lastName, userPhone, userEmail);
			}

		}
	};

	public static final boolean isValidEmail(CharSequence target) {
		return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	// create final JSON APPOINTMENT and send it to server
	private void postConfirmationPage(String uName, String lastName, String uPhone, String uEmail) {

		JSONObject priceParams = new JSONObject();
		try {
			// The service must resolve in the feed, or getPrice throws NullPointerException
			// outside the catch.
			ISchedulingPageData.ISchedulingPriceData servicePrice = mFeedData.getServiceObj(timeSlotParams.get("serviceId")).getPrice();
			priceParams.put("type", servicePrice.getType());
			priceParams.put("amount", servicePrice.getAmount());
			priceParams.put("description", servicePrice.getDescription());
			priceParams.put("currency", servicePrice.getCurrency());

		} catch (JSONException e) {
		}

		// the availability slot
		JSONObject timeSlotJson = new JSONObject();
		try {

			timeSlotJson.put("personnelId", timeSlotParams.get("personnelId"));
			// Duration and start time are sent as the strings from timeSlotParams, not as the
			// parsed int.
			timeSlotJson.put("duration", timeSlotParams.get("duration"));
			timeSlotJson.put("startTime", timeSlotParams.get("startTime"));
			timeSlotJson.put("timeZone", timeSlotParams.get("timeZone"));
			timeSlotJson.put("price", priceParams);
		} catch (JSONException e) {
		}

		// final JSON of the appointment
		JSONObject putParams = new JSONObject();
		try {
			putParams.put("placeId", mFeedData.getId());
			putParams.put("service", timeSlotParams.get("serviceId"));
			putParams.put("email", uEmail);
			putParams.put("firstName", uName);
			putParams.put("lastName", lastName);
			putParams.put("phone", uPhone);
			putParams.put("timeSlot", timeSlotJson);
		} catch (JSONException e) {
		}

		// The empty BasicHttpEntity is used only if the StringEntity constructor throws.
		HttpEntity res = new BasicHttpEntity();
		try {
			res = new StringEntity(putParams.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		JSONObject urlParams = new JSONObject();
		try {
			// Same NO_WRAP Base64 form as the saved preference, so userId and the stored email
			// encode alike.
			String emailBase64 = Base64.encodeToString(uEmail.getBytes(), Base64.NO_WRAP);
			urlParams.put("userId", emailBase64);
			urlParams.put("providerId", mFeedData.getProviderId());

		} catch (JSONException e1) {

		}

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");

		HashMap<String, Object> params = new HashMap<String, Object>();
		// The JSON body reaches executeService through this map under the "%entity" key, alongside
		// the JSON content-type header.
		params.put("%entity", res);

		try {
			Injector.getInstance()
					.inject(IServices.class)
					.executeService("SCHEDULING_APPOINTMENT_CREATE", urlParams, new CallBack<JSONObject>() {

						@Override
						public void success(JSONObject result) {

							mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.APPOINTMENTS, null);
						}

						@Override
						public void fail(String errorMsg) {

							Toast.makeText(
									getActivity(),
									Utils.Strings.getTranslatedText("{$SchedulingSetAppointmentFailedMessage}",
											mFeedData.getCustomTranslation(), null), Toast.LENGTH_SHORT).show();
						}
					}, params, IServices.ExecType.FORCE_NETWORK, null, headers);

		} catch (Exception e) {
			// Exceptions thrown synchronously by executeService are only printed; neither callback
			// runs, so the user gets no message.
			e.printStackTrace();
		}
	}
}
