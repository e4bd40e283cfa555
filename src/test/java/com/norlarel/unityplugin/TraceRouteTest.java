/*
 * Tests the traceroute through the game's static TraceRt and TraceStop calls and through a
 * TracRoute instance, reading lines such as "Net OnTraceRtInfo <hop> \t<ip> \t<times>" and "Net
 * OnTraceFinished ". It covers jumping to the last hop once loopback answers, stopping early,
 * restarting an instance, and the star padding of TracerouteContainer.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.AsyncTask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TraceRouteTest extends PluginTest {

    @Test
    public void traceToLoopbackJumpsToTheLastHopAndFinishes() throws Exception {
        startGame(new Intent(Intent.ACTION_MAIN));
        NorlarelGameMainActivity.TraceRt("127.0.0.1", 3, "Net");
        // A second trace while the first runs: the three-line check below shows that no "Other"
        // line has arrived by the time "Net" finishes.
        NorlarelGameMainActivity.TraceRt("127.0.0.2", 3, "Other");
        waitForUnity("Net OnTraceFinished ");
        List<String> lines = unity();
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("Net OnTraceRtInfo 1 \t127\\.0\\.0\\.1( \t[0-9.]+){3}"));
        assertTrue(lines.get(1), lines.get(1).matches("Net OnTraceRtInfo 3 \t127\\.0\\.0\\.1( \t[0-9.]+){3}"));
        NorlarelGameMainActivity.TraceStop(true);
    }

    /** Waits until the trace's tasks queued so far have ended, then runs what they posted. */
    private static void endQueuedHops() throws InterruptedException {
        AtomicBoolean ran = new AtomicBoolean();
        // AsyncTask.execute queues on the serial executor, so this marker runs only after every
        // hop task queued before it.
        AsyncTask.execute(() -> ran.set(true));
        waitFor(ran::get);
        idleLoopers();
    }

    @Test
    public void aTraceStoppedAfterItsFirstHopDoesNotFinish() throws Exception {
        startGame(new Intent(Intent.ACTION_MAIN));
        NorlarelGameMainActivity.TraceRt("127.0.0.1", 3, "Net");
        endQueuedHops(); // the first hop has started the next one
        NorlarelGameMainActivity.TraceStop(true);
        endQueuedHops();
        assertFalse(unity().toString(), unity().contains("Net OnTraceFinished "));
    }

    @Test
    public void aTraceFinishesAtItsLastHopAndStartsAgainFromTheFirst() throws Exception {
        TracRoute trace = new TracRoute();
        trace.UnityMessageObj = "Net";
        // ping's replies from ::1 name no address that the trace reads, so no hop is the destination
        trace.StartTrac("::1", 2);
        waitForUnity("Net OnTraceFinished ");
        trace.StartTrac("127.0.0.1", 2);
        waitFor(() -> Collections.frequency(unity(), "Net OnTraceFinished ") == 2);
        List<String> lines = unity();
        // The first line after the earlier finish must be hop 1 of the new trace.
        String first = lines.get(lines.indexOf("Net OnTraceFinished ") + 1);
        assertTrue(first, first.startsWith("Net OnTraceRtInfo 1 \t127.0.0.1 "));
        trace.StopTrac(true);
    }

    @Test
    public void hopsShowMissingValuesAsStarsAndKeepThreeTimes() {
        // An empty ip shows as "*", and missing times are padded with "*" up to three.
        assertEquals("2 \t* \t1.5 \t* \t*", new TracerouteContainer(2, "", new ArrayList<>(Arrays.asList("1.5"))).GetString());
        assertEquals("4 \t10.0.0.1 \t1 \t2 \t3",
                new TracerouteContainer(4, "10.0.0.1", new ArrayList<>(Arrays.asList("1", "2", "3", "4"))).GetString());
        assertEquals("*", new TracerouteContainer(1, null, new ArrayList<String>()).getIp());
    }
}
