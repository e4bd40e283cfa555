/*
 * Holds one traceroute hop, with its TTL, its address and up to three probe times, uses "*" for a
 * missing address or time, and formats the hop as a tab-separated line.
 */
package com.norlarel.unityplugin;

import java.util.ArrayList;

public class TracerouteContainer {
	private int ttl = 0;
	private String ip = "";
	private String elapsedtime1 = "*";
	private String elapsedtime2 = "*";
	private String elapsedtime3 = "*";

	public TracerouteContainer(int ttl, String ip, ArrayList<String> elapsedTime) {

		if (ip == null || ip.isEmpty()) {
			this.ip = "*";
		} else {
			this.ip = ip;
		}

		this.ttl = ttl;

		// Only the first three times are kept: ["11.2"] gives 11.2, *, *, and a fourth value is
		// ignored.
		int nCnt = elapsedTime.size();
		if (nCnt > 0) {
			this.elapsedtime1 = elapsedTime.get(0);
		}

		if (nCnt > 1) {
			this.elapsedtime2 = elapsedTime.get(1);
		}

		if (nCnt > 2) {
			this.elapsedtime3 = elapsedTime.get(2);
		}
	}

	public String getIp() {
		return this.ip;
	}

	public String GetString() {
		return ttl + " \t" + ip + " \t" + elapsedtime1 + " \t" + elapsedtime2 + " \t" + elapsedtime3;
	}
}
