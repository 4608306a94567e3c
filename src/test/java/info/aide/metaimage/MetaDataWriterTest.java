/*
 * Checks MetaDataWriter against a small JPEG fixture that carries EXIF, IPTC and an embedded
 * thumbnail. The tests cover its main entry point run in a child JVM, its dump of the native
 * metadata tree, its re-encoding of pixels and its thumbnail type. The expected strings and
 * thumbnail bytes are tied to the fixture files, so changing a fixture means updating these
 * assertions.
 */
package info.aide.metaimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;

public class MetaDataWriterTest {

	/**
	 * The 64x48 JPEG fixture; the servlet test serves the same file.
	 */
	private static final File HARBOUR = new File("src/test/resources/photos/harbour.jpg");

	/**
	 * Reference bytes of the thumbnail embedded in the fixture, used for exact byte comparison.
	 */
	private static final File THUMBNAIL = new File("src/test/resources/harbour-thumbnail.jpg");

	private static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	@Test
	public void demoWritesExifIptcAndThumbnailBesideThePhoto() throws Exception {
		Path folder = Files.createTempDirectory("demo");
		// The child's working directory is this fresh folder, so files it writes by relative name
		// land here and are read back below.
		Files.copy(HARBOUR.toPath(), folder.resolve("IMG_2406.JPG"), StandardCopyOption.REPLACE_EXISTING);
		Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MetaDataWriter.class.getName()).directory(folder.toFile())
				.inheritIO().start();
		// Exit code 0 means the child JVM's main finished without an uncaught exception.
		assertEquals(0, demo.waitFor());
		assertTrue(read(folder.resolve("exif.xml")).contains("name='Orientation' description='Right side, top (Rotate 90 CW)'"));
		// Parsing the XML and reading the attribute through XPath checks that the apostrophe,
		// angle brackets and ampersand were escaped, so they decode back to the raw text.
		assertEquals("Harbour's <boats> & nets", XPathFactory.newInstance().newXPath().evaluate(
				"//*[@name='Image Description']/@description",
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(folder.resolve("exif.xml").toFile())));
		assertTrue(read(folder.resolve("iptc.xml")).contains("<![CDATA[Harbour & <Boats>]]>"));
		assertArrayEquals(Files.readAllBytes(THUMBNAIL.toPath()), Files.readAllBytes(folder.resolve("thumbnail.jpg")));
	}

	@Test
	public void dumpPrintsEachByteAsItsOwnHexValue() throws Exception {
		MetaDataWriter writer = new MetaDataWriter(new FileInputStream(HARBOUR), "image/jpeg");
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		writer.dump(writer.getNativeMetadataNode(), new PrintStream(dump, true, "UTF-8"));
		String text = dump.toString("UTF-8");
		assertTrue(text.contains("0xff ("));
		// Each byte must print as 0x with at most two hex digits; a sign-extended byte such as -1
		// would print as 0xffffffff and match this pattern.
		assertFalse(text.matches("(?s).*0x[0-9a-f]{3,} .*"));
	}

	@Test
	public void writeDataWritesAJpegAtTheImagesSize() throws Exception {
		MetaDataWriter writer = new MetaDataWriter(new FileInputStream(HARBOUR), "image/jpeg");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		File cache = Files.createTempDirectory("imageio").toFile();
		// A private cache folder makes any temporary file that ImageIO creates during writeData
		// visible to the check below.
		ImageIO.setCacheDirectory(cache);
		writer.writeData(ImageIO.read(HARBOUR), jpeg);
		// Restores ImageIO's default cache location for the rest of the JVM.
		ImageIO.setCacheDirectory(null);
		assertEquals(0, cache.list().length);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
	}

	@Test
	public void thumbnailMimeTypeIsJpegOnlyWhereThereIsAThumbnail() throws Exception {
		assertEquals("image/jpeg", new MetaDataWriter(new FileInputStream(HARBOUR), "image/jpeg").getThumbnailMimeType());
		// A PNG with no embedded thumbnail gives null instead of a MIME type.
		assertNull(new MetaDataWriter(new FileInputStream("src/test/resources/photos/plain.png"), "image/png")
				.getThumbnailMimeType());
	}
}
