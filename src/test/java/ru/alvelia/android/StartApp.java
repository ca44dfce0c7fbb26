/*
 * Launches MainActivity under Robolectric with native graphics and lets the main looper settle. It
 * then draws the decor view into an ARGB bitmap of the same size and writes it as a PNG to
 * target/start.png. Nothing is asserted, so the test fails only if startup, drawing or writing
 * throws.
 */
package ru.alvelia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import ru.alvelia.android.a.MainActivity;

/**
 * Starts the app as its launcher does and writes a picture of the screen to target/start.png:
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ShadowLooper.idleMainLooper();
		View screen = activity.getWindow().getDecorView();
		// Setup has already laid out the decor view, so its width and height give the screen size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
