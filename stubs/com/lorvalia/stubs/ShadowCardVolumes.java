package com.lorvalia.stubs;

import android.content.Context;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Stand-in for the phone's removable card volumes: getExternalFilesDirs answers, after Robolectric's
 * own primary entry, one "<volume>/Android/data/<package>/files" entry per volume added with
 * ShadowEnvironment.addExternalDir, as a phone lists its microSD after its built-in storage.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowCardVolumes extends ShadowContextImpl {
	@RealObject
	private Context context;

	@Implementation
	protected File[] getExternalFilesDirs(String type) {
		File[] primary = super.getExternalFilesDirs(type);
		// These entries are not created here, unlike Android, which makes each directory.
		File[] volumes = Environment.buildExternalStorageAppFilesDirs(context.getPackageName());
		File[] dirs = new File[primary.length + volumes.length];
		System.arraycopy(primary, 0, dirs, 0, primary.length);
		System.arraycopy(volumes, 0, dirs, primary.length, volumes.length);
		return dirs;
	}
}
