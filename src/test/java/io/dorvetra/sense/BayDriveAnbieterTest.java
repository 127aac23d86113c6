/*
 * Robolectric tests of the BayDrive documents provider against a WebDavShare that serves a
 * temporary folder whose "pc" subfolder holds a.txt. melde runs ContextRunnable and then plays
 * Dart's freigabe call on brightlane/baydrive with the share's URL, switching the share on or off;
 * most tests call it first. Everything goes through ContentResolver and DocumentsContract with ids
 * of the form "baydrive:" plus a share path. The tests check roots, listings and flags, reads
 * through the cache, uploads on close, create, rename and delete. stop closes the share and clears
 * static state so the next test starts fresh.
 */
package io.dorvetra.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import share.WebDavShare;
import start.ContextRunnable;
import sync.EngineHolder;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class BayDriveAnbieterTest {
	/**
	 * Authority of the provider; every document id under it starts with "baydrive:".
	 */
	private static final String AUTH = "io.dorvetra.sense.baydrive";
	@Rule
	public final TemporaryFolder ordner = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private WebDavShare share;
	private File pc;

	@Before
	public void start() throws Exception {
		pc = ordner.newFolder("pc");
		Files.writeString(new File(pc, "a.txt").toPath(), "hallo");
		// The share is rooted at the temporary folder itself, so "pc" is its only top-level folder
		// and the only device the provider lists.
		share = new WebDavShare(ordner.getRoot(), 0);
	}

	@After
	public void stop() {
		share.close();
		DartSide.reset();
	}

	private void melde(boolean an) {
		// ContextRunnable is run first because the next line reads EngineHolder.engine, which is
		// null until an engine exists.
		new ContextRunnable(app, 3).run();
		DartSide.call(EngineHolder.engine.executor.messenger, "brightlane/baydrive", "freigabe", Map.of("url", share.url(), "an", an));
	}

	private static Uri doc(String id) {
		return DocumentsContract.buildDocumentUri(AUTH, id);
	}

	private BayDriveAnbieter anbieter() {
		// getLocalContentProvider gives the provider object itself, so tests can call
		// queryDocument and isChildDocument without going through the resolver.
		return (BayDriveAnbieter) resolver.acquireContentProviderClient(AUTH).getLocalContentProvider();
	}

	/** Each row as "name:flags". */
	private List<String> zeilen(Uri uri) {
		List<String> zeilen = new ArrayList<>();
		// Each row becomes the display name, a colon and the flags as a number, which the tests
		// compare with OR-ed Document flag constants.
		try (Cursor c = resolver.query(uri, null, null, null)) {
			while (c.moveToNext()) zeilen.add(c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)) + ":" + c.getInt(c.getColumnIndexOrThrow(Document.COLUMN_FLAGS)));
		}
		return zeilen;
	}

	@Test
	public void oeffnenShowsTheRootInTheFilesScreenAndFinishes() {
		BayDriveOeffnen oeffnen = Robolectric.buildActivity(BayDriveOeffnen.class).create().get();
		// Creating BayDriveOeffnen is enough: it has already started the view of the root document
		// "baydrive:" and is finishing.
		assertEquals(doc("baydrive:"), shadowOf(oeffnen).getNextStartedActivity().getData());
		assertTrue(oeffnen.isFinishing());
	}

	@Test
	public void rootOnlyWhileSwitchedOn() {
		melde(true);
		// While the share is on, the roots query gives one row whose document id is "baydrive:".
		try (Cursor c = resolver.query(DocumentsContract.buildRootsUri(AUTH), null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("baydrive:", c.getString(c.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID)));
		}
		melde(false);
		// After the share is switched off, the roots cursor is empty.
		try (Cursor c = resolver.query(DocumentsContract.buildRootsUri(AUTH), null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void withoutUrlStartsTheEngineAndWaitsThenListsFixedDevices() throws Exception {
		List<String> geraete = new ArrayList<>();
		// The child query runs on its own thread because, with no URL yet, it blocks until the
		// engine is up and the share is reported.
		Thread frage = new Thread(() -> geraete.addAll(zeilen(DocumentsContract.buildChildDocumentsUri(AUTH, "baydrive:"))));
		frage.start();
		long ende = System.currentTimeMillis() + 10_000;
		// The loop idles the main looper every 20 ms for up to 10 s, because starting the engine
		// needs that looper to run.
		while (EngineHolder.engine == null && System.currentTimeMillis() < ende) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(EngineHolder.engine);
		melde(true);
		frage.join(10_000);
		// The listing then holds the fixed device "pc", flagged only for creating children.
		assertEquals(List.of("pc:" + Document.FLAG_DIR_SUPPORTS_CREATE), geraete);
		// Devices themselves can be neither deleted nor renamed.
		assertThrows(UnsupportedOperationException.class, () -> DocumentsContract.deleteDocument(resolver, doc("baydrive:pc")));
		assertThrows(UnsupportedOperationException.class, () -> DocumentsContract.renameDocument(resolver, doc("baydrive:pc"), "mac"));
	}

	@Test
	public void documentInfoAndA404() {
		melde(true);
		// A file in a device folder may be written, renamed and deleted.
		assertEquals(List.of("a.txt:" + (Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE)), zeilen(doc("baydrive:pc/a.txt")));
		// The share answers 404 for a missing file, and the provider turns that into
		// FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> anbieter().queryDocument("baydrive:pc/fehlt.txt", null));
	}

	@Test
	public void readsThroughTheCacheAndRefusesDotDot() throws Exception {
		melde(true);
		assertEquals("hallo", new String(resolver.openInputStream(doc("baydrive:pc/a.txt")).readAllBytes()));
		// Reading leaves a copy under the app's cache dir at baydrive/pc/a.txt.
		assertTrue(new File(app.getCacheDir(), "baydrive/pc/a.txt").isFile());
		// The .. steps in "pc/../../boese.txt" climb above the share root, so the id is refused
		// with FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(doc("baydrive:pc/../../boese.txt"), "w"));
	}

	@Test
	public void writingUploadsOnCloseAndRefreshesTheFolder() throws Exception {
		melde(true);
		CountDownLatch frisch = new CountDownLatch(1);
		// The latch counts down when the provider notifies the pc folder's children URI, which the
		// test takes as the sign that the upload has finished.
		resolver.registerContentObserver(DocumentsContract.buildChildDocumentsUri(AUTH, "baydrive:pc"), false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selbst) {
				frisch.countDown();
			}
		});
		try (OutputStream raus = resolver.openOutputStream(doc("baydrive:pc/a.txt"), "w")) {
			raus.write("neu".getBytes());
		}
		// The upload runs on the provider's own thread after the close.
		assertTrue(frisch.await(10, TimeUnit.SECONDS));
		// The uploaded bytes replaced the file on the share side.
		assertEquals("neu", Files.readString(new File(pc, "a.txt").toPath()));
		// A failed upload is reported, not dropped.
		share.close();
		// With the share stopped, writing and closing still complete without an exception.
		try (OutputStream raus = resolver.openOutputStream(doc("baydrive:pc/a.txt"), "wt")) {
			raus.write("weg".getBytes());
		}
		// The test polls up to 10 s for any log line under the BayDrive tag, because the upload
		// runs on the provider's own thread.
		long ende = System.currentTimeMillis() + 10_000;
		while (ShadowLog.getLogsForTag("BayDrive").isEmpty() && System.currentTimeMillis() < ende) Thread.sleep(20);
		assertFalse(ShadowLog.getLogsForTag("BayDrive").isEmpty());
	}

	@Test
	public void createCountsUpATakenNameAndMakesFolders() throws Exception {
		melde(true);
		// Creating "a.txt" where it already exists gives "a (2).txt": the count goes before the
		// extension.
		assertEquals(doc("baydrive:pc/a (2).txt"), DocumentsContract.createDocument(resolver, doc("baydrive:pc"), "text/plain", "a.txt"));
		assertTrue(new File(pc, "a (2).txt").isFile());
		// Creating with MIME_TYPE_DIR makes a folder on the share.
		DocumentsContract.createDocument(resolver, doc("baydrive:pc"), Document.MIME_TYPE_DIR, "Neu");
		assertTrue(new File(pc, "Neu").isDirectory());
	}

	@Test
	public void renameRefusesATakenNameThenDeletes() throws Exception {
		melde(true);
		Files.writeString(new File(pc, "b.txt").toPath(), "b");
		// Renaming onto the taken "b.txt" answers null and leaves b.txt's content "b", in line
		// with the share's 412 for Overwrite F.
		assertNull(DocumentsContract.renameDocument(resolver, doc("baydrive:pc/a.txt"), "b.txt"));
		assertEquals("b", Files.readString(new File(pc, "b.txt").toPath()));
		// Renaming to a free name gives the new id; deleting it then leaves only b.txt in the
		// folder.
		assertEquals(doc("baydrive:pc/c.txt"), DocumentsContract.renameDocument(resolver, doc("baydrive:pc/a.txt"), "c.txt"));
		assertTrue(DocumentsContract.deleteDocument(resolver, doc("baydrive:pc/c.txt")));
		assertEquals(List.of("b.txt"), List.of(pc.list()));
		// isChildDocument compares whole path segments: "baydrive:p" is a prefix of
		// "baydrive:pc/b.txt" but not its parent.
		assertTrue(anbieter().isChildDocument("baydrive:pc", "baydrive:pc/b.txt"));
		assertFalse(anbieter().isChildDocument("baydrive:p", "baydrive:pc/b.txt"));
	}
}
