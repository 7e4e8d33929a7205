package com.lorvalia.hce;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the Application from the manifest, the service as the host builds it, the
 * card volume with its device file, and the messages that the library sends.
 */
abstract class CardFixture {
	static final String DEVICE = "SMART_IO.CRD";
	/**
	 * Upper-case hex, so R-APDUs compare equal to the constants in the tests, e.g.
	 * "9F3602000A9000".
	 */
	static final HexFormat HEX = HexFormat.of().withUpperCase();

	final GOTrustmicroSDHandler app = (GOTrustmicroSDHandler) RuntimeEnvironment.getApplication();
	final LorvaLiaHCEmicroSDService service = Robolectric.buildService(LorvaLiaHCEmicroSDService.class).create().get();
	/**
	 * A thread-safe list, because the poll task adds messages while the test thread reads them
	 * through log().
	 */
	final List<String> messages = new CopyOnWriteArrayList<>();

	CardFixture() {
		app.initMsgInfo(new LorvaLiaHCEmicroSDMsgInfo() {
			public void onMessage(String msg) {
				messages.add(msg);
			}

			// Errors are dropped; the tests check the messages and the thrown exceptions instead.
			public void onError(Exception ex) {
			}
		});
	}

	@After
	public void releaseCard() {
		// Polling stops first, so it cannot connect the card again after this disconnect.
		app.disablemicroSDPolling();
		// A negative handle means no card is connected.
		if (app.cardHandle >= 0)
			app.sesdApi.disconnectDev(app.cardHandle);
	}

	/**
	 * Adds the card volume and returns its device file, where goListDev looks; not written yet.
	 * Robolectric gives the volume the same folder in every test, so an earlier device file goes.
	 */
	static File insertVolume() {
		File dir = new File(ShadowEnvironment.addExternalDir("card"), "Android/data/com.lorvalia.hce");
		dir.mkdirs();
		File device = new File(dir, DEVICE);
		device.delete();
		return device;
	}

	/** Writes the card's answers, one "C-APDU-hex R-APDU-hex" pair a line. */
	static File write(File device, String... lines) throws IOException {
		Files.write(device.toPath(), Arrays.asList(lines));
		return device;
	}

	/** Sends a C-APDU to the service as the reader does, and gives the R-APDU in hex. */
	String exchange(String command) {
		// The extras Bundle is null, since the test calls the service directly.
		return HEX.formatHex(service.processCommandApdu(HEX.parseHex(command), null));
	}

	String log() {
		return String.join("\n", messages);
	}

	/** Waits for the poll task, which runs once a second, to bring the condition about. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 50 ms for up to 10 s, which is about ten poll runs, then fails with "timed
		// out".
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}
}
