package info.aide.metaimage;

import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import mediautil.image.jpeg.LLJTran;
import mediautil.image.jpeg.LLJTranException;

import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.util.RequestUtil;
import org.apache.naming.resources.CacheEntry;
import org.apache.naming.resources.ResourceAttributes;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Servlet which provides support for WebDAV level 2.
 */

public class MetaImageServlet extends WebdavServlet {

  /**
   * init method.
   * @throws ServletException if init throws an exception
   */
  @Override
  public void init() throws ServletException {
    super.init();
  }
  @Override
  public void destroy() {
    super.destroy();
  }

  String getTargetURI(String completeURI, String commandPath) {
    // the trick here is to take the last final match of commandPath.
    // as commandPath is something like /iptc and the uri may also contain /iptc earlier, e.g. /iptc/xxx.jpg/iptc
    int index = 0;
    // lastIndexOf keeps an earlier occurrence of the command inside the resource path, e.g.
    // "/iptc/xxx.jpg/iptc" with "/iptc" gives index 13 and returns "/iptc/xxx.jpg". A URI without
    // the command comes back unchanged.
    if ((index = completeURI.lastIndexOf(commandPath)) >= 0) {
      return completeURI.substring(0, index);
    }
    return completeURI;
  }
  protected void doGetMetadata(HttpServletRequest request, HttpServletResponse response,
      CacheEntry entry,
      String path, String commandPath) throws IOException, ServletException {
    String contentType = getMimeType(entry); // image/jpeg

    // Only types some ImageIO reader accepts are handled. A null content type is never in that
    // list, so it is redirected too.
    if (! Arrays.asList(ImageIO.getReaderMIMETypes()).contains(contentType)) {
      //findTargetResource guaranties it is a valid path and not /webdav<bla>/login.. with bla a folder
      response.sendRedirect(response.encodeRedirectURL(getTargetURI(request.getRequestURI(), commandPath)));
      return; //cannot handle that
    }

    // Branches match by prefix, so order matters. "/thumbnail/rotate" is served by the thumbnail
    // branch, never the "/rotate" branch, and "/exif-full" falls into the exif branch.
    if (commandPath.startsWith(METADATA_XMP_PREFIX)) {
      String xpath = commandPath.substring(METADATA_XMP_PREFIX.length(), commandPath.length());

      // A literal "//" does not survive the container's path mapping, so clients send "/-/"
      // instead. For example, "/xmp/-/dc:title" yields the xpath "//dc:title".
      if (xpath.contains(FAKE_DOUBLE_SLASH)) {
        xpath = xpath.replace(FAKE_DOUBLE_SLASH, "//");
      }

      writeXmp(request, response, entry, xpath);

    } else if (commandPath.startsWith(METADATA_IPTC_PREFIX)) {
      InputStream in = entry.resource.streamContent();
      try {
        MetaDataWriter writer = new MetaDataWriter(in, contentType);
        response.setContentType("application/xml");
        writer.writeIptc(getWriter(response));
        writer.dispose();

      } finally {
        in.close();
      }
    } else if (commandPath.startsWith(METADATA_EXIF_PREFIX)) {
      InputStream in = entry.resource.streamContent();
      try {
        MetaDataWriter writer = new MetaDataWriter(in, contentType);

        response.setContentType("application/xml");
        if (commandPath.endsWith("-full")) {
          writer.writeExifFull(getWriter(response));
        } else {
          writer.writeExifQuick(getWriter(response));
        }
        writer.dispose();
      } finally {
        in.close();
      }

    } else if (commandPath.startsWith(METADATA_THUMBNAIL_ALIAS)) {
      InputStream in = entry.resource.streamContent();
      try {
        MetaDataWriter writer = new MetaDataWriter(in, contentType);

        ExifDirectory exifDirectory = writer.getExifDirectory();
        // Defaults to normal orientation. A plain /thumbnail, or a missing or unreadable tag,
        // writes the stored thumbnail as is.
        int orientation = EXIF_ORIENTATION_NORMAL;
        byte [] thumbnailData = null;

        if (commandPath.startsWith(METADATA_THUMBNAIL_ROTATE_ALIAS) && exifDirectory != null
            && exifDirectory.containsTag(ExifDirectory.TAG_ORIENTATION)) {

          try {
            orientation = exifDirectory.getInt(ExifDirectory.TAG_ORIENTATION);
            thumbnailData = exifDirectory.getThumbnailData();

          } catch(MetadataException mex) {
            log("EXIF orientation was not found", mex);
          }
        }

        // Headers are set before any body bytes are written. The command is part of the ETag, so
        // each command on the same file is cached on its own.
        response.setHeader("ETag", getETag(entry.attributes, commandPath));
        response.setHeader("Last-Modified", entry.attributes.getLastModifiedHttp());

        switch (orientation) {
          case EXIF_ORIENTATION_NORMAL:

            response.setContentType(writer.getThumbnailMimeType());
            // writes directly to the servletOuputStream
            writer.writeThumbnail(response.getOutputStream());
            break;
          // rotated thumbnails are decoded, rotated and re-encoded as PNG
          case EXIF_ORIENTATION_ROTATE_180:
            ByteArrayInputStream bais = new ByteArrayInputStream(thumbnailData);
            ImageInputStream  iis = ImageIO.createImageInputStream(bais);
            ImageOutputStream ios = ImageIO.createImageOutputStream(response.getOutputStream());
            // One quadrant is clockwise. EXIF 6 needs 1, EXIF 3 needs 2 and EXIF 8 needs 3 to show
            // upright.
            BufferedImage outImage = rotate(ImageIO.read(iis), 2);
            response.setContentType("image/png");
            ImageIO.write(outImage, "PNG", ios);
            ios.close();
            break;
          case EXIF_ORIENTATION_ROTATE_90:
            bais = new ByteArrayInputStream(thumbnailData);
            iis = ImageIO.createImageInputStream(bais);
            ios = ImageIO.createImageOutputStream(response.getOutputStream());
            outImage = rotate(ImageIO.read(iis), 1);
            response.setContentType("image/png");
            ImageIO.write(outImage, "PNG", ios);
            ios.close();
            break;
          case EXIF_ORIENTATION_ROTATE_270:
            bais = new ByteArrayInputStream(thumbnailData);
            iis = ImageIO.createImageInputStream(bais);
            ios = ImageIO.createImageOutputStream(response.getOutputStream());
            outImage = rotate(ImageIO.read(iis), 3);
            response.setContentType("image/png");
            ImageIO.write(outImage, "PNG", ios);
            ios.close();
            break;
          default:
            log("Rotation not implemented", new UnsupportedOperationException());
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
        writer.dispose();
      } finally {
        in.close();
      }

    } else if(commandPath.startsWith(METADATA_ROTATE_PREFIX)) {
      // Lossless rotation works on JPEG only. Other types get the plain resource.
      if (! "image/jpeg".equals(contentType)) {
        response.sendRedirect(response.encodeRedirectURL(getTargetURI(request.getRequestURI(), commandPath)));
        return; //cannot handle that
      }

      InputStream in = entry.resource.streamContent();
      try {
        MetaDataWriter writer = new MetaDataWriter(in, contentType);
        ExifDirectory exifDirectory = writer.getExifDirectory();

        response.setHeader("ETag", getETag(entry.attributes, commandPath));
        response.setHeader("Last-Modified", entry.attributes.getLastModifiedHttp());

        int orientation = EXIF_ORIENTATION_NORMAL;

        if (exifDirectory != null && exifDirectory.containsTag(ExifDirectory.TAG_ORIENTATION)) {
          try {
            orientation = exifDirectory.getInt(ExifDirectory.TAG_ORIENTATION);
          } catch(MetadataException mex) {
            log("EXIF orientation was not found", mex);
          }
        }
        writer.dispose();
        // Orientation 1, which is also the fallback when the tag is absent or unreadable, needs no
        // transform, so the client is sent to the original file.
        if (orientation == EXIF_ORIENTATION_NORMAL) {
          response.sendRedirect(response.encodeRedirectURL(getTargetURI(request.getRequestURI(), commandPath))); //cannot handle that
          return;
        }

        // Reads a second stream from the resource rather than reusing in.
        InputStream rotateIn = entry.resource.streamContent();
        try {
          response.setContentType("image/jpeg");
          writeJPEGRotate(rotateIn, response.getOutputStream(), orientation);

        } catch(LLJTranException llj) {
          log("IO problem while trying a lossless rotation on "  + path, llj);
          response.sendRedirect(response.encodeRedirectURL(getTargetURI(request.getRequestURI(), commandPath))); //fallback in case of exception to the ordinary image
        } finally {
          rotateIn.close();
        }
      } finally {
        in.close();
      }

    } else {
      sendRessourceNotFoundError(request, response);
    }
  }


  /**
   * Creates a rotated copy of the input <code>BufferedImage</code>.  The
   * original image is not modified.
   *
   * @param originalImage <code>BufferedImage</code> to be rotated
   *
   * @param numQuadrants number of 90 degree rotations.  May be negative.  A
   * positive value rotates clockwise; a negative value
   * counterclockwise.
   *
   * @return rotated <code>BufferedImage</code>
   */
  public BufferedImage rotate(BufferedImage originalImage, int numQuadrants) {
    // The rotation pivots on the image centre, so for 90 and 270 degrees of a non-square image the
    // rotated bounds start off the origin. For a 400x300 image turned one quadrant, the bounds are
    // x=50, y=-50, width 300, height 400.
    AffineTransform          tx = AffineTransform.getQuadrantRotateInstance
      (numQuadrants, originalImage.getWidth() / 2, originalImage.getHeight() / 2);
    AffineTransformOp        op = new AffineTransformOp(tx,
                                                        AffineTransformOp.TYPE_BILINEAR);
    Rectangle                rect = op.getBounds2D(originalImage).getBounds();
    BufferedImage            result;

    // The result is sized from the untranslated op. Translation moves the image but never changes
    // its size. ARGB leaves any uncovered pixels transparent, and the PNG output keeps that alpha.
    result = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);

    // Masking with 3 folds negative counts into 0..3, so -1 lands in case 3. Half turns (0 and 2)
    // keep the original bounds and need no translation.
    switch (numQuadrants & 0x03) {
    case 3:
      // counterclockwise
      tx.translate(-rect.getX(), rect.getY());
      // Must recreate the op after fiddling with the transform
      op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
      break;
    case 1:
      // clockwise
      tx.translate(rect.getX(), -rect.getY());
      // Must recreate the op after fiddling with the transform
      op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
      break;
    }
    return op.filter(originalImage, result);
  }

