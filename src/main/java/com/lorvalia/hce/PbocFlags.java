package com.lorvalia.hce;

final class PbocFlags{
	private static boolean unusedFlag = true;
	/**
	 * Whether the PBOC accelerator is enabled.
	 */
	static boolean pbocAccelerator = true;
}
