/*
 * Boots an embedded Tomcat once per class on a free loopback port and drives the servlet over
 * HTTP. Tomcat serves a temporary copy of the project's WEB-INF and photo fixtures. Each test
 * appends a file name and a command path (exif, iptc, thumbnail, rotate, or xmp with an optional
 * XPath after /-/) to the shared base URL. It then checks status, content type, bytes, pixels or
 * XML text. startTomcat sets base and the ImageIO cache folder, and every test reads them.
 */
package info.aide.metaimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Embedded;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Runs the servlet in a real Tomcat 6, started from the project's own web.xml, on a folder of
 * fixtures served at /photos/.
 */
public class MetaImageServletTest {

  /**
   * Ends in /photos/, so tests append only the file name and command.
   */
  private static String base;

  /**
   * ImageIO's cache folder is global to the JVM, and Tomcat runs in this process, so the servlet's
   * decoding uses it too; tests assert it stays empty.
   */
  private static File imageioCache;

  @BeforeClass
  public static void startTomcat() throws Exception {
    File root = Files.createTempDirectory("metaimage").toFile();
    File webapp = new File(root, "webapp");
    copyFolder(new File("src/main/webapp/WEB-INF"), new File(webapp, "WEB-INF"));
    copyFolder(new File("src/test/resources/photos"), new File(webapp, "photos"));
    // over Tomcat's 512 KB cache limit, so its content is read from the file each time
    byte[] harbour = Files.readAllBytes(new File(webapp, "photos/harbour.jpg").toPath());
    // Pads the copy with 1 << 20 zero bytes (1,048,576) after the photo's own data.
    Files.write(new File(webapp, "photos/large.jpg").toPath(), Arrays.copyOf(harbour, harbour.length + (1 << 20)));
    // A zero-length file, which must still appear in the listing.
    new File(webapp, "photos/empty.jpg").createNewFile();
    imageioCache = new File(root, "imageio");
    imageioCache.mkdir();
    ImageIO.setCacheDirectory(imageioCache);
    int port;
    // Port 0 asks the system for a free port, which is read and released before Tomcat binds it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Embedded tomcat = new Embedded();
    tomcat.setCatalinaHome(root.getPath());
    Engine engine = tomcat.createEngine();
    engine.setDefaultHost("localhost");
    Host host = tomcat.createHost("localhost", root.getPath());
    // The context path is empty, so the webapp folder's photos subfolder is served at /photos/.
    host.addChild(tomcat.createContext("", webapp.getPath()));
    engine.addChild(host);
    tomcat.addEngine(engine);
    tomcat.addConnector(tomcat.createConnector("127.0.0.1", port, false));
    tomcat.start();
    base = "http://127.0.0.1:" + port + "/photos/";
  }

  private static void copyFolder(File from, File to) throws IOException {
    to.mkdirs();
    // Copies only the direct entries of the folder; Files.copy would create a subfolder empty,
    // without its contents.
    for (File file : from.listFiles()) {
      Files.copy(file.toPath(), new File(to, file.getName()).toPath());
    }
  }

  private static HttpURLConnection get(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    // Redirects are not followed, so tests can see the 302 and its Location header.
    connection.setInstanceFollowRedirects(false);
    return connection;
  }

  private static byte[] body(HttpURLConnection connection) throws IOException {
    // HttpURLConnection throws here for error statuses such as 404, so body suits only successful
    // responses.
    try (InputStream in = connection.getInputStream()) {
      return in.readAllBytes();
    }
  }

  private static String text(String path) throws IOException {
    return new String(body(get(path)), StandardCharsets.UTF_8);
  }

