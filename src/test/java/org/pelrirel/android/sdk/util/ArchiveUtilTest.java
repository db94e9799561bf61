/*
 * Tests ArchiveUtil.untarFile on archives built with jtar in a temporary folder. tar() writes a
 * directory entry for each name ending in "/" and otherwise a file that holds its own name, so
 * extracted content can be checked against its path. Plain and gzipped archives must both extract
 * their folders and files and return true. An entry that climbs out of the destination, or an
 * archive that does not exist, must return false.
 */
package org.pelrirel.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes an archive of the given entries: a name ending in "/" is a folder, else a file holding
	 * its name.
	 */
	private File tar(String name, boolean gzip, String... entries) throws Exception {
		File archive = new File(folder.getRoot(), name);
		OutputStream out = new FileOutputStream(archive);
		try (TarOutputStream tar = new TarOutputStream(gzip ? new GZIPOutputStream(out) : out)) {
			for (String entry : entries) {
				boolean dir = entry.endsWith("/");
				byte[] data = dir ? new byte[0] : entry.getBytes("UTF-8");
				// The size is the data length, 0 for folders; the modification time is 0 and the
				// mode is octal 0644.
				tar.putNextEntry(new TarEntry(TarHeader.createHeader(entry, data.length, 0, dir, 0644)));
				tar.write(data);
			}
		}
		return archive;
	}

	@Test
	public void extractsTarAndTarGzIntoTheFolder() throws Exception {
		// The same entries are written once plain and once gzipped, and the matching flag is
		// passed to untarFile.
		for (boolean gzip : new boolean[] { false, true }) {
			// Each pass gets its own destination, "outfalse" or "outtrue".
			File destination = folder.newFolder("out" + gzip);
			File archive = tar("level" + gzip + ".tar", gzip, "maps/", "maps/one.map", "readme.txt");
			assertTrue(ArchiveUtil.untarFile(archive, destination, gzip));
			assertTrue(new File(destination, "maps").isDirectory());
			assertEquals("maps/one.map", new String(Files.readAllBytes(new File(destination, "maps/one.map").toPath()), "UTF-8"));
			assertEquals("readme.txt", new String(Files.readAllBytes(new File(destination, "readme.txt").toPath()), "UTF-8"));
		}
	}

	@Test
	public void refusesEntriesOutsideTheFolderAndMissingArchives() throws Exception {
		File destination = folder.newFolder("out");
		assertFalse(ArchiveUtil.untarFile(tar("evil.tar", false, "../x"), destination, false));
		// Had "../x" been followed, x would sit in the folder root next to the destination.
		assertFalse(new File(folder.getRoot(), "x").exists());
		assertFalse(ArchiveUtil.untarFile(new File(folder.getRoot(), "missing.tar"), destination, false));
	}
}
