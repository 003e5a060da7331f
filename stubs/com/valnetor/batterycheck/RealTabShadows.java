/*
 * Swaps Robolectric's tab and activity-group shadows for empty ones and adds two reflective
 * helpers, prepareHost() before any launch and deliverResult() for a tab screen's result, so the
 * framework's own TabActivity code runs.
 */
package com.valnetor.batterycheck;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.ComponentCaller;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host glue, not app code: Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and
 * TabSpec only record tabs and never start the tab screens. These empty shadows (listed in
 * robolectric.properties) replace them, so the real framework runs BatteryCheck's tabs as a
 * device does, results of screens a tab starts included.
 */
public final class RealTabShadows {
	private RealTabShadows() {
	}

	/** Call before launching an activity: the SDK 35 ActivityThread needs its system context. */
	public static void prepareHost() {
		ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
		ReflectionHelpers.setField(thread, "mSystemContext", thread.getSystemContext());
	}

	/**
	 * Delivers the result of an activity that a tab screen started to that tab screen, as the
	 * ActivityThread of a device does: to the parent, through the dispatch that ActivityGroup
	 * hands on under the tab screen's embedded id (Robolectric's receiveResult takes another).
	 */
	public static void deliverResult(TabActivity parent, Intent request, int resultCode, Intent data) {
		Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread())
				.getInstrumentation());
		Object target = ReflectionHelpers.callInstanceMethod(instrumentation,
				"getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, request));
		ReflectionHelpers.callInstanceMethod(parent, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(target, "target")),
				ClassParameter.from(int.class, ReflectionHelpers.getField(target, "requestCode")),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
				ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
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
		/**
		 * Always false, whatever the context and intent, so every launch takes the ordinary
		 * activity path; the framework's method instead tells from the intent whether it targets
		 * an SDK sandbox activity.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * A tab screen starts activities through its parent; as on a device, the result comes back to
	 * the parent under the tab screen's embedded id, which ActivityGroup hands to that tab screen.
	 * Robolectric records no id for this path, so receiveResult would reach the parent instead.
	 */
	@Implements(Instrumentation.class)
	public static class ChildResultInstrumentation extends ShadowInstrumentation {
		@Implementation
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread,
				IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
			String embeddedId = target == null ? null : (String) ReflectionHelpers.getField(target, "mEmbeddedID");
			return super.execStartActivity(who, contextThread, token, embeddedId, intent, requestCode, options);
		}
	}
}
