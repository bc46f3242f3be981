/*
 * Unit checks of Ord, the order model read from one JSON row: money formatting, the amount left
 * and whether paying is allowed, which timeline steps count as done, and how time strings are read
 * as Beijing wall time.
 */
package com.synetec.app;

import static org.junit.Assert.*;

import java.time.Instant;
import org.json.JSONObject;
import org.junit.Test;

public class OrdTest {
    /**
     * org.json accepts unquoted keys and single quotes, which keeps the rows short.
     */
    private static Ord ord(String json) throws Exception { return Ord.of(new JSONObject(json)); }

    @Test public void money() {
        // Amounts round to cents and drop a zero fraction: 12.004 shows as ¥12, and .1+.2
        // (slightly over 0.3) shows as ¥0.30.
        assertEquals("¥12", Ord.money(12.004));
        assertEquals("¥12.50", Ord.money(12.5));
        assertEquals("¥0.30", Ord.money(.1 + .2));
    }

    @Test public void leftAndCanPay() throws Exception {
        Ord o = ord("{price:100,paid:30}");
        assertEquals(70, o.left(), 1e-9);
        assertTrue(o.canPay());
        o = ord("{price:100,paid:120}");
        // When the customer has overpaid, left clamps to 0 rather than going negative.
        assertEquals(0, o.left(), 0);
        assertFalse(o.canPay());
        // A remainder of 0.005, under one cent, does not allow paying.
        assertFalse(ord("{price:100,paid:99.995}").canPay());
        assertFalse(ord("{price:100,status:'cancelled'}").canPay());
        assertFalse(ord("{price:100,archived_at:'2024-05-01'}").canPay());
        // A present archived_at blocks paying, but a JSON null counts as absent.
        assertTrue(ord("{price:100,archived_at:null}").canPay());
    }

    @Test public void stepsFollowTimes() throws Exception {
        Ord o = ord("{status:'sample',sample_at:'2024-05-01',progress_at:'2024-05-03'}");
        assertTrue(o.stepDone(0));
        assertFalse(o.stepDone(2));
        // The step comes from the recorded times, not the status: progress_at gives 3 although the
        // status is still sample.
        assertEquals(3, o.curStep());
        assertEquals(-1, ord("{status:'pending'}").curStep());
        assertEquals(0, ord("{status:'pending',dispatched_at:'2024-05-01'}").curStep());
    }

    @Test public void parseReadsBeijingWallTime() {
        // 09:05 Beijing time is 01:05 UTC. Every form below must give that instant, whether it has
        // no offset, a Z with millis (both ignored), +08:00, or no seconds.
        long at = Instant.parse("2024-05-01T01:05:00Z").toEpochMilli();
        for (String s : new String[]{"2024-05-01T09:05:00", "2024-05-01 09:05:00.123Z", "2024-05-01T09:05:00+08:00", "2024-05-01T09:05"})
            assertEquals(s, at, Ord.parse(s).getTime());
        // A bare date means Beijing midnight, which is 16:00 UTC on the day before.
        assertEquals(Instant.parse("2024-04-30T16:00:00Z").toEpochMilli(), Ord.parse("2024-05-01").getTime());
        assertNull(Ord.parse(""));
        assertNull(Ord.parse("昨天"));
    }
}
