/*
 * Checks the settings stored at the first start, and that a later onCreate reads stored values
 * back, where the stored accelerator setting also overrides PbocFlags.pbocAccelerator.
 */
package com.lorvalia.hce;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final GOTrustmicroSDHandler app = (GOTrustmicroSDHandler) RuntimeEnvironment.getApplication();

	@Test
	public void firstStartStoresTheSettings() {
		assertSame(app, GOTrustmicroSDHandler.getInstance());
		// Exactly these three keys are stored.
		assertEquals(Set.of("AUTO_ACT_MICROSD", "APDU_LOG_ENABLE", "ENABLE_PBOC_ACCELERATOR"),
				app.gtr_hce_settings.getAll().keySet());
		assertFalse(app.isAutoActivatedMicroSD());
		assertFalse(app.isLogEnable());
		assertEquals(PbocFlags.pbocAccelerator, app.isEnablePBOCAccelerator());
	}

	@Test
	public void storedSettingsAreReadBackAndWinAtTheNextStart() {
		app.setLogEnable(true);
		app.setAutoActivateMicroSD(true);
		app.enablePBOCAccelerator(false);
		// Setting the flag against the stored false means the second onCreate must reset it from
		// storage.
		PbocFlags.pbocAccelerator = true;
		app.onCreate();
		assertTrue(app.isLogEnable());
		assertTrue(app.isAutoActivatedMicroSD());
		assertFalse(app.isEnablePBOCAccelerator());
		assertFalse(PbocFlags.pbocAccelerator);
	}
}