  protected static Map<String, String> mimeSuffixes = new HashMap<String, String>();
  static {
    mimeSuffixes.put(".jpeg", "image/jpeg");
    mimeSuffixes.put(".jpg", "image/jpeg");
    mimeSuffixes.put(".jp2", "image/jp2");
    mimeSuffixes.put(".tiff", "image/tiff");
    mimeSuffixes.put(".png", "image/png");
    mimeSuffixes.put(".ico", "image/vnd.microsoft.icon");
    mimeSuffixes.put(".mov", "video/quicktime");
    mimeSuffixes.put(".h264", "video/h264");
  }
  /**
   * check for file mime type.
   * if mime is not found, tries to compare some of using simple name conventions
   * useful for video quicktime and h264.
   * @param entry the entry on which we ask mime type
   * @return the mime use in http headers, null if none is found for entry.
   */
  public String getMimeType(CacheEntry entry) {
    // Lookup order is the cached attribute, then the servlet context, then the suffix table. The
    // result is stored back so later calls skip the search, but a null result is searched again
    // each time.
    String contentType = entry.attributes.getMimeType();

    if (contentType == null) {
      contentType = getServletContext().getMimeType(entry.name);

      if (contentType == null) {
        String lowCaseEntryName = entry.name.toLowerCase();
        // HashMap order is unspecified. That is harmless here because no suffix in the table ends
        // another one.
        for (Map.Entry<String,String> e : mimeSuffixes.entrySet()) {
          if (lowCaseEntryName.endsWith(e.getKey())) {
            contentType = e.getValue();
            break;
          }
        }
      }
      entry.attributes.setMimeType(contentType);
    }
    return contentType;
  }

