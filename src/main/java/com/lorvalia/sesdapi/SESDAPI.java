/*
 * Wraps the native SESDAPI library. Each Java method calls one JNI function, then reads the errno
 * field, which no Java code here assigns, and turns any nonzero value into a SesdapiException
 * carrying that code. Most wrappers hold the static lock, so native calls from every instance run
 * one at a time. connectDev returns a handle, and the per-device calls take it as deviceId. Those
 * calls reject negative ids with SDSC_PARAM_ERROR before reaching native code.
 */
package com.lorvalia.sesdapi;

import java.util.Vector;

public class SESDAPI {
	public static final int SDSC_SCIO_UNKNOWN = 0;
	public static final int SDSC_SCIO_7816 = 1;
	public static final int SDSC_SCIO_SPI_V1 = 2;
	public static final int SDSC_SCIO_SPI_V2 = 3;
	public static final int SDSC_SCIO_SPI_V3 = 4;

	public static final int SDSC_PRODUCT_TYPE_AUTO_DETECT = 0;
	public static final int SDSC_PRODUCT_TYPE_NS = 1;
	public static final int SDSC_PRODUCT_TYPE_CUP = 2;

	public static final int SDSC_DEV_DEFAULT_TIME_OUT = 0;
	public static final int SDSC_DEV_MAX_TIME_OUT = 1;
	/**
	 * The custom flag is the int sign bit, so the constant itself is negative.
	 */
	public static final int SDSC_DEV_CUSTOM_FLAG_TIME_OUT = 0x80000000;

	public static final int SDSC_MAX_DEV_NUM = 4;
	public static final int SDSC_MAX_DEV_NAME_LEN = 128;
	public static final int SDSC_FIRMWARE_VER_LEN = 8;
	public static final int SDSC_DEVICE_INFO_LEN = 128;
	public static final int SDSC_MAX_VERSION_LEN = 16;

	public static final int SDSC_DEVICE_PATH_NAME = 1;

	/**
	 * Error codes are this base plus a small offset; SDSC_PARAM_ERROR, for example, is 0x0F000001.
	 * SesdapiException prints such codes in hex.
	 */
	public static final int SDSC_ERROR_BASE = 0x0F000000;
	public static final int SDSC_PARAM_ERROR = (SDSC_ERROR_BASE + 0x1);
	public static final int SDSC_UNKNOWN_ERROR = (SDSC_ERROR_BASE + 0x2);
	public static final int SDSC_NO_MEMORY_ERROR = (SDSC_ERROR_BASE + 0x3);
	public static final int SDSC_BUFFER_SMALL_ERROR = (SDSC_ERROR_BASE + 0x4);
	public static final int SDSC_DEV_OP_ERROR = (SDSC_ERROR_BASE + 0x5);
	public static final int SDSC_DEV_NOT_READY_ERROR = (SDSC_ERROR_BASE + 0x6);
	public static final int SDSC_DEV_HEADER_ERROR = (SDSC_ERROR_BASE + 0x7);
	public static final int SDSC_DEV_RUN_TIME_ERROR = (SDSC_ERROR_BASE + 0x8);
	public static final int SDSC_DATA_ERROR = (SDSC_ERROR_BASE + 0x9);
	public static final int SDSC_DATA_LEN_ERROR = (SDSC_ERROR_BASE + 0xA);
	public static final int SDSC_NOT_SUPPORT_FUN_ERROR = (SDSC_ERROR_BASE + 0xB);
	public static final int SDSC_DEV_STATE_ERROR = (SDSC_ERROR_BASE + 0xC);
	public static final int SDSC_DEV_WRITE_PROTECT_ERROR = (SDSC_ERROR_BASE + 0xD);
	public static final int SDSC_DEV_NOT_EXIST_ERROR = (SDSC_ERROR_BASE + 0xE);
	public static final int SDSC_DEV_RESPONSE_FORMAT_ERROR = (SDSC_ERROR_BASE + 0xF);
	public static final int SDSC_DEV_TIMEOUT_ERROR = (SDSC_ERROR_BASE + 0x10);
	public static final int SDSC_DEV_OCCUPIED_ERROR = (SDSC_ERROR_BASE + 0x11);
	public static final int SDSC_IO_FILE_NAME_FORMAT_ERROR = (SDSC_ERROR_BASE + 0x12);
	public static final int SDSC_TIME_OUT_MODE_FORMAT_ERROR = (SDSC_ERROR_BASE + 0x13);
	public static final int SDSC_IO_FILE_FRAGMENTED_ERROR = (SDSC_ERROR_BASE + 0x14);
	public static final int SDSC_IO_FILE_INCOMPLETE_ERROR = (SDSC_ERROR_BASE + 0x15);

