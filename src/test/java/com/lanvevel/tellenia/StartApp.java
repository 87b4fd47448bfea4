package com.lanvevel.tellenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.servers.AdServer;
import stubs.servers.AppServer;
import stubs.servers.IndoorMapServer;
import stubs.servers.VenueServer;

/**
 * The start (README, "Start"): the host's part only. It brings the stand-in servers up, points the
 * settings at them, starts the launcher, starts the screen the launcher opens as Android would,
 * prints the texts that screen shows and saves it as target/start-screen.png. Not part of the test
 * run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.setProperty("snapp.api.url", new AppServer().start(0).url() + "/");
		System.setProperty("snapp.venue.url", new VenueServer().start(0).url());
		String indoor = new IndoorMapServer().start(0).url();
		System.setProperty("snapp.indoor.url", indoor);
		System.setProperty("snapp.icons.url", indoor);
		System.setProperty("snapp.ads.url", new AdServer().start(0).url());

		Activity launcher = Robolectric.buildActivity(TelleNiaActivity.class).setup().get();
		Intent first = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = screen.getWindow().getDecorView();
		System.out.println("First screen: " + screen.getClass().getSimpleName());
		print(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/start-screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
