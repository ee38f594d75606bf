package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.scheduling.ISchedulingController.FragmentType;
import com.zalnovio.stubs.SchedulingServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppointmentsListTest extends AppTestBase {

    @Test
    public void rightToLeftRowsPutTheAmountFirstAndReverseTheAddress() throws Exception {
        book(saveUser("jo@example.com"), "loc-1", "s1", "p1", TOMORROW + "T10:00");
        launchList();
        Injector.getInstance().bind(IAppData.class, new AppDataImpl(activity) {
            @Override
            public boolean isRtl() {
                return true;
            }
        });
        activity.openNextFragment(activity, FragmentType.APPOINTMENTS, null);
        await(() -> page().getView() != null && ((ListView) page().getView().findViewById(R.id.adapter_view)).getChildCount() == 1);
        ListView list = page().getView().findViewById(R.id.adapter_view);
        assertEquals("25.0$ Haircut", text(list.getChildAt(0), R.id.service_info));
        assertEquals("England, London, Suite 4, 12 High Street", text(list.getChildAt(0), R.id.address_info));
    }

    @Test
    public void failedDeleteShowsTheErrorAndKeepsTheRow() throws Exception {
        book(saveUser("jo@example.com"), "loc-1", "s1", "p1", TOMORROW + "T10:00");
        ListView list = launchList();
        row(list, 0).findViewById(R.id.info_container).performClick();
        SchedulingServer.start();
        chooseItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "The appointment could not be deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
    }
}
