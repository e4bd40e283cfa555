package com.norlarel.unityplugin;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TraceRouteTest extends PluginTest {

    @Test
    public void traceToLoopbackJumpsToTheLastHopAndFinishes() throws Exception {
        startGame(new Intent(Intent.ACTION_MAIN));
        NorlarelGameMainActivity.TraceRt("127.0.0.1", 3, "Net");
        NorlarelGameMainActivity.TraceRt("127.0.0.2", 3, "Other");
        waitForUnity("Net OnTraceFinished ");
        List<String> lines = unity();
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("Net OnTraceRtInfo 1 \t127\\.0\\.0\\.1( \t[0-9.]+){3}"));
        assertTrue(lines.get(1), lines.get(1).matches("Net OnTraceRtInfo 3 \t127\\.0\\.0\\.1( \t[0-9.]+){3}"));
        NorlarelGameMainActivity.TraceStop(true);
    }

    @Test
    public void hopsShowMissingValuesAsStarsAndKeepThreeTimes() {
        assertEquals("2 \t* \t1.5 \t* \t*", new TracerouteContainer(2, "", new ArrayList<>(Arrays.asList("1.5"))).GetString());
        assertEquals("4 \t10.0.0.1 \t1 \t2 \t3",
                new TracerouteContainer(4, "10.0.0.1", new ArrayList<>(Arrays.asList("1", "2", "3", "4"))).GetString());
        assertEquals("*", new TracerouteContainer(1, null, new ArrayList<String>()).getIp());
    }
}
