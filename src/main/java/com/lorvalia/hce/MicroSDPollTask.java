/*
 * Polls the handler's card on a timer so it keeps answering, skipping the read while the handler
 * is busy, and stops itself once its poll budget runs out or a read fails.
 */
package com.lorvalia.hce;

import android.util.Log;

import com.lorvalia.sesdapi.SesdapiException;

import java.util.TimerTask;

final class MicroSDPollTask extends TimerTask {
    private GOTrustmicroSDHandler handler;
	int pollsLeft;
	private byte[] buffer = new byte[256];

	private MicroSDPollTask(GOTrustmicroSDHandler hceService) {
		handler = hceService;
	}

	// Package-visible entry to the private constructor; the byte argument is ignored.
	MicroSDPollTask(GOTrustmicroSDHandler hceService, byte marker) {
		this(hceService);
	}

	@Override
	public final void run() {
		try {
			if (!handler.busy)
				handler.sesdApi.getDeviceInfo(handler.cardHandle, buffer);
			// Zero means poll forever, since the counter is never decremented. Otherwise a value
			// of 3 gives runs at 3→2, 2→1, then cancel on the third run.
			if (pollsLeft == 0)
				return;
			if (pollsLeft == 1) {
				cancel();
				return;
			}
			pollsLeft--;
		} catch (SesdapiException e) {
			Log.v("GO-Trust HCE", "microSD Polling failed.");
			cancel();
		}
	}

	public final void setPollsLeft(int newPollsLeft) {
		pollsLeft = newPollsLeft;
	}
}