  // weak ETag built from content length, last modification date and command
  protected String getETag(ResourceAttributes resourceAttributes, String command) {
    // Example: content length 1024, last modified 5000 and command "/thumbnail" give
    // W/"1024-5000-/thumbnail".
    return "W/\"" + resourceAttributes.getContentLength() + "-"
    + resourceAttributes.getLastModified() + "-" + command + "\"";
  }
  // -------------------------------------------------------- Public Constants

  public static final String FAKE_DOUBLE_SLASH = "/-/"; //easy trick to map with tomcat

  public static final String METADATA_XMP_PREFIX = "/xmp";
  public static final String METADATA_EXIF_PREFIX = "/exif";
  public static final String METADATA_IPTC_PREFIX = "/iptc";
  public static final String METADATA_ROTATE_PREFIX = "/rotate";
  public static final String METADATA_THUMBNAIL_ALIAS = "/thumbnail";
  public static final String METADATA_THUMBNAIL_ROTATE_ALIAS = "/thumbnail/rotate";
  public static final String METADATA_DESCRIPTION_ALIAS = "/description";


  /**
   * JPEG APP13 marker, where IPTC data is stored.
   */
  public static final int JPEG_IPTC = 0xED; //237
  public static final int JPEG_EXIF = 0xE1; //225
  /**
   * EXIF and XMP share the APP1 marker. Only the namespace signature checked in getXMPTagInJPEG
   * tells them apart.
   */
  public static final int JPEG_XMP  = 0xE1; //225
  public static final int TIFF_IPTC  = 0x83BB; //33723
  /**
   * TIFF tag 700 holds the XMP packet.
   */
  public static final int TIFF_XMP  = 0x02BC; // 700 decimal or 0x2bc
  static final   String XMP_UID     = "http://ns.adobe.com/xap/1.0/\0"; // 29 bytes! .\0
  /**
   * 28 ASCII characters plus the terminating NUL make 29. Being ASCII, the char count equals the
   * byte count used for the JPEG signature.
   */
  static final int        XMP_UID_SIZE = XMP_UID.length();
  // image reader plugin classes skipped by imageReader
  private static Set<String> unwantedClasses = new HashSet<String>();