  private static boolean isOpen(String fileName) throws IOException {
    // Each entry in /proc/self/fd links to a file this process holds open, which includes files
    // the in-process servlet opened.
    try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
      return descriptors.anyMatch(descriptor -> {
        try {
          return Files.readSymbolicLink(descriptor).endsWith(fileName);
        } catch (IOException gone) {
          // A descriptor can close between listing and reading its link, for example the listing's
          // own descriptor.
          return false;
        }
      });
    }
  }

  private static BufferedImage image(HttpURLConnection connection, String contentType) throws IOException {
    assertEquals(contentType, connection.getContentType());
    return ImageIO.read(new ByteArrayInputStream(body(connection)));
  }

  @Test
  public void exifNamesOrientationWithValueAndDescription() throws Exception {
    String exif = text("harbour.jpg/exif");
    // The raw value 6 is element text, and its readable meaning is carried in the description
    // attribute.
    assertTrue(exif.contains("name='Orientation' description='Right side, top (Rotate 90 CW)'><![CDATA[6]]>"));
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(exif)));
    assertEquals("Harbour's <boats> & nets",
        XPathFactory.newInstance().newXPath().evaluate("//*[@name='Image Description']/@description", document));
  }

  @Test
  public void exifFullGivesOrientationDescription() throws IOException {
    assertTrue(text("harbour.jpg/exif-full").contains(
        "name='Orientation'><![CDATA[Right side, top (Rotate 90 CW)]]>"));
  }

  @Test
  public void iptcHoldsObjectNameAndCaption() throws IOException {
    String iptc = text("harbour.jpg/iptc");
    assertTrue(iptc.contains("name='Object Name'><![CDATA[Harbour & <Boats>]]>"));
    assertTrue(iptc.contains("name='Caption/Abstract'><![CDATA[Boats & <nets> at dawn]]>"));
  }

  @Test
  public void thumbnailIsTheEmbeddedThumbnail() throws IOException {
    HttpURLConnection connection = get("harbour.jpg/thumbnail");
    assertEquals("image/jpeg", connection.getContentType());
    // The quoted ETag ends with the command, so the thumbnail's tag differs from the tag of the
    // photo itself.
    assertTrue(connection.getHeaderField("ETag").endsWith("-/thumbnail\""));
    assertArrayEquals(Files.readAllBytes(new File("src/test/resources/harbour-thumbnail.jpg").toPath()),
        body(connection));
  }

  @Test
  public void thumbnailRotateTurnsTheThumbnailClockwise() throws IOException {
    // the thumbnail runs from red at the top to blue at the bottom: clockwise puts red on the right
    BufferedImage upright = image(get("harbour.jpg/thumbnail/rotate"), "image/png");
    // The rotated thumbnail is 24 wide and 32 high, so the source thumbnail was 32x24.
    assertEquals(24, upright.getWidth());
    assertEquals(32, upright.getHeight());
    // Shifting by 16 and masking with 0xFF gives the red channel near the right edge; masking
    // alone gives the blue channel near the left edge.
    assertTrue((upright.getRGB(22, 16) >> 16 & 0xFF) > 200);
    assertTrue((upright.getRGB(1, 16) & 0xFF) > 200);
    // Reading the thumbnail must leave no ImageIO temporary files behind.
    assertEquals(0, imageioCache.list().length);
  }

  @Test
  public void rotateTurnsTheJpegClockwise() throws IOException {
    // the white block at the top left of the 64x48 image lands at the top right
    BufferedImage upright = image(get("harbour.jpg/rotate"), "image/jpeg");
    // A quarter turn swaps the 64x48 size to 48x64.
    assertEquals(48, upright.getWidth());
    assertEquals(64, upright.getHeight());
    // Blue at full strength near the top right shows that the white block moved there; near the
    // bottom left it must be lower.
    assertEquals(0xFF, upright.getRGB(44, 4) & 0xFF);
    assertTrue((upright.getRGB(4, 60) & 0xFF) < 250);
  }

  @Test
  public void requestsOnALargePhotoLeaveItClosed() throws IOException {
    // The empty path is the folder listing, which also reads each photo's metadata.
    for (String path : new String[] {"large.jpg/rotate", "large.jpg/xmp", ""}) {
      body(get(path));
      // No descriptor may still point at the file once the response body has been read.
      assertFalse(path, isOpen("large.jpg"));
    }
  }

  @Test
  public void commandsThatCannotBeServedRedirectOrAnswerNotFound() throws IOException {
    for (String file : new String[] {"notes.txt/exif", "plain.png/rotate", "upright.jpg/rotate"}) {
      HttpURLConnection connection = get(file);
      assertEquals(302, connection.getResponseCode());
      // The Location header is the base plus the part before the first slash, for example base +
      // "notes.txt".
      assertEquals(base + file.substring(0, file.indexOf('/')), connection.getHeaderField("Location"));
    }
    // An unknown command answers 404 instead of redirecting.
    assertEquals(404, get("harbour.jpg/unknown").getResponseCode());
  }

  @Test
  public void xmpAnswersThePacket() throws IOException {
    String xmp = text("harbour.jpg/xmp");
    assertTrue(xmp.contains("<x:xmpmeta"));
    assertTrue(xmp.contains("<rdf:li xml:lang='x-default'>Harbour title</rdf:li>"));
  }

  @Test
  public void xmpXpathToATextNodeAnswersPlainText() throws IOException {
    // An XPath that selects a text node is answered as plain UTF-8 text, not XML.
    HttpURLConnection connection = get("harbour.jpg/xmp/-/dc:title/rdf:Alt/rdf:li/text()");
    assertEquals("text/plain;charset=UTF-8", connection.getContentType());
    assertEquals("Harbour title", new String(body(connection), StandardCharsets.UTF_8));
  }

  @Test
  public void xmpXpathAnswersFragmentsWithoutDeclaration() throws IOException {
    String title = text("harbour.jpg/xmp/-/dc:title");
    assertTrue(title.startsWith("<dc:title"));
    assertTrue(title.contains("Harbour title</rdf:li>"));
    String keywords = text("harbour.jpg/xmp/-/dc:subject/rdf:Bag/rdf:li");
    // Several matched nodes are joined in document order as element fragments, each without an XML
    // declaration.
    assertTrue(keywords.matches("<rdf:li [^>]*>sea</rdf:li><rdf:li [^>]*>boats</rdf:li>"));
    // An XPath that matches nothing gives an empty body.
    assertEquals("", text("harbour.jpg/xmp/-/dc:creator"));
  }

  @Test
  public void listingShowsEachImagesOrientationTitleAndCaption() throws IOException {
    String page = text("");
    assertTrue(page.contains("<a href=\"/photos/harbour.jpg\">harbour.jpg</a>"));
    assertTrue(page.contains("<a href=\"/photos/plain.png\">plain.png</a>"));
    assertTrue(page.contains("<a href=\"/photos/notes.txt\">notes.txt</a>"));
    assertTrue(page.contains("<a href=\"/photos/empty.jpg\">empty.jpg</a>"));
    // The orientation, object name and caption fill table cells, with &, < and > escaped as HTML
    // entities.
    assertTrue(page.contains("<td>6</td><td>Harbour &amp; &lt;Boats&gt;</td><td>Boats &amp; &lt;nets&gt; at dawn</td>"));
    assertFalse(page.contains("<Boats>"));
  }
}