	public static final int SDSC_DEV_RIGHT_ERROR = (SDSC_ERROR_BASE + 0x25);
	public static final int SDSC_DEV_NO_SPACE_ERROR = (SDSC_ERROR_BASE + 0x2A);
	public static final int SDSC_DEV_NO_FILE_ERROR = (SDSC_ERROR_BASE + 0x2C);

	public static final int SDSC_DEV_COMMUNICATION_ERROR = 0x0FF00000;
	public static final int SDSC_SYSTEM_CALL_ERROR_BASE = 0x0FE00000;

    /**
     * Status of the latest native call, read right after every JNI call. Zero means success.
     */
    private int errno;
	/**
	 * Static, so one monitor is shared by all instances, not one per object.
	 */
	private static Object lock = new Object();

   	static {
	   	 // Runs when the class is initialized, before any native method can be invoked. If the
	   	 // library is missing, the JVM throws UnsatisfiedLinkError here.
	   	 System.loadLibrary("SESDAPI");
     }

    //For NS/CUP Token filesystem I/O
	private native void JNISDSCSetProductType(int SDSC_PRODUCT_TYPE);
    private native int JNISDSCCreateIoFile(String deviceName);
    private native short JNISDSCGetCreateIoFileProgress(String deviceName);

    //Connect function
	private native int JNISDSCInitParams(int SDSC_SCIO_TYPE, String params);
	private native int JNISDSCDestroyParams();
	private native String JNISDSCListDevs(String devicePrefix);
	private native int JNISDSCConnectDev(String deviceName);
	private native int JNISDSCDisconnectDev(int deviceId);
	private native long JNISDSCGetDevChipCaps(String deviceName);

	//Basic function
	private native int JNISDSCGetFirmwareVer(int deviceId, byte[] firmwareVer, int bufferSize);
	private native int JNISDSCGetDeviceInfo(int deviceId, byte[] deviceInfo, int bufferSize);
	private native int JNISDSCResetCard(int deviceId, byte[] ATR, int bufferSize);
	private native int JNISDSCPPS(int deviceId, int ppsDataLen, byte[] cmd, int cmdLen);
	private native int JNISDSCTransmitEx(int deviceId, byte[] cmd, int cmdLen, int cmdMode, byte[] resp,
			int respLen);

    private native String JNISDSCGetSDKVersion();
    private native String JNISDSCGetProtocolVersion();
    private native int JNISDSCGetSCIOType(int deviceId);

    /**
     * Takes no lock. The native call returns nothing, so errno alone decides success.
     */
    private void setProductType(int productType) {
		JNISDSCSetProductType(productType);
	    if (errno != 0)
	    	throw new SesdapiException("SDSCSetProductType error", errno);
	}

    /**
     * The native return value comes back only when errno is SDSC_DEV_NO_SPACE_ERROR. Plain success
     * yields 0, and any other nonzero errno throws.
     */
    private int createIoFile(String deviceName) {
    	int timeoutFlag = JNISDSCCreateIoFile(deviceName);

	    if (errno == SDSC_DEV_NO_SPACE_ERROR)
	    	return timeoutFlag;
	    if (errno != 0)
	    	throw new SesdapiException("SDSCCreateIoFile error", errno);
	    return 0;
	}

	/**
	 * Takes no lock. The native short is returned as-is once errno is zero.
	 */
	private short getCreateIoFileProgress(String deviceName) {
		short result = JNISDSCGetCreateIoFileProgress(deviceName);

		if (errno != 0)
			throw new SesdapiException("SDSCCreateIoFile error", errno);
		return result;
	}

