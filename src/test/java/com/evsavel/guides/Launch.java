/*
 * Takes the app from a launcher intent to its first real screen and records that screen.
 * SplashActivity is built with ACTION_MAIN and CATEGORY_LAUNCHER, and the intent it starts is
 * awaited and built as an activity of its own. That screen's texts are then printed and its decor
 * view is drawn to a PNG.
 */
package com.evsavel.guides;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsavel.guides.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would (mvn -q test -Dtest=Launch): the host's part only. Prints
 * the screen it lands on and saves it as target/launch.png.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Guide.sdCard();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		Intent next = Guide.awaitStartedActivity();
		// The awaited intent names its target only by class name, so the class is loaded by
		// reflection and built with that same intent, extras included; a class that is not an
		// Activity fails in asSubclass.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getActionBar().getTitle());
		View root = screen.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size, which setup() has measured; a zero
		// width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target/launch.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/launch.png");
	}

	/**
	 * Walks depth-first in child order; a view that is not VISIBLE cuts off its whole subtree, and
	 * empty TextViews are skipped.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
