/*
 * Prints the launcher's items, opens the chosen screen through the launcher under the title
 * resolved for it, plays its first track for 700 ms, and then prints the visible text of its view
 * tree. Native graphics mode makes the drawing real, so the saved PNG shows the laid-out window
 * rather than a blank one.
 */
package com.zenreVex.persibantheme;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: opens the launcher, taps the screen named by -Dscreen, taps
 * its first track, prints what the screens show and writes the screen's picture to target/.
 * Run: mvn -q test -Dtest=StartApp -Dscreen=Audio163761
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Without -Dscreen, the first screen is opened.
		String screen = System.getProperty("screen", "Audio163761");
		AppHost host = new AppHost();
		ActivityController<MainActivity> launcher = host.launch();
		ListView list = launcher.get().getListView();
		System.out.println("Launcher:");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		// The launcher lists screens by title, e.g. the string "Audio163761_activity_title", so
		// the title is resolved before the tap.
		String title = host.app.getString(host.app.getResources().getIdentifier(screen + "_activity_title", "string", host.app.getPackageName()));
		System.out.println("Tap: " + title);
		Activity activity = host.open(launcher, title).get();
		AppHost.tap(activity, 0);
		host.play(700);
		System.out.println(activity.getTitle() + " (the first track tapped):");
		print(activity.getWindow().getDecorView(), "  ");
		View root = activity.getWindow().getDecorView();
		// Sized to the decor view as laid out for the 400 × 720 dp qualifiers.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// Relative to the working directory, so target/ must already exist there or opening the
		// stream throws.
		String file = "target/" + screen + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Player: " + host.player().getPlaybackState() + ", screenshot: " + file);
		host.close();
	}

	private static void print(View view, String indent) {
		// An invisible view is skipped together with everything inside it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Non-empty text is printed; otherwise a leaf view's content description is printed in
		// brackets.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof View && view.getContentDescription() != null && !(view instanceof ViewGroup)) {
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Rows inside a RecyclerView get a "- " marker, so list items stand apart from the
				// rest of the layout.
				print(((ViewGroup) view).getChildAt(i), view instanceof RecyclerView ? indent + "- " : indent);
			}
		}
	}
}