  /**
   * used when searching for xmp tags
  */
  static NameSpaceContextImpl namespace = new NameSpaceContextImpl();
  static {
    namespace.setNamespace("x", "adobe:ns:meta/");
    namespace.setNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    namespace.setNamespace("exif", "http://ns.adobe.com/exif/1.0/");
    namespace.setNamespace("tiff", "http://ns.adobe.com/tiff/1.0/");
    namespace.setNamespace("xap", "http://ns.adobe.com/xap/1.0/");
    namespace.setNamespace("xapRights", "http://ns.adobe.com/xap/1.0/rights/");
    namespace.setNamespace("dc", "http://purl.org/dc/elements/1.1/");
    namespace.setNamespace("photoshop", "http://ns.adobe.com/photoshop/1.0/");
  }

  protected static final String toReplaceString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  /**
   * EXIF orientation values 1 to 8.
   */
  public static final int EXIF_ORIENTATION_NORMAL = 1;
  public static final int EXIF_ORIENTATION_HORIZONTAL_MIRROR = 2;
  public static final int EXIF_ORIENTATION_ROTATE_180 = 3;
  public static final int EXIF_ORIENTATION_VERTICAL_MIRROR = 4;
  public static final int EXIF_ORIENTATION_HORIZONTAL_MIRROR_ROTATE_270 = 5;
  public static final int EXIF_ORIENTATION_ROTATE_90 = 6;
  public static final int EXIF_ORIENTATION_HORIZONTAL_MIRROR_ROTATE_90 = 7;
  public static final int EXIF_ORIENTATION_ROTATE_270 = 8;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    String path = getRelativePath(request);
    String targetPath = findTargetResource(path);

