/*
 * Checks three core helpers under a launched app: placeholder translation, splitting a start time
 * into display parts, and the services client reached through the injector. The translation and
 * date checks are synchronous. The client checks use call, which returns an empty holder that the
 * callback fills later, so each check waits on that holder.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class CoreTest extends AppTestBase {

    @Test
    public void translationsTakeTheFeedsTextThenTheAppsThenTheDefault() throws Exception {
        launch();
        JSONObject custom = new JSONObject().put("SchedulingMainContinue", "Find a free time");
        // The feed's own text for the key wins over the app's "Continue", which the next line gets
        // when no feed text is given.
        assertEquals("Find a free time", Utils.Strings.getTranslatedText("{$SchedulingMainContinue}", custom));
        assertEquals("Continue", Utils.Strings.getTranslatedText("{$SchedulingMainContinue}", null));
        // The key is not in custom, so the third argument is the result.
        assertEquals("Monday", Utils.Strings.getTranslatedText("{$Monday}", custom, "Monday"));
        // With no text anywhere and no fallback given, the placeholder comes back unchanged.
        assertEquals("{$NoSuchKey}", Utils.Strings.getTranslatedText("{$NoSuchKey}", null));
    }

    @Test
    public void startTimePartsCarryTheEndOverAnHourAndADay() throws Exception {
        launch();
        // The parts are minute, hour, year, month name, day, weekday, end minute and end hour.
        // 09:45 plus 30 minutes gives an end of 10:15, and 7 March 2026 is a Saturday.
        assertArrayEquals(new String[] {"45", "09", "2026", "March", "7", "Saturday", "15", "10"},
                Utils.DateTime.parseStartTime("yyyy-MM-dd'T'HH:mm", "2026-03-07T09:45", 30, null));
        // 23:30 plus 60 minutes crosses midnight, so the end hour must wrap to 00, and the month
        // name comes from the given JSON.
        String[] late = Utils.DateTime.parseStartTime("yyyy-MM-dd'T'HH:mm", "2026-03-07T23:30", 60,
                new JSONObject().put("March", "Mars"));
        assertEquals("Mars", late[3]);
        assertEquals("00:30", late[7] + ":" + late[6]);
    }

    /**
     * Runs a named service with the network forced. It records "success" with the reply's data
     * object, or "fail" with the message, in the returned holder. The holder stays null until a
     * callback runs.
     */
    private AtomicReference<String> call(String name, JSONObject urlParams) {
        AtomicReference<String> outcome = new AtomicReference<>();
        Injector.getInstance().inject(IServices.class).executeService(name, urlParams, new CallBack<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                outcome.set("success " + result.optJSONObject("data"));
            }

            @Override
            public void fail(String errorMsg) {
                outcome.set("fail " + errorMsg);
            }
        }, null, IServices.ExecType.FORCE_NETWORK, null);
        return outcome;
    }

    @Test
    public void theClientCallsBackLaterAndFailsOnARefusalOrAnUnknownName() throws Exception {
        launch();
        AtomicReference<String> usage = call("SCHEDULING_CLICK_USAGE", new JSONObject().put("code", 7));
        // The holder is still empty straight after the call, which shows the callback does not run
        // inside executeService.
        assertEquals(null, usage.get());
        await(() -> usage.get() != null);
        // The code travels as a query parameter, so it is echoed back as the string "7", not a
        // number.
        assertEquals("success {\"code\":\"7\"}", usage.get());

        AtomicReference<String> refused = call("SCHEDULING_APPOINTMENT_DELETE", new JSONObject().put("appointmentId", "a404"));
        await(() -> refused.get() != null);
        // No appointment has the id a404, so the server answers 404, and the message starts with
        // the service name.
        assertTrue(refused.get(), refused.get().startsWith("fail SCHEDULING_APPOINTMENT_DELETE: HTTP 404"));

        AtomicReference<String> unknown = call("NO_SUCH_SERVICE", null);
        await(() -> unknown.get() != null);
        assertFalse(unknown.get().startsWith("success"));
    }
}
