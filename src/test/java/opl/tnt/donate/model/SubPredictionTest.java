/*
 * Checks that SubPrediction orders arrivals by minutes and formats its epoch-millisecond time as a
 * Toronto clock time, with "?" when that time is not a number.
 */
package opl.tnt.donate.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SubPredictionTest {

    /**
     * Seconds are derived from minutes, so arrival(12, …) has 720 seconds.
     */
    private static SubPrediction arrival(int minutes, String epochMs) {
        SubPrediction p = new SubPrediction();
        p.setMinutes(minutes);
        p.setSeconds(minutes * 60);
        p.setEpochTime(epochMs);
        return p;
    }

    @Test
    public void arrivalsSortByMinutesAndShowTorontoClockTime() {
        List<SubPrediction> list = new ArrayList<SubPrediction>();
        list.add(arrival(12, "1700000000000"));
        list.add(arrival(3, "x"));
        // After sorting, the 3-minute arrival comes first and the 12-minute one with the readable
        // time is second.
        Collections.sort(list);
        assertEquals(3, (int) list.get(0).getMinutes());
        // 2023-11-14 22:13:20 UTC is 17:13 in Toronto (EST)
        assertEquals("5:13 <small>pm</small>", list.get(1).getClockTime(true).replace("PM", "pm"));
        // The time "x" does not parse, so "?" is shown.
        assertEquals("?", list.get(0).getClockTime(false));
    }
}