    // A path that is itself an existing file is served normally. For "/photos/a.jpg/exif-full" the
    // target is "/photos/a.jpg" and the command is "/exif-full".
    if (targetPath != null && !path.equals(targetPath)) {
      // the part of the path after the resource is the metadata command
      String commandPath = path.substring(targetPath.length(), path.length());
      CacheEntry entry = resources.lookupCache(targetPath);

      if (!isMetadataExtractible(entry)) {
        sendRessourceNotFoundError(request, response);
        return;
      }

      doGetMetadata(request, response, entry, path, commandPath);

    } else {
      super.doGet(request, response);
    }

  }

  /**
   * removes the trailing command parts of the considered path until an existing resource is found.
   * @param path a resource path optionally followed by a command, ex: /photo.jpg/xmp
   * @return the path of the existing plain file, null if it is a folder or nothing exists
   */
  protected String findTargetResource(String path) {
    CacheEntry entry = resources.lookupCache(path);

    // An existing folder yields null, so a command after a folder name is handed to the plain
    // WebDAV handling.
    if (entry.exists) {
      return (entry.context != null) ? null : path;
    } else {
      int lastSlashIndex = path.lastIndexOf('/');
      // Stops at a top-level segment such as "/a" (slash at index 0) without looking up the root.
      // Recursion depth is bounded by the number of slashes.
      if (lastSlashIndex > 0) {
        String parentPath = path.substring(0, lastSlashIndex);
        return findTargetResource(parentPath);
      } else {
        return null; //drop infinite loop
      }
    }
  }

  /**
   * can be overriden to allow some conditional rejections depending on mime type.
   *   example checking mime type avoids sending empty content on /webdav/cms/*\/getmetada/{exif,iptc}
   *   that could occurs.
   * @param entry the resource the metadata is asked for
   * @return true if metadata may be extracted from the entry
   */
  protected boolean isMetadataExtractible(CacheEntry entry) {
    return true;
  }

  /**
   * Send error message to the client (client side error 404)
   * @param req web HttpServletRequest
   * @param res web HttpServletResponse
   * @throws IOException if getWriter() or sendError() throws in wrapper
   * @throws ServletException only possible as part of a chain call (unsupported)
   */
  private void sendRessourceNotFoundError(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException {

    // Set only when this servlet is included. It then holds the included path rather than the
    // outer request URI.
    String requestUri = (String) req.getAttribute("javax.servlet.include.request_uri");
    if (requestUri == null) {
      requestUri = req.getRequestURI();
    } else {
      // Including a WebDAV servlet not supported
      res.getWriter().write(sm.getString("defaultServlet.missingResource", requestUri));
    }
    res.sendError(HttpServletResponse.SC_NOT_FOUND, requestUri);

  }

  /**
   * Return an InputStream to an XSLT rendered representation of the contents
   * of this directory.
   *
   * @param contextPath Context path to which our internal paths are
   *  relative
   */
  protected InputStream renderXml(String contextPath, CacheEntry cacheEntry,
      InputStream xsltInputStream) throws IOException, ServletException {

    StringBuffer sb = new StringBuffer();

    sb.append("<?xml version=\"1.0\"?>\n");
    sb.append("<listing ");
    sb.append(" contextPath=\"");
    sb.append(RequestUtil.filter(contextPath));
    sb.append("\"");
    sb.append(" directory=\"");
    sb.append(RequestUtil.filter(cacheEntry.name));
    sb.append("\" ");
    // Only the root "/" has no parent.
    sb.append(" hasParent='").append(!cacheEntry.name.equals("/"));
    sb.append("'>");

    sb.append("<entries>\n");

    try {
      Enumeration<NameClassPair> enumeration = resources.list(cacheEntry.name);

      String rewrittenContextPath =  rewriteUrl(contextPath);

      while (enumeration.hasMoreElements()) {

        NameClassPair ncPair = enumeration.nextElement();
        String resourceName = ncPair.getName();
        // Hides WEB-INF, META-INF and the listing stylesheet itself, ignoring case.
        if ((resourceName.equalsIgnoreCase("WEB-INF")) ||
            (resourceName.equalsIgnoreCase("META-INF")) ||
            (resourceName.equalsIgnoreCase(localXsltFile)))
          continue;

        CacheEntry childCacheEntry = resources.lookupCache(cacheEntry.name + resourceName);
        // Skips children that vanished between listing and lookup.
        if (!childCacheEntry.exists) {
          continue;
        }

        sb.append("<entry");
        sb.append(" type=\"")
          .append((childCacheEntry.context != null)?"dir":"file")
          .append("\"");
        sb.append(" urlPath=\"").append(rewrittenContextPath)
          .append(rewriteUrl(cacheEntry.name + resourceName))
          .append((childCacheEntry.context != null)?"/":"")
          .append("\"");

        if (childCacheEntry.resource != null) {
          String contentType = getMimeType(childCacheEntry);
          sb.append(" mimeType=\"").append(contentType).append("\"")
            .append(" size=\"")
            .append(renderSize(childCacheEntry.attributes.getContentLength()))
            .append("\"");

          if (contentType != null && contentType.startsWith("image/")) {
            // Every image child is parsed here, so listing cost grows with the number of images in
            // the folder.
            InputStream in = childCacheEntry.resource.streamContent();
            MetaDataWriter writer = null;
            try {
              writer = new MetaDataWriter(in, contentType);
            } catch (IOException ioex) {
              // an image that no reader takes, such as an icon or an empty file, is listed without metadata
              log("No image reader for " + resourceName, ioex);
            }

            IptcDirectory iptcDirectory = (writer != null) ? writer.getIptcDirectory() : null;
            ExifDirectory exifDirectory = (writer != null) ? writer.getExifDirectory() : null;
            if (writer != null) {
              writer.dispose();
            }
            in.close();

            if (exifDirectory != null && exifDirectory.containsTag(ExifDirectory.TAG_ORIENTATION)) {
              try {
                int orientation = exifDirectory.getInt(ExifDirectory.TAG_ORIENTATION);
                sb.append(" orientation=\"").append(orientation).append("\"");
              } catch(MetadataException mex) {
                log("EXIF orientation was not found", mex);
              }
            }
            // IPTC object name and caption become the title and description attributes. They are
            // filtered because they are placed inside XML attributes.
            if (iptcDirectory != null && iptcDirectory.containsTag(IptcDirectory.TAG_OBJECT_NAME)) {
              String title = iptcDirectory.getString(IptcDirectory.TAG_OBJECT_NAME);
              sb.append(" title=\"")
                .append(RequestUtil.filter(title)).append("\"");
            }
            if (iptcDirectory != null && iptcDirectory.containsTag(IptcDirectory.TAG_CAPTION)) {
              String caption = iptcDirectory.getString(IptcDirectory.TAG_CAPTION);
              sb.append(" description=\"")
                .append(RequestUtil.filter(caption)).append("\"");
            }
          }
        }
        sb.append(" date=\"")
          .append(childCacheEntry.attributes.getLastModifiedHttp())
          .append("\"");
        sb.append(">");
        sb.append(RequestUtil.filter(resourceName));
        if (childCacheEntry.context != null) {
          sb.append("/");
        }
        sb.append("</entry>\n");
      }
    } catch (NamingException e) {
      throw new ServletException("Error accessing resource", e);
    }

    sb.append("</entries>");

    try {
      String readme = getReadme(cacheEntry.context);
      if (readme != null) {
        sb.append("<readme>");
        sb.append(RequestUtil.filter(readme));
        sb.append("</readme>");
      }
    } catch (Exception e) {
      // the readme is optional
    }

    sb.append("</listing>");

    try {
      TransformerFactory tFactory = TransformerFactory.newInstance();
      Source xmlSource = new StreamSource(new StringReader(sb.toString()));
      Source xslSource = new StreamSource(xsltInputStream);

      Transformer transformer = tFactory.newTransformer(xslSource);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Charset to use when calling rendering
      OutputStreamWriter osWriter = new OutputStreamWriter(stream, "UTF8");
      StreamResult out = new StreamResult(osWriter);

      // The listing is returned as a fragment for the caller to embed, hence no XML declaration.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
      transformer.transform(xmlSource, out);
      osWriter.flush();

      return(new ByteArrayInputStream(stream.toByteArray()));
    } catch (TransformerException e) {
      throw new ServletException("XSL transformer error", e);
    }
  }

  protected Node readNativeMetadata(ImageReader reader, int imageIndex) throws IOException {
    IIOMetadata metadata = reader.getImageMetadata(imageIndex);
    // Null when the reader exposes no metadata for this image.
    return (metadata != null) ?  metadata.getAsTree(metadata.getNativeMetadataFormatName()) : null;
  }
  protected Node readNativeMetadata(ImageReader reader) throws IOException {
    return readNativeMetadata(reader, 0);
  }

  String getXMPTagInTIFF(byte [] buffer) {
    String xmlPacket = null;
    try {
      xmlPacket = new String(buffer, Charset.forName("UTF-8"));

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return xmlPacket;
  }
  String getXMPTagInJPEG(byte [] buffer) {
    int offset = 0;

    //handle start of buffer
    if ((buffer == null) || buffer.length < offset + XMP_UID_SIZE) {
      return null;
    }
    // A cheap check on the first five bytes ("http:") rejects EXIF and other APP1 payloads before
    // a String is built.
    switch (buffer[0]) {
    case 'h':
      if ((buffer[1] != 't') || (buffer[2] != 't') || (buffer[3] != 'p') || (buffer[4] != ':') ) {
        return null;
      }
      break;
    default:
      return null;
    }

    //test signature
    String testXmpUid = new String(buffer, 0, XMP_UID_SIZE, Charset.forName("US-ASCII"));
    if (! (XMP_UID.equals(testXmpUid))) {
      return null;
    }
    int newOffset = offset + XMP_UID_SIZE;

    // Everything after the signature is the XMP packet, decoded as UTF-8.
    return new String(buffer, newOffset, buffer.length - newOffset, Charset.forName("UTF-8"));

  }

  /**
   * searches the native metadata tree for an xmp packet, either in a JPEG APP1 marker
   * or in the TIFF field 700.
   * @param thisNode the node to search from
   * @return the xmp packet as text, null if none is found
   */
  private String getXmpData(Node thisNode) {
      // Depth-first search where the first packet found wins. In the JPEG native tree, markers
      // without a dedicated node appear as "unknown" with the marker number in decimal.
      if (thisNode.getNodeName() == "unknown") {
        int marker = Integer.parseInt(thisNode.getAttributes().getNamedItem("MarkerTag").getNodeValue());

        if (marker == JPEG_XMP) { //0xE1
          byte [] data = (byte []) ((IIOMetadataNode) thisNode).getUserObject();
          if (data != null) {
            return getXMPTagInJPEG(data);
          }
        }
      } else if (thisNode.getNodeName() == "TIFFField") {
        int number = Integer.parseInt(thisNode.getAttributes().getNamedItem("number").getNodeValue());
        if (number == TIFF_XMP) {

          String value = ((Attr) thisNode.getFirstChild().getAttributes().getNamedItem("value")).getValue();

          // TIFF field values arrive as comma-separated numbers, one per byte. A value that does
          // not parse stays 0.
          String [] values = value.split(",");
          byte [] data = new byte[values.length];

          for (int i = 0; i < values.length; i++) {
            try {
              data[i] = (byte) Integer.parseInt(values[i]);
            } catch (NumberFormatException nex) {//just ignore non numeric
            }
          }
          if (data != null) {
            return getXMPTagInTIFF(data);
          }
        }
      }

      for (Node child = thisNode.getFirstChild(); child != null; child = child.getNextSibling()) {
          String packet = getXmpData(child);
          if (packet != null) {
            return packet;
          }
      }

      return null;
  }

  /**
   * Write xmp metadata nodes;
   */
  public void writeXmp(HttpServletRequest req, HttpServletResponse resp,
      CacheEntry entry, String xpath) throws IOException, ServletException {
    InputStream in = entry.resource.streamContent();
    try {
      MetaDataWriter writer = new MetaDataWriter(in, entry.attributes.getMimeType());
      if (xpath.length() > 0) {
        writeXMLSubset(req, resp, writer.getXmpMetadata(), xpath);
        writer.dispose();
        return;
      }
      resp.setContentType("application/xml");
      writer.writeXmp(getWriter(resp));
      writer.dispose();
    } finally {
      in.close();
    }
  }

  /**
   * Returns the first registered reader for the MIME type that is not in unwantedClasses and
   * accepts the stream. Returns null if none does.
   */
  public ImageReader imageReader (InputStream file, String mimeType ) throws IOException {
    // get a ImageReader from the creatImageInputStream
    ImageInputStream iis = ImageIO.createImageInputStream(file);
    Iterator<ImageReader> iterator = ImageIO.getImageReadersByMIMEType(mimeType);
    while (iterator.hasNext()) {
      ImageReader reader = iterator.next();
      if (reader != null && ! unwantedClasses.contains(reader.getOriginatingProvider().getPluginClassName())) {
        if (reader.getOriginatingProvider().canDecodeInput(iis)) {
          reader.setInput(iis);
          return reader;
        }
      }
    }
    return null;
  }

  /**
   * Output a suitable writer instance set with utf-8 encoding.
   * The resulting response is not html compatible (not escaped)
   * @param response the servlet response used by servlets.
   * @return the writer set with utf-8 encoding.
   * @throws IOException if response.getWriter throws an IO exception
   */
  protected PrintWriter getWriter(HttpServletResponse response) throws IOException {
    // The encoding must be set before getWriter, otherwise the servlet container ignores it.
    response.setCharacterEncoding("UTF-8");
    return response.getWriter();
  }

  // writes a node value as plain text or the matching nodes as xml
  protected void writeXMLSubset(HttpServletRequest request, HttpServletResponse response, String xml, String xpath) {
    try {
     DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
     domFactory.setNamespaceAware(true);
     // Rejects any document that carries a DOCTYPE.
     domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
     DocumentBuilder builder = domFactory.newDocumentBuilder();
     Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
     XPath path = XPathFactory.newInstance().newXPath();
     path.setNamespaceContext(namespace);

     XPathExpression expression = path.compile(xpath);

     NodeList nodes = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);

     TransformerFactory xformFactory = TransformerFactory.newInstance();
     Transformer idTransform = xformFactory.newTransformer();

     PrintWriter writer = getWriter(response);
     // A single attribute, text or CDATA match is sent as plain text. Any other result, including
     // no match (an empty body), is sent as concatenated XML fragments.
     if (nodes.getLength() == 1) {
       Node firstNode = nodes.item(0);
       if (firstNode.getNodeType() == Node.ATTRIBUTE_NODE
           || firstNode.getNodeType() == Node.TEXT_NODE
           || firstNode.getNodeType() == Node.CDATA_SECTION_NODE) {

         response.setContentType("text/plain");

         writer.append(firstNode.getNodeValue());
         return;
       }
     }
     response.setContentType("text/xml");

     for (int i = 0; i < nodes.getLength(); i++) {
       StringWriter  stringWriter = new StringWriter();
       Source input = new DOMSource(nodes.item(i));
       Result output = new StreamResult(stringWriter);
       idTransform.transform(input, output);
       String result = stringWriter.toString().replace(toReplaceString, "");
       writer.append(result);
     }

      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  /**
   * losslessly transforms a jpeg according to its exif orientation.
   * @param in the jpeg source
   * @param out where the transformed jpeg is written
   * @param exifOrientation the exif orientation value (1 to 8)
   * @throws LLJTranException if the lossless transformation fails
   * @throws IOException if reading or writing fails
   */
  protected void writeJPEGRotate(
      InputStream in, OutputStream out, int exifOrientation) throws LLJTranException, IOException {

    int tranOrientation = 0;
    // Maps EXIF orientation to the matching lossless transform. A value outside 1..8 leaves
    // tranOrientation at 0.
    switch(exifOrientation) {
    case EXIF_ORIENTATION_NORMAL:
      tranOrientation = LLJTran.NONE;
      break;
    case EXIF_ORIENTATION_HORIZONTAL_MIRROR:
      tranOrientation = LLJTran.FLIP_H;
      break;
    case EXIF_ORIENTATION_ROTATE_180:
      tranOrientation = LLJTran.ROT_180;
      break;
    case EXIF_ORIENTATION_VERTICAL_MIRROR:
      tranOrientation = LLJTran.FLIP_V;
      break;
    case EXIF_ORIENTATION_HORIZONTAL_MIRROR_ROTATE_270:
      tranOrientation = LLJTran.TRANSPOSE;
      break;
    case EXIF_ORIENTATION_ROTATE_90:
      tranOrientation = LLJTran.ROT_90;
      break;
    case EXIF_ORIENTATION_HORIZONTAL_MIRROR_ROTATE_90:
      tranOrientation = LLJTran.TRANSVERSE;
      break;
    case EXIF_ORIENTATION_ROTATE_270:
      tranOrientation = LLJTran.ROT_270;
      break;
    }

    LLJTran llj = new LLJTran(in);
    // read the whole image
    llj.read(3, false);
    int options = 16;
    llj.transform(out, tranOrientation, options);

  }

  protected void writeJPEGRotateThumbnail(
      InputStream in, OutputStream out,
      int exifOrientation) throws LLJTranException, IOException {

    int tranOrientation = 0;
    switch(exifOrientation) {
    case EXIF_ORIENTATION_NORMAL:
      tranOrientation = LLJTran.NONE;
      break;
    case EXIF_ORIENTATION_HORIZONTAL_MIRROR:
      tranOrientation = LLJTran.FLIP_H;
      break;
    case EXIF_ORIENTATION_ROTATE_180:
      tranOrientation = LLJTran.ROT_180;
      break;
    case EXIF_ORIENTATION_VERTICAL_MIRROR:
      tranOrientation = LLJTran.FLIP_V;
      break;
    case EXIF_ORIENTATION_HORIZONTAL_MIRROR_ROTATE_270:
      tranOrientation = LLJTran.TRANSPOSE;
      break;
    case EXIF_ORIENTATION_ROTATE_90:
      tranOrientation = LLJTran.ROT_90;
      break;
    case EXIF_ORIENTATION_HORIZONTAL_MIRROR_ROTATE_90:
      tranOrientation = LLJTran.TRANSVERSE;
      break;
    case EXIF_ORIENTATION_ROTATE_270:
      tranOrientation = LLJTran.ROT_270;
      break;
    }

    LLJTran llj = new LLJTran(in);
    // read the whole image
    llj.read(3, false);

    int options = 777;
    llj.transform(out, tranOrientation, options);
  }
}
