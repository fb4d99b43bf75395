/*
 * Opens the device's mail chooser with a message to the support inbox, its subject built from the
 * app's version code and the optional activity name and user id. put is the only entry point. A
 * failure to read package info or to find a mail app is logged and swallowed, so neither reaches
 * the caller.
 */
package org.welvidex.fpack;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.badlogic.gdx.utils.I18NBundle;

import org.welvidex.util2.ExceptionLogger;

public final class MailSupport implements BundleSink {
	private final Activity activity;
	private final ExceptionLogger listener;

	MailSupport(Activity activity, ExceptionLogger listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	@SuppressWarnings("nls")
	public final void put(I18NBundle bundle, String activityName, String userId) {
		PackageInfo pInfo;
		Log.d("AndroidMailSupport", "Opening mail app to send to support@games.example");
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		mailIntent.setType("message/rfc822");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, "support@games.example");
		mailIntent.setData(Uri.parse("mailto:support@games.example"));
		mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mailIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);

		// Parts are joined with " - " and each is skipped when missing, so version 42, activity
		// "Main" and no user give "FPack - 42 - Main".
		String subject = "FPack";
		try {
			pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if (pInfo != null) {
				subject += " - " + pInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException exception) {
			new RuntimeException("Catched exception", exception).printStackTrace();
			Log.e(getClass().getSimpleName(), "Name not found", exception);
		}
		if (activityName != null) {
			subject += " - " + activityName;
		}
		if (userId != null) {
			subject += " - " + userId;
		}
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		try {
			activity.startActivity(Intent.createChooser(mailIntent, bundle.get("contact.mail")));
		} catch (ActivityNotFoundException e) {
			new RuntimeException("Catched exception", e).printStackTrace();
			Log.d("Email error:", e.toString());
		}
	}
}
