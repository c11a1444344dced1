/*
 * Exercises AdActivity against a feed that each test points to through the appnext.feed system
 * property. The listing test uses a JSON file in a temporary folder. The failure test uses a local
 * HTTP server that answers every request with 404. The listing test waits with poll for the load
 * to fill the list, then checks the order, a row's views, the store link and the description
 * dialog. The failure test waits for the activity to finish and counts the requests it made.
 */
package com.alsalor.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// System properties are shared by the whole JVM, so clearing this keeps one test's feed
		// location from leaking into the next.
		System.clearProperty("appnext.feed");
	}

	@Test
	public void listsFeedAdsByRateThenNameWithIconsStoreAndDescription() throws Exception {
		File icon = tmp.newFile("icon.png");
		// A real 4x4 PNG on disk gives the icon URL something decodable, so the icon load can end
		// with a non-null bitmap.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", icon);
		String iconUrl = icon.toURI().toString();
		// Charlie has the highest rate, 0.5, so it comes first. Bravo and Alpha tie at 0.2, so the
		// expected order Charlie Alpha Bravo shows the tie broken by name.
		feed("{\"ads\":[" + ad("Bravo", "com.example.bravo", "0.2", iconUrl) + ","
				+ ad("Charlie", "com.example.charlie", "0.5", iconUrl) + ","
				+ ad("Alpha", "com.example.alpha", "0.2", iconUrl) + "]}");

		AdActivity a = Robolectric.buildActivity(AdActivity.class, new Intent(app, AdActivity.class)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.game_list);
		poll(() -> list.getAdapter().getCount() == 3);

		ListAdapter adapter = list.getAdapter();
		String[] titles = new String[3];
		for (int i = 0; i < 3; i++) {
			titles[i] = ((AdInfoItem) adapter.getItem(i)).appName;
		}
		assertEquals("Charlie Alpha Bravo", String.join(" ", titles));
		assertEquals(View.GONE, a.findViewById(R.id.game_empty).getVisibility());

		View row = adapter.getView(0, null, list);
		assertEquals("Charlie", ((TextView) row.findViewById(R.id.id_task_title)).getText().toString());
		AdInfoItem first = (AdInfoItem) adapter.getItem(0);
		// The icon bitmap is waited for before the row is clicked.
		poll(() -> first.iconBitMap != null);

		row.findViewById(R.id.id_task_checkbox).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.charlie", store.getDataString());

		row.findViewById(R.id.parentDescInfo).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("About Charlie", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void unreadableFeedRetriesThenToastsAndCloses() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which getAddress reads back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			requests.incrementAndGet();
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		server.start();
		try {
			System.setProperty("appnext.feed", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.json");
			AdActivity a = Robolectric.buildActivity(AdActivity.class, new Intent(app, AdActivity.class)).setup().get();
			// Every request fails, so the activity finishes only after its whole retry sequence.
			// The even sizes 44 down to 2 are 22 requests, and the final 0 makes the 23 checked
			// below.
			poll(a::isFinishing);
			assertEquals("No apps to show! Try next time.", ShadowToast.getTextOfLatestToast());
			// asked for 44, 42, ... 2, then 0 ads
			assertEquals(23, requests.get());
		} finally {
			// Stopped in finally so that a failing assertion does not leave the server bound.
			server.stop(0);
		}
	}

	private void feed(String json) throws Exception {
		File f = tmp.newFile("feed.json");
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
		System.setProperty("appnext.feed", f.toURI().toString());
	}

	/**
	 * Builds one feed entry whose description is "About " plus the title, which the dialog check
	 * relies on.
	 */
	private static String ad(String title, String pkg, String rate, String iconUrl) {
		return "{\"title\":\"" + title + "\",\"description\":\"About " + title + "\",\"imageURL\":\"" + iconUrl
				+ "\",\"package\":\"" + pkg + "\",\"revenueType\":\"cpi\",\"revenueRate\":\"" + rate + "\"}";
	}

	/** Idles the main looper until the condition holds, for at most about 10 s. */
	private static void poll(BooleanSupplier done) throws InterruptedException {
		// The deadline is checked after each idle. The final assertTrue reads the condition again,
		// so a timeout fails with a message instead of returning quietly.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				break;
			}
			Thread.sleep(20);
		}
		assertTrue("condition not met within 10 s", done.getAsBoolean());
	}
}
