package com.jalnetra.wearmessages;

import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.probelytics.runtime.OnEnterToggle;
import com.probelytics.runtime.OnThrowToggle;
import com.probelytics.runtime.RT;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@ClassMetadata(clazz = 437051337407234715l, container = 437051337407234715l, user = true)
public final class BuildConfig {
    @FieldMetadata(field = -514863652549019485l)
  public static final boolean DEBUG = Boolean.parseBoolean(null);
    @FieldMetadata(field = 705612661090790452l)
  public static final String APPLICATION_ID = "com.jalnetra.wearmessages";
    @FieldMetadata(field = -2760458470496774709l)
  public static final String BUILD_TYPE = "release";
    @FieldMetadata(field = 1766016017478508192l)
  public static final String VERSION_NAME = "1.0.210304";
    @FieldMetadata(field = -2772475741273227624l)
  public static final String FLAVOR = "";
    @FieldMetadata(field = 1744245458556236240l)
  public static final int VERSION_CODE = 2008100010;
  

	static {
		RT.onClassInit(BuildConfig.class);
	}

	@OnEnterToggle
	private static boolean $ON_ENTER_TOGGLE;

	@OnThrowToggle
	private static boolean $ON_THROW_TOGGLE;

	@MethodMetadata(method = -1709446587355606627l)
	public BuildConfig() {
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-2712436424176157292l, null);
			}
			
		} catch (Throwable th) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow(th, -2712436424176157292l, null);
			}
			throw th;
		}
	}
}
