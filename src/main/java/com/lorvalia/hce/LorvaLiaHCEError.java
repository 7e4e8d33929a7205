package com.lorvalia.hce;

/**
 * 	LorvaLia HCE codes read from the secure microSD.
 */
public final class LorvaLiaHCEError {
	/**
	 * The capability bit of SESDAPI.getDevChipCaps that says the chip is online.
	 */
	public static final long SDSCCAP_ONLINE = 0x1;
}