	/**
	 * Each element gets a trailing ';', then one more ';' ends the list: ["a","b"] becomes "a;b;;"
	 * and an empty vector becomes ";". A non-String element throws ClassCastException. The native
	 * return value is ignored.
	 */
	private void initParams(int SDSC_SCIO_TYPE, Vector params) {
		synchronized (lock) {
			StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < params.size(); i++)
	        	sb.append((String) params.get(i) + ";");
			JNISDSCInitParams(SDSC_SCIO_TYPE, sb.append(";").toString());
		    if (errno != 0)
		    	throw new SesdapiException("SDSCInitParams error", errno);
		    return;
		}
	}

	/**
	 * Runs under the same lock as initParams, so setup and teardown cannot interleave.
	 */
	private void destroyParams() {
	    synchronized (lock) {
	      JNISDSCDestroyParams();

	      if (this.errno != 0)
	    	  throw new SesdapiException("SDSCDestroyParams error", this.errno);

	      return;
	    }
	}
    /**
     * The errno check happens before parsing, so a failed call never yields a list. Names are cut
     * at each ';' and empty pieces are skipped. "d1;;d2;" gives [d1, d2], while text after the
     * last ';' is dropped, so "d1;d2" gives [d1]. An empty result gives an empty vector.
     */
    private Vector listDevs(String devicePrefix) {
    	synchronized (lock) {
			Vector deviceNames = new Vector();
	    	String resultBuffer = JNISDSCListDevs(devicePrefix);

			if (errno != 0)
				throw new SesdapiException("SDSCListDevs error", errno);
			if (resultBuffer.length() != 0) {
				String tempStage = resultBuffer;
				int splitterPos = resultBuffer.indexOf(';');

				while (splitterPos != -1) {
					String tempDeviceName = tempStage.substring(0, splitterPos);

					if (tempDeviceName.length() != 0)
						deviceNames.add(tempDeviceName);
					// Keeps only the text after the consumed separator, so indexOf on the next
					// pass starts from the next name.
					tempStage = tempStage.substring(splitterPos + 1);
					splitterPos = tempStage.indexOf(';');
				}
			}
			return deviceNames;
		}
    }
	public final int connectDev(String deviceName) {
		synchronized (lock) {
			int handle;

			// An empty name fails with SDSC_PARAM_ERROR without calling native code. A null name
			// throws NullPointerException here.
			if (deviceName.length() == 0)
				throw new SesdapiException("SDSCConnectDev error", SDSC_PARAM_ERROR);
	    	handle = JNISDSCConnectDev(deviceName);

	    	if (errno != 0)
		    	throw new SesdapiException("SDSCConnectDev error", errno);
	    	return handle;
		}
	}

	/**
	 * The id check and the native call share the lock, so a disconnect cannot interleave with a
	 * transfer on the same handle.
	 */
	public final void disconnectDev(int deviceId) {
		synchronized (lock) {
			if (deviceId < 0)
				throw new SesdapiException("SDSCDisconnectDev error", SDSC_PARAM_ERROR);
			JNISDSCDisconnectDev(deviceId);
		    if (errno != 0)
		    	throw new SesdapiException("SDSCDisconnectDev error", errno);
		    return;
		}
	}

	/**
	 * Unlike connectDev, this does not check the name before the native call.
	 */
	public final long getDevChipCaps(String deviceName) {
		synchronized (lock) {
			long caps = JNISDSCGetDevChipCaps(deviceName);

			if (errno != 0)
				throw new SesdapiException("SDSCGetDevChipCaps error", errno);
			return caps;
		}
	}

	//Basic function
	private int getFirmwareVer(int deviceId, byte[] firmwareVer) {
		// The array length is passed as the buffer capacity, so the caller decides how many bytes
		// the native side may write.
		synchronized (lock) {
			int result;

			if (deviceId < 0)
				throw new SesdapiException("SDSCGetFirmwareVer error", SDSC_PARAM_ERROR);
			result = JNISDSCGetFirmwareVer(deviceId, firmwareVer, firmwareVer.length);
			if (errno != 0)
				throw new SesdapiException("SDSCGetFirmwareVer error", errno);
			return result;
		}
	}

	/**
	 * Same pattern as getFirmwareVer. The poll task calls this with a 256-byte buffer just to
	 * touch the device.
	 */
	public final int getDeviceInfo(int deviceId, byte[] deviceInfo) {
		synchronized (lock) {
			int result;

			if (deviceId < 0)
				throw new SesdapiException("SDSCGetDeviceInfo error", SDSC_PARAM_ERROR);
			result = JNISDSCGetDeviceInfo(deviceId, deviceInfo, deviceInfo.length);
			if (this.errno != 0)
				throw new SesdapiException("SDSCGetDeviceInfo error", this.errno);
			return result;
	    }
	}

	/**
	 * ATR.length is the capacity for the returned bytes, and the native count is passed back
	 * unchanged.
	 */
	public final int resetCard(int deviceId, byte[] ATR) {
		synchronized (lock) {
			int result;

			if (deviceId < 0)
				throw new SesdapiException("SDSCResetCard error", SDSC_PARAM_ERROR);
			result = JNISDSCResetCard(deviceId, ATR, ATR.length);
		    if (errno != 0)
		    	throw new SesdapiException("SDSCResetCard error", errno);
		    return result;
		}
	}

	/**
	 * cmd.length is sent as the command length, independent of ppsDataLen.
	 */
	private int pps(int deviceId, int ppsDataLen, byte[] cmd) {
		synchronized (lock) {
			int result;

			if (deviceId < 0)
				throw new SesdapiException("SDSCPPS error", SDSC_PARAM_ERROR);
			result = JNISDSCPPS(deviceId, ppsDataLen, cmd, cmd.length);
			if (errno != 0)
				throw new SesdapiException("SDSCPPS error", errno);
			return result;
		}
	}

	// reserved and cmdMode are not used; the native call always gets mode 0
	public final int transmitEx(int deviceId, byte[] cmd, int reserved, int cmdLen, int cmdMode, byte[] resp) {
		synchronized (lock) {
			int result;
			// Allocated before the id check, so a negative cmdLen throws
			// NegativeArraySizeException even for a bad id. A cmdLen above cmd.length fails in
			// arraycopy, so native code only ever sees exactly cmdLen bytes.
			byte[] copyCmd = new byte[cmdLen];

			if (deviceId < 0)
				throw new SesdapiException("SDSCTransmitEx error", SDSC_PARAM_ERROR);
			System.arraycopy(cmd, 0, copyCmd, 0, cmdLen);
			// resp.length is the response capacity, and the native return value is passed straight
			// back to the caller.
			result = JNISDSCTransmitEx(deviceId, copyCmd, cmdLen, 0, resp, resp.length);
			if (errno != 0)
				throw new SesdapiException("SDSCTransmitEx error", errno);
			return result;
		}
	}

	public final String getSdkVersion() {
		synchronized (lock) {
			String result;

			// No device is involved, so there is no id check, only the errno test.
			result = JNISDSCGetSDKVersion();
			if (errno != 0)
				throw new SesdapiException("SDSCGetSDKVersion error", errno);
			return result;
		}
	}

	private String getProtocolVersion() {
		synchronized (lock) {
			String result;

			result = JNISDSCGetProtocolVersion();
			if (errno != 0)
				throw new SesdapiException("JNISDSCGetProtocolVersion error", errno);
			return result;
		}
	}

	private int getScioType(int deviceId) {
		synchronized (lock) {
			int result;

			if (deviceId < 0)
				throw new SesdapiException("SDSCGetSCIOType error", SDSC_PARAM_ERROR);
			// Checks the id and errno like the other per-device calls, and returns the native int
			// unchanged.
			result = JNISDSCGetSCIOType(deviceId);
			if (errno != 0)
				throw new SesdapiException("SDSCGetSCIOType error", errno);
			return result;
		}
	}
}
