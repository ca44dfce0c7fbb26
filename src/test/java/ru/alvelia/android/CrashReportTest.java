/*
 * Checks that CrashReport's handler writes one report file under Alvelia/reports on mounted
 * external storage and then passes the same throwable on to the previous default handler. A
 * recording handler is installed first, so the handler CrashReport registers has it to hand the
 * crash to. The JVM's earlier default handler is restored after the test so that later tests are
 * unaffected.
 */
package ru.alvelia.android;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void uncaughtExceptionWritesReportThenHandsOn() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		CrashReport.registerExceptionHandler(RuntimeEnvironment.getApplication());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		RuntimeException crash = new RuntimeException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		File[] reports = new File(Environment.getExternalStorageDirectory(), "Alvelia/reports").listFiles();
		assertEquals(1, reports.length);
		try (BufferedReader reader = new BufferedReader(new FileReader(reports[0]))) {
			// The report's first line must be exactly this package and version line.
			assertEquals("ru.alvelia.android:1.0", reader.readLine());
		}
		assertSame(crash, handedOn[0]);
	}
}
