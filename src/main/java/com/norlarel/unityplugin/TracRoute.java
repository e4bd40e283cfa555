/*
 * Runs a traceroute to a host with the system ping command, probing one TTL per AsyncTask and
 * reporting each hop to a Unity object. StartTrac resets ttl to 1 and starts a task. Each task
 * pings at the current ttl in the background, turns the output into a TracerouteContainer, sends
 * it as OnTraceRtInfo and appends it to the static traces list. onPostExecute then raises ttl and
 * starts the next task until the target answers or maxTtl is reached, which sends OnTraceFinished;
 * ttl, ipToPing and task live in the outer object and are shared by the chain, and UnityMessageObj
 * must be set before StartTrac.
 */
package com.norlarel.unityplugin;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TracRoute {

	private static final String EXCEED_PING = "exceed";
	private static final String TIME_PING = "time=";
	private static final String ICMP_SEQ = "icmp_seq";
	private static final String UNREACHABLE_PING = "100%";
	private static final String PING = "PING";
	private static final String SMALL_FROM_PING = "from";
	private static final String FROM_PING = "From";
	private static final String PARENTHESE_OPEN_PING = "(";
	private static final String PARENTHESE_CLOSE_PING = ")";

	private final int MAX_TTL = 30;

	private ExecuteTracerouteAsyncTask task;

	private String ipToPing;
	private int ttl = 1;

	private static String TAG = "TracRoute";
	public String UnityMessageObj = "";
	/**
	 * Static, so one list is shared by every TracRoute; it is cleared only by StopTrac, which
	 * StartTrac calls when a previous task exists.
	 */
	private static List<TracerouteContainer> traces = new ArrayList<TracerouteContainer>();

	public void StartTrac(String domainName, int MaxTTL) {
		if (task != null) {
			// Cancelling the old chain and clearing its hops before resetting ttl keeps earlier
			// results out of the new trace.
			StopTrac(true);
		}
		ttl = 1;
		task = new ExecuteTracerouteAsyncTask(MaxTTL, domainName);
		task.execute();
	}

	public void StopTrac(boolean mayInterruptIfRunning) {
		if (task != null) {
			task.cancel(mayInterruptIfRunning);
			traces.clear();
			task = null;
		}
	}

	/**
	 * Besides the debug log, this sends OnTraceFinished with an empty message, on whichever thread
	 * calls it; the exception path in doInBackground calls it from the background thread.
	 */
	private void showResultInLog() {
		if (Utile.isDebug()) {
			for (TracerouteContainer container : traces) {
				Utile.LogDebug(TAG, container.toString());
			}
		}
		UnityPlayer.UnitySendMessage(this.UnityMessageObj, "OnTraceFinished", "");
	}

	private class ExecuteTracerouteAsyncTask extends AsyncTask<Void, Void, String> {

		private int maxTtl;
		private String url;

		public ExecuteTracerouteAsyncTask(int maxTtl, String url) {
			this.maxTtl = maxTtl;
			this.url = url;
		}

		@Override
		protected String doInBackground(Void... param) {
			String res = "";

			try {

				// If launchPing throws, res stays empty, so onPostExecute starts no further hop
				// and the catch below ends the trace itself.
				res = launchPing(url);
				if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "@@@@" + res);
				}
				TracerouteContainer trace = new TracerouteContainer(ttl, parseIpFromPing(res), parseTimeFromPing(res));
				UnityPlayer.UnitySendMessage(UnityMessageObj, "OnTraceRtInfo", trace.GetString());
				if (Utile.isDebug()) {
					Utile.LogDebug(TAG, ">>>> " + trace.GetString());
				}
				traces.add(trace);
			} catch (Exception ex) {
				UnityPlayer.UnitySendMessage(UnityMessageObj, "OnTraceRtInfo", "Exception: " + ex.toString());
				showResultInLog();
				if (Utile.isDebug()) {
					Utile.LogError(TAG, ">>>> " + ex.toString());
				}
			}
			return res;
		}

		private String launchPing(String url) throws IOException {
			// For ttl 5 and url example.com this runs "ping -c 3 -t 5 example.com", which sends
			// three probes with a time-to-live of 5.
			String format = "ping -c 3 -t %d ";
			String command = String.format(format, ttl);

			long starttime = System.nanoTime();
			Process p = Runtime.getRuntime().exec(command + url);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String res = "";
			String s = "";
			while ((s = stdInput.readLine()) != null) {
				// Lines from an intermediate hop carry no time; stamp them with the elapsed milliseconds
				if (s.contains(FROM_PING) || s.contains(SMALL_FROM_PING)) {
					if (!s.contains(TIME_PING)) {
						long stopTime = System.nanoTime();
						// Nanoseconds become milliseconds, so 45,000,000 ns gives 45.0; the
						// trailing space after the stamp lets parseTimeFromPing find where the
						// number ends.
						float elapsedTime = (stopTime - starttime) / 1000000F;
						s += " " + TIME_PING + elapsedTime + " ";
					}
				}
				res += s + "\n";

			}
			// The process is destroyed only after its output has been read to end of stream.
			p.destroy();

			if (res.equals("")) {
				// Empty output counts as failure, and doInBackground catches it and reports it as
				// an exception message.
				throw new IllegalArgumentException();
			}
			// The target address is read once, from the first hop's header, and every later hop is
			// compared against it.
			if (TracRoute.this.ttl == 1) {
				ipToPing = parseIpToPingFromPing(res);
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {

			if (!TextUtils.isEmpty(result)) {
				// The last entry is the hop that this task's doInBackground just added. Example:
				// with maxTtl 30, a hop at ttl 7 whose IP equals ipToPing sets ttl to 30, drops
				// the ttl-7 entry and pings again at 30, and the hop at 30 then finishes the trace
				// whatever its IP.
				TracerouteContainer trace = traces.get(traces.size() - 1);
				String hopIp = trace.getIp();
				// If the destination answers below maxTtl, ttl jumps to maxTtl and that hop is
				// re-run after its entry is dropped. The hop at maxTtl sends OnTraceFinished. Each
				// next hop's task is kept in task, so StopTrac cancels it.
				if (hopIp.equals(ipToPing)) {
					if (ttl < maxTtl) {
						ttl = maxTtl;
						traces.remove(traces.size() - 1);
						task = new ExecuteTracerouteAsyncTask(maxTtl, url);
						task.execute();
					} else {
						showResultInLog();
					}
				} else {
					if (ttl < maxTtl) {
						ttl++;
						task = new ExecuteTracerouteAsyncTask(maxTtl, url);
						task.execute();
					} else {
						showResultInLog();
					}
				}
				super.onPostExecute(result);
			}
		}
	}

	private String parseIpFromPing(String pingResult) {
		String wordToFind = "";

		String returnIP = "";
		pingResult = pingResult.toLowerCase();
		if (pingResult.contains(SMALL_FROM_PING)) {
			wordToFind = SMALL_FROM_PING;
			int index = pingResult.indexOf(wordToFind);
			returnIP = pingResult.substring(index + wordToFind.length() + 1);

			if (returnIP.contains(PARENTHESE_OPEN_PING)) {
				int indexOpenParentheseIP = returnIP.indexOf(PARENTHESE_OPEN_PING);
				int indexCloseParentheseIP = returnIP.indexOf(PARENTHESE_CLOSE_PING);
				returnIP = returnIP.substring(indexOpenParentheseIP + 1, indexCloseParentheseIP);
			} else {
				returnIP = returnIP.substring(0, returnIP.indexOf("\n"));

				int endIndex = 0;
				if (returnIP.contains(":")) {
					endIndex = returnIP.indexOf(":");
				} else {
					endIndex = returnIP.indexOf(" ");
				}
				returnIP = returnIP.substring(0, endIndex);
			}
		}
		return returnIP;
	}

	private String parseIpToPingFromPing(String pingResult) {
		String returnIP = "";
		if (pingResult.contains(PING)) {
			int indexOpenParentheseIP = pingResult.indexOf(PARENTHESE_OPEN_PING);
			int indexCloseParentheseIP = pingResult.indexOf(PARENTHESE_CLOSE_PING);
			returnIP = pingResult.substring(indexOpenParentheseIP + 1, indexCloseParentheseIP);
		}
		return returnIP;
	}

	/**
	 * Collects every value between "time=" and the next space, in output order, so "time=11.2 ms"
	 * gives "11.2"; the summary's "time 2003ms" has no "=" and is not counted.
	 */
	private ArrayList<String> parseTimeFromPing(String pingResult) {
		String wordToFind = TIME_PING;

		ArrayList<String> times = new ArrayList<String>();

		int index = 0;
		int ms_index = 0;

		while ((index = pingResult.indexOf(wordToFind)) >= 0) {
			String rest = pingResult.substring(index + wordToFind.length());

			ms_index = rest.indexOf(" ");
			// Continuing from past each match means each "time=" is read exactly once.
			pingResult = rest.substring(ms_index + 1);

			String time = rest.substring(0, ms_index);
			times.add(time);
		}
		return times;
	}
}
