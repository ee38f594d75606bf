/*
 * Tests the booking form's checks, its prefilling for a returning user and its response when a
 * slot is already taken. The form is checked one field at a time, so each test fills fields in the
 * order the toasts name them.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.EditText;

import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.scheduling.SchedulingConfirmationFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfirmationTest extends AppTestBase {

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void bookAndExpect(String toast) throws Exception {
        // Resetting first makes sure the toast being awaited is new and not left from an earlier
        // click.
        ShadowToast.reset();
        awaitText("Book it").performClick();
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void eachMissingOrBadFieldIsToldInTurnAndNothingIsSaved() throws Exception {
        launchList();
        openConfirmation("T11:00");
        bookAndExpect("Name is mandatory");
        field(R.id.costumer_name).setText("Jo");
        bookAndExpect("Last Name is mandatory");
        field(R.id.costumer_last_name).setText("Bloggs");
        bookAndExpect("Phone number is mandatory");
        field(R.id.costumer_phone).setText("call me");
        bookAndExpect("Phone number is not valid");
        field(R.id.costumer_phone).setText("+441234567");
        field(R.id.costumer_email).setText("jo@");
        bookAndExpect("Email is not valid");
        assertNull(PreferencesWrapper.getStringValue(SchedulingConfirmationFragment.SCHEDULING_EMAIL));
    }

    @Test
    public void aReturningUserIsPrefilledAndAskedBeforeChangingEmail() throws Exception {
        saveUser("jo@example.com");
        PreferencesWrapper.saveString(SchedulingConfirmationFragment.SCHEDULING_NAME, "Jo", true);
        PreferencesWrapper.saveString(SchedulingConfirmationFragment.SCHEDULING_LAST_NAME, "Bloggs", true);
        PreferencesWrapper.saveString(SchedulingConfirmationFragment.SCHEDULING_PHONE, "+441234567", true);
        launchList();
        openConfirmation("T11:00");
        assertEquals("Jo", field(R.id.costumer_name).getText().toString());
        assertEquals("Bloggs", field(R.id.costumer_last_name).getText().toString());
        assertEquals("+441234567", field(R.id.costumer_phone).getText().toString());
        assertEquals("jo@example.com", field(R.id.costumer_email).getText().toString());
        // A saved email shows in the field with the tag that ends in subTxt. After the user
        // confirms Change, the tag switches to the one ending in txt.
        assertEquals("clr_contTypeA_fullBrdr round_edges_4_4_4_4 clr_contTypeA_subTxt", field(R.id.costumer_email).getTag());
        // Focusing the prefilled email opens a dialog that asks before the address can be changed.
        field(R.id.costumer_email).requestFocus();
        AlertDialog dialog = dialog();
        assertEquals("Change", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "clr_contTypeA_fullBrdr round_edges_4_4_4_4 clr_contTypeA_txt".equals(field(R.id.costumer_email).getTag()));
    }

    @Test
    public void aTakenSlotShowsTheFailureAndKeepsTheForm() throws Exception {
        // Booking tomorrow's 11:00 for another user first makes the form's booking at the same
        // slot fail.
        book("other", "loc-1", "s1", "p1", TOMORROW + "T11:00");
        launchList();
        openConfirmation("T11:00");
        field(R.id.costumer_name).setText("Jo");
        field(R.id.costumer_last_name).setText("Bloggs");
        field(R.id.costumer_phone).setText("+441234567");
        field(R.id.costumer_email).setText("jo@example.com");
        bookAndExpect("The appointment could not be booked");
        // After the failure the app stays on the confirmation page and keeps what the user typed.
        assertEquals(SchedulingConfirmationFragment.class, page().getClass());
        assertEquals("Jo", field(R.id.costumer_name).getText().toString());
    }
}
