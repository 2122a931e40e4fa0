/*
 * Counts app launches in preferences and shows a rate-the-app dialog on an online launch at least
 * four minutes after the first recorded one. Each of the three buttons is tracked. Rating or
 * declining sets apprater_dontshowagain, so later calls do nothing. Remind-later instead moves the
 * stored first-launch time ahead.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.guides.evsavel.menorca.R;

public class AppRater {

	public static void showRatePromptIfNeeded(final Context context) {
		if (!PreferencesUtils.getBoolean(context, "apprater_dontshowagain", false)) {
			Long launch = PreferencesUtils.getLong(context, "launch_count", 0L);
			launch = launch + 1;
			PreferencesUtils.putLong(context, "launch_count", launch);
			Long firstLaunch = PreferencesUtils.getLong(context, "date_firstlaunch", 0L);
			// The first call stores the current time, so the four-minute wait starts from the
			// first run this code sees.
			if (firstLaunch == 0) {
				firstLaunch = System.currentTimeMillis();
				PreferencesUtils.putLong(context, "date_firstlaunch", firstLaunch);
			}
			
			if (NetworkUtils.isOnline(context)) {
				// launch is at least 1 after the increment, so only the time decides. With a first
				// launch at T ms, the dialog appears on any online call from T + 240000 on.
				if (launch >= 1 && System.currentTimeMillis() >= firstLaunch + (4*60000)) {
					TrackerHelper.trackEvent(context, "Rate_app", "Popup_show", "");
					showRateDialog(context);
				}
			}
		}
	}
	

	private static void showRateDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage(context.getString(R.string.PleaseRank));  
		builder.setPositiveButton(context.getString(R.string.RankThis),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						TrackerHelper.trackEvent(context, "Rate_app", "rate", "");
						PreferencesUtils.putBoolean(context, "apprater_dontshowagain", true);
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
						dialog.cancel();
					} catch (Exception e) {
					}
				}
			}
		);
		
		builder.setNegativeButton(context.getString(R.string.NoThanks),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						TrackerHelper.trackEvent(context, "Rate_app", "remind_never", "");
						PreferencesUtils.putBoolean(context, "apprater_dontshowagain", true);
						dialog.cancel();
					} catch (Exception e) {
					}
				}
			}
		);

		builder.setNeutralButton(context.getString(R.string.RememberLater),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// With the time stored two hours ahead plus the four-minute wait, the
						// prompt can return 2 h 4 min after this tap.
						TrackerHelper.trackEvent(context, "Rate_app", "remind_later", "");
						// Show again in two hours
						PreferencesUtils.putLong(context, "date_firstlaunch", System.currentTimeMillis() + (1000 * 60 * 60 * 2));
						dialog.cancel();
					} catch (Exception e) {
					}
				}
			}
		);            
		
		builder.show();  
	}
	
}
