/*
 * Runs the download service under Robolectric against a local GameServer that serves files from a
 * temporary folder. Before each test the data directory reports free space, the real
 * DownloadExecutionService is bound to the app, and the factory's service is resumed. download()
 * clears the recorded callback state, starts a request and drives the main looper until a
 * completion or a failure arrives. The tests check that a file lands in the app's files directory
 * with strictly rising progress ending at 100, and that each kind of failure maps to its
 * FailureType.
 */
package org.pelrirel.android.sdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.pelrirel.android.sdk.TestSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameServer server;
	private Application app;
	private DownloadService downloads;
	private List<Integer> progress = new ArrayList<>();
	private String path;
	private DownloadServiceException failure;
	/**
	 * Records only the latest event of each kind; download() clears all three first, so a result
	 * left over from an earlier run cannot end the wait.
	 */
	private final DownloadService.Callback callback = new DownloadService.Callback() {
		@Override
		public void onDownloadProgress(int currentProgress) {
			progress.add(currentProgress);
		}

		@Override
		public void onDownloadComplete(String filePath) {
			path = filePath;
		}

		@Override
		public void onDownloadFailed(DownloadServiceException e) {
			failure = e;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		app = RuntimeEnvironment.getApplication();
		// Gives the data directory 1000 available blocks so the free-space check passes;
		// failuresAreTyped later drops that to 0.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
		DownloadExecutionService service = Robolectric.buildService(DownloadExecutionService.class).create().get();
		// Robolectric does not start a bound service by itself, so the shadow hands back this
		// instance's binder whenever that component is bound.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadExecutionService.class), service.onBind(null));
		downloads = DownloadServiceFactory.getDownloadService(app);
		// The service is resumed before any download, and each test relies on that.
		downloads.onResume();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void download(String url) throws Exception {
		progress.clear();
		path = null;
		failure = null;
		// The condition is already true, so this is a single idle pass that runs whatever onResume
		// posted to the main looper before the request starts.
		TestSupport.await(() -> true);
		downloads.download(url, "level.bin", callback);
		// Results are delivered through the main looper, so the looper has to be driven; await
		// fails after ten seconds.
		TestSupport.await(() -> path != null || failure != null);
	}

	@Test
	public void downloadsIntoTheAppFilesWithRisingProgress() throws Exception {
		byte[] level = new byte[100000];
		// Seed 1 makes the 100000 bytes the same on every run, and the size is enough for several
		// progress steps.
		new Random(1).nextBytes(level);
		Files.write(new File(folder.getRoot(), "level.bin").toPath(), level);
		TestSupport.write(folder.getRoot(), "small.bin", "small level");
		// A shorter file already under the same name must be replaced, as the byte-for-byte check
		// below shows.
		TestSupport.write(app.getFilesDir(), "level.bin", "stale");

		download(server.getUrl("/level.bin"));
		assertEquals(app.getFileStreamPath("level.bin").getPath(), path);
		assertArrayEquals(level, Files.readAllBytes(new File(path).toPath()));
		assertTrue(progress.size() > 2);
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.get(i) > progress.get(i - 1));
		}
		assertEquals(100, (int) progress.get(progress.size() - 1));

		// A pause followed by a resume must leave the service able to download again.
		downloads.onPause();
		downloads.onResume();
		download(server.getUrl("/small.bin"));
		assertEquals("small level", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
	}

	@Test
	public void failuresAreTyped() throws Exception {
		TestSupport.write(folder.getRoot(), "level.bin", "level");
		// Both an unparsable URL and a file the server lacks count as CONNECTION_FAILURE.
		download("not a url");
		assertEquals(DownloadServiceException.FailureType.CONNECTION_FAILURE, failure.getFailureType());
		download(server.getUrl("/missing.bin"));
		assertEquals(DownloadServiceException.FailureType.CONNECTION_FAILURE, failure.getFailureType());

		// Zero available blocks means no room, even though the file exists on the server.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 0, 0);
		download(server.getUrl("/level.bin"));
		assertEquals(DownloadServiceException.FailureType.INSUFFICIENT_STORAGE, failure.getFailureType());

		// Storage still reports zero here, yet the result is NO_INTERNET_CONNECTION, so a missing
		// network wins over the storage check.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		download(server.getUrl("/level.bin"));
		assertEquals(DownloadServiceException.FailureType.NO_INTERNET_CONNECTION, failure.getFailureType());
	}
}
