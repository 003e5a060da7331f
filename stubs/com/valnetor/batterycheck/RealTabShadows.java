package com.valnetor.batterycheck;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host glue, not app code: Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and
 * TabSpec only record tabs and never start the tab screens. These empty shadows (listed in
 * robolectric.properties) replace them, so the real framework runs BatteryCheck's tabs as a
 * device does.
 */
public final class RealTabShadows {
	private RealTabShadows() {
	}

	/** Call before launching an activity: the SDK 35 ActivityThread needs its system context. */
	public static void prepareHost() {
		ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
		ReflectionHelpers.setField(thread, "mSystemContext", thread.getSystemContext());
	}

	/** ShadowActivity.getParent() returns its own, never set, field; this returns the real mParent. */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@RealObject
		private Activity realActivity;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** ActivityThread.performLaunchActivity (SDK 35) asks a package manager call Robolectric lacks. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
