/*
 * Pulls EXIF, IPTC and XMP metadata and the EXIF thumbnail out of an image stream through ImageIO
 * and the metadata-extractor library, and writes them as ad-hoc XML, raw XMP text or raw thumbnail
 * bytes. The constructor picks an ImageReader for the MIME type and binds it to an
 * ImageInputStream. getNativeMetadataNode reads the native metadata tree of image 0 and keeps it.
 * The EXIF, IPTC and XMP getters each search that tree depth-first for the first matching JPEG
 * marker segment or TIFF field and keep the parsed result, and the write methods build their
 * output from those getters. dispose closes the input stream and releases the reader, so it
 * belongs after all reads.
 */
package info.aide.metaimage;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.iptc.IptcReader;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.catalina.util.Base64;
import org.apache.catalina.util.RequestUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetaDataWriter {

	protected static Logger LOG = Logger.getLogger(MetaDataWriter.class.getName());

	/**
	 * Marker values compared with the decimal "MarkerTag" attribute of "unknown" nodes in the
	 * native JPEG tree.
	 */
	public static final int JPEG_IPTC = 0xED;

	public static final int JPEG_EXIF = 0xE1;

	/**
	 * Equal to JPEG_EXIF, so the XMP search visits the same segments as the EXIF search and relies
	 * on the prefix check in getXMPTagInJPEG to tell them apart.
	 */
	public static final int JPEG_XMP = 0xE1;

	/**
	 * Field numbers compared with the "number" attribute of TIFFField nodes in the native TIFF
	 * tree.
	 */
	public static final int TIFF_IPTC = 0x83BB;

	public static final int TIFF_XMP = 0x02BC;

	public enum MetaDataType {
		IPTC, EXIF, XMP
	};

	public enum MetaDataFormat {
		/** direct access to data */
		RAW,
		/** data as a Java object */
		JAVA,
		/** data as a XML object */
		XML
	};

	/**
	 * Simple demo that writes the EXIF and IPTC metadata and the EXIF
	 * thumbnail of an image into separate files
	 */
	public static void main(String[] args) {
		// Declared outside the try so the finally block can dispose it when a later write throws;
		// it stays null when construction fails, and then no dispose is attempted.
		MetaDataWriter metadataDemo = null;
		try {
			InputStream in = new FileInputStream(new File("IMG_2406.JPG"));
			metadataDemo = new MetaDataWriter(in, "image/jpeg");
			Writer exifOutput = new OutputStreamWriter(new FileOutputStream(new File("exif.xml")), Charset
					.forName("UTF-8"));
			metadataDemo.writeExif(exifOutput);
			exifOutput.close();
			Writer iptcOutput = new OutputStreamWriter(new FileOutputStream(new File("iptc.xml")), Charset
					.forName("UTF-8"));
			metadataDemo.writeIptc(iptcOutput);
			iptcOutput.close();
			OutputStream thumbnailOutput = new FileOutputStream(new File("thumbnail.jpg"));
			metadataDemo.writeThumbnail(thumbnailOutput);
			thumbnailOutput.close();
			in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (metadataDemo != null) {
				metadataDemo.dispose();
			}
		}
	}

	/**
	 * Node name the native JPEG tree gives to segments the JPEG plugin does not parse itself; such
	 * a node holds the raw segment bytes as its user object.
	 */
	private static final String UNKNOWN_NODE = "unknown";

	/**
	 * Plugin class names skipped by imageReader and imageWriter; the set starts empty, so every
	 * registered plugin is a candidate unless entries are added.
	 */
	private static Set<String> unwantedClasses = new HashSet<String>();

	private final ImageReader reader;

	/**
	 * Stays null both before the first read and when the image has no metadata; in the second case
	 * every call reads the metadata again.
	 */
	private Node nativeMetadataNode = null;

	/**
	 * The three metadata fields are filled lazily by their getters; null also means nothing was
	 * found, so a missing section is searched for again on each call.
	 */
	protected Metadata exifMetadata;

	protected Metadata iptcMetadata;

	protected String xmpMetadata;

	/**
	 * Throws when no registered reader for mimeType accepts the stream; by then imageReader has
	 * closed its ImageInputStream, while the caller still owns and must close in.
	 */
	public MetaDataWriter(InputStream in, String mimeType) throws IOException {
		reader = imageReader(in, mimeType);
		if (reader == null) {
			throw new IOException("Can't find a image reader for " + mimeType + " on " + in + ".");
		}

	}

	/**
	 * Only image 0 is read, so metadata of further images in a multi-image file is ignored.
	 */
	public Node getNativeMetadataNode() throws IOException {
		if (nativeMetadataNode != null) {
			return nativeMetadataNode;
		}

		IIOMetadata metadata = this.reader.getImageMetadata(0);
		// The native format is asked for because only it carries the "unknown" and TIFFField nodes
		// that the search methods look for.
		nativeMetadataNode = metadata != null ? metadata.getAsTree(metadata.getNativeMetadataFormatName()) : null;

		return nativeMetadataNode;
	}

	public Metadata getExifMetadata() {
		if (exifMetadata == null) {
			try {
				Node nativeMetadataNode = getNativeMetadataNode();
				exifMetadata = nativeMetadataNode == null ? null : buildExifMetadata(nativeMetadataNode);
			}
			catch (IOException ioex) {
				// The stored field stays null after a failure, so the next call tries again.
				LOG.log(Level.WARNING, "Unable to read EXIF metadata", ioex);
				return null;
			}
		}
		return exifMetadata;
	}

	public ExifDirectory getExifDirectory() {
		Metadata exif = getExifMetadata();
		return exif == null ? null : (ExifDirectory) exif.getDirectory(ExifDirectory.class);
	}

	/**
	 * Pre-order search that returns the first "unknown" node with the EXIF marker value, parsed by
	 * ExifReader from its user object bytes; a tree without such a node, such as a TIFF tree,
	 * yields null.
	 */
	private static Metadata buildExifMetadata(Node node) {
		if (UNKNOWN_NODE.equals(node.getNodeName())) {
			if (Integer.parseInt(node.getAttributes().getNamedItem("MarkerTag").getNodeValue()) == MetaDataWriter.JPEG_EXIF) {
				byte[] data = (byte[]) ((IIOMetadataNode) node).getUserObject();
				return new ExifReader(data).extract();
			}
		}

		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			Metadata directory = buildExifMetadata(child);
			if (directory != null) {
				return directory;
			}
		}

		return null;
	}

	public Metadata getIptcMetadata() {
		if (iptcMetadata == null) {
			try {
				Node nativeMetadataNode = getNativeMetadataNode();
				// The stream's current byte order is passed along so TIFF LONG values can be
				// turned back into bytes in the order they had in the file.
				iptcMetadata = nativeMetadataNode == null ? null : buildIptcMetadata(nativeMetadataNode,
						((ImageInputStream) reader.getInput()).getByteOrder());
			}
			catch (IOException ioex) {
				LOG.log(Level.WARNING, "Unable to read IPTC metadata", ioex);
				return null;
			}
		}
		return iptcMetadata;
	}

	public IptcDirectory getIptcDirectory() {
		Metadata iptc = getIptcMetadata();
		return iptc == null ? null : (IptcDirectory) iptc.getDirectory(IptcDirectory.class);
	}

	/**
	 * Searches for either a JPEG IPTC marker segment or a TIFF IPTC field, whichever comes first
	 * in pre-order.
	 */
	private static Metadata buildIptcMetadata(Node node, ByteOrder order) {
		if (UNKNOWN_NODE.equals(node.getNodeName())) {
			if (Integer.parseInt(node.getAttributes().getNamedItem("MarkerTag").getNodeValue()) == MetaDataWriter.JPEG_IPTC) {
				byte[] data = (byte[]) ((IIOMetadataNode) node).getUserObject();
				return new IptcReader(data).extract();
			}
		}
		else if ("TIFFField".equals(node.getNodeName())) {
			if (Integer.parseInt(node.getAttributes().getNamedItem("number").getNodeValue()) == MetaDataWriter.TIFF_IPTC) {
				// The first child of a TIFFField is its value container; each of that container's
				// children carries one value in its "value" attribute.
				NodeList childs = node.getFirstChild().getChildNodes();
				// A TIFFLongs container gives four bytes per value and any other container gives
				// one, so three LONG values fill a 12-byte buffer.
				int size = "TIFFLongs".equals(node.getFirstChild().getNodeName()) ? 4 : 1;

				byte[] data = new byte[childs.getLength() * size];

				// A LONG field holds four bytes of the stream in each value, in the file's byte order:
				// 258 (0x102) becomes 02 01 00 00 in a little-endian file and 00 00 01 02 in a
				// big-endian one; a BYTE field holds one. Parsing as long before the int cast lets
				// values up to 4294967295 fill all 32 bits; a value that fails to parse leaves its
				// bytes zero.
				for (int i = 0, j = 0; i < childs.getLength(); i++, j += size) {
					Node child = childs.item(i);
					String stringValue = ((Attr) child.getAttributes().getNamedItem("value")).getValue();

					try {
						int value = (int) Long.parseLong(stringValue);
						for (int k = 0; k < size; k++) {
							data[order == ByteOrder.BIG_ENDIAN ? j + size - 1 - k : j + k] = (byte) (value >> (8 * k));
						}
					}
					catch (NumberFormatException nex) {
						// Ignore error
					}
				}

				return new IptcReader(data).extract();
			}
		}

		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			Metadata directory = buildIptcMetadata(child, order);
			if (directory != null) {
				return directory;
			}
		}

		return null;
	}

	public String getXmpMetadata() {
		if (xmpMetadata == null) {
			try {
				Node nativeMetadataNode = getNativeMetadataNode();
				xmpMetadata = nativeMetadataNode == null ? null : getXmpData(nativeMetadataNode);
			}
			catch (IOException ioex) {
				LOG.log(Level.WARNING, "Unable to read XMP metadata", ioex);
				return null;
			}
		}
		return xmpMetadata;
	}

	/**
	 * Not static because it calls the instance helpers getXMPTagInJPEG and getXMPTagInTIFF; a JPEG
	 * segment that fails the XMP prefix check returns null here and the search goes on to later
	 * nodes.
	 */
	private String getXmpData(Node node) {
		if (UNKNOWN_NODE.equals(node.getNodeName())) {
			if (Integer.parseInt(node.getAttributes().getNamedItem("MarkerTag").getNodeValue()) == MetaDataWriter.JPEG_XMP) {
				byte[] data = (byte[]) ((IIOMetadataNode) node).getUserObject();
				if (data != null) {
					return getXMPTagInJPEG(data);
				}
			}
		}
		else if ("TIFFField".equals(node.getNodeName())) {
			if (Integer.parseInt(node.getAttributes().getNamedItem("number").getNodeValue()) == MetaDataWriter.TIFF_XMP) {

				// The XMP field is read from the first child's single "value" attribute as a
				// comma-separated list; each entry is parsed as an int and cut to its low byte, so
				// "200" becomes the byte 0xC8, and an unparsable entry leaves its byte zero.
				String value = ((Attr) node.getFirstChild().getAttributes().getNamedItem("value")).getValue();
				String[] values = value.split(",");
				byte[] data = new byte[values.length];

				for (int i = 0; i < values.length; i++) {
					try {
						data[i] = (byte) Integer.parseInt(values[i]);
					}
					catch (NumberFormatException nex) {
						// Ignore error
					}
				}

				if (data != null) {
					return getXMPTagInTIFF(data);
				}
			}
		}

		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			String packet = getXmpData(child);
			if (packet != null) {
				return packet;
			}
		}

		return null;
	}

	
	/**
	 * Null when there is no EXIF directory or no thumbnail, or when reading the thumbnail throws;
	 * the last case is logged.
	 */
	private byte[] getExifThumbnail() {
		ExifDirectory exif = getExifDirectory();
		try {
			return exif != null && exif.containsThumbnail() ? exif.getThumbnailData() : null;
		}
		catch (MetadataException mex) {
			LOG.log(Level.WARNING, "Problem while reading EXIF thumbnail data", mex);
			return null;
		}
	}

	/**
	 * Returns the text after the last dot, so "a.tar.gz" gives "gz"; with no dot lastIndexOf
	 * returns -1 and the whole name comes back.
	 */
	private String suffix(File file) {
		String s = file.getName();
		int i = s.lastIndexOf('.');
		return s.substring(i + 1);
	}

	/**
	 * The writer is always chosen among JPEG writers, whatever format the image came from; the
	 * ImageOutputStream is closed after writing, while output stays with the caller.
	 */
	public void writeData(RenderedImage image, OutputStream output) throws IOException {
		ImageWriter writer = imageWriter(output, image);

		if (writer == null) {
			throw new IOException("Can't find a image writer for " + output + ".");
		}

		writer.write(image);
		((ImageOutputStream) writer.getOutput()).close();
	}

	/**
	 * One ImageInputStream is offered to each candidate in turn and the first provider whose
	 * canDecodeInput accepts it gets it as input; if none accepts, the stream is closed and null
	 * returned.
	 */
	protected static ImageReader imageReader(InputStream in, String mimeType) throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(in);

		// Iterate through all readers for the given mime type
		for (Iterator<ImageReader> iterator = ImageIO.getImageReadersByMIMEType(mimeType); iterator.hasNext();) {
			ImageReader reader = iterator.next();
			if (reader == null ||
					unwantedClasses.contains(reader.getOriginatingProvider().getPluginClassName())) {
				continue;
			}

			ImageReaderSpi spi = reader.getOriginatingProvider();

			if (spi.canDecodeInput(iis)) {
				reader.setInput(iis);
				return reader;
			}
		}

		iis.close();
		return null;
	}

	/**
	 * Returns the first JPEG writer whose provider can encode the image's layout, already bound to
	 * a new ImageOutputStream, or null after closing that stream.
	 */
	protected ImageWriter imageWriter(OutputStream output, RenderedImage image) throws IOException {
		ImageOutputStream ios = ImageIO.createImageOutputStream(output);

		// Iterate through all JPEG writers
		for (Iterator<ImageWriter> iterator = ImageIO.getImageWritersByMIMEType("image/jpeg"); iterator.hasNext();) {
			ImageWriter writer = iterator.next();
			if (writer == null ||
					unwantedClasses.contains(writer.getOriginatingProvider().getPluginClassName())) {
				continue;
			}

			ImageWriterSpi spi = writer.getOriginatingProvider();
			if (spi.canEncodeImage(image)) {
				writer.setOutput(ios);
				return writer;
			}
		}

		ios.close();
		return null;
	}

	/**
	 * After this call the reader must not be used again, so any metadata not yet loaded can no
	 * longer be read.
	 */
	public void dispose() {
		try {
			((ImageInputStream) this.reader.getInput()).close();
		}
		catch (IOException ioex) {
			LOG.log(Level.WARNING, "Unable to close the image input stream", ioex);
		}
		this.reader.dispose();
	}

	/**
	 * Walks every directory in the EXIF metadata, not only the main EXIF one, and turns spaces in
	 * the directory name into hyphens so "Foo Bar" gives element Foo-Bar.
	 */
	public void writeExifQuick(Writer output) throws IOException {
		assert output != null;
		Metadata exif = getExifMetadata();
		if (exif != null) {
			output.write("<metadata>\r\n");

			for (Iterator dirIter = exif.getDirectoryIterator(); dirIter.hasNext();) {
				Directory directory = (Directory) dirIter.next();

				for (Iterator iter = directory.getTagIterator(); iter.hasNext();) {
					Tag tag = (Tag) iter.next();
					String tagName = tag.getDirectoryName().replace(' ', '-');
					try {
						Object value = directory.getObject(tag.getTagType());
						if (value instanceof byte[]) {
							// A 5000-byte value becomes an empty element holding an XML comment
							// with the length 5000; arrays of 100 bytes or fewer go through
							// magicToString.
							if (((byte[]) value).length > 100) {
								output.write("<" + tagName + " type='" + tag.getTagTypeHex() + "' name='"
										+ tag.getTagName() + "'><!-- " + ((byte[]) value).length + " bytes of Tag content skipped with 'Quick Mode' enabled --></" + tagName + ">\r\n");
								continue;
							}
						}
						// getDescription runs while this string is built, so a MetadataException
						// comes before anything of the tag is written and the whole tag is left
						// out.
						output.write("<" + tagName + " type='" + tag.getTagTypeHex() + "' name='"
								+ tag.getTagName() + "' description='"
								+ escapeAttribute(tag.getDescription()) + "'><![CDATA[");
						output.write(magicToString(value));
						output.write("]]></" + tagName + ">\r\n");
					}
					catch (MetadataException mex) {
						LOG.log(Level.WARNING, "Configuration problem while reading the description", mex);
					}
				}
			}

			output.write("</metadata>\r\n");
		}
	}
	
	/**
	 * Like writeExifQuick but writes each tag's description as its content; because the opening
	 * tag is already written when getDescription fails, the element is still closed and the XML
	 * stays balanced.
	 */
	public void writeExifFull(Writer output) throws IOException {
		assert output != null;
		Metadata exif = getExifMetadata();
		if (exif != null) {
			output.write("<metadata>\r\n");

			for (Iterator dirIter = exif.getDirectoryIterator(); dirIter.hasNext();) {
				Directory directory = (Directory) dirIter.next();

				for (Iterator iter = directory.getTagIterator(); iter.hasNext();) {
					Tag tag = (Tag) iter.next();
					String tagName = tag.getDirectoryName().replace(' ', '-');
					output.write("<" + tagName + " type='" + tag.getTagTypeHex() + "' name='"
							+ tag.getTagName() + "'><![CDATA[");
					try {
						output.write(tag.getDescription());
					}
					catch (MetadataException mex) {
						LOG.log(Level.WARNING, "Configuration problem while reading the description", mex);
					}
					output.write("]]></" + tagName + ">\r\n");
				}
			}

			output.write("</metadata>\r\n");
		}
	}

	/**
	 * Covers only the main EXIF directory and uses its name as the element name unchanged; it
	 * writes no trailing line break and flushes even when no EXIF data exists.
	 */
	public void writeExif(Writer output) throws IOException {
		assert output != null;
		ExifDirectory exif = getExifDirectory();
		if (exif != null) {
			output.write("<metadata>\r\n");

			for (Iterator iter = exif.getTagIterator(); iter.hasNext();) {
				Tag tag = (Tag) iter.next();
				String tagName = tag.getDirectoryName();

				try {
					output.write("<" + tagName + " type='" + tag.getTagTypeHex() + "' name='"
							+ tag.getTagName() + "' description='"
							+ escapeAttribute(tag.getDescription()) + "'><![CDATA[");
					output.write(magicToString(exif.getObject(tag.getTagType())));
					output.write("]]></" + tagName + ">\r\n");
				}
				catch (MetadataException mex) {
					LOG.log(Level.WARNING, "Configuration problem while reading the description", mex);
				}
			}

			output.write("</metadata>");
		}

		output.flush();
	}
	
	/**
	 * Byte arrays longer than BASE64_THREASHOLD (100) become Base64 text, decoded as ISO-8859-1 so
	 * each Base64 byte maps to one char; shorter ones print as lists such as [1, 2, 3], int arrays
	 * likewise, and other values use toString.
	 */
	private static final String magicToString(Object obj) {
		if (obj instanceof byte[]) {
			byte[] data = (byte[])  obj;
			if (data != null && data.length > BASE64_THREASHOLD) {
				return new String(Base64.encode(data), Charset.forName("ISO-8859-1"));
			}
			return Arrays.toString(data);
		}
		if (obj instanceof int[]) {
			return Arrays.toString((int[]) obj);
		}
		return obj.toString();
	}

	/**
	 * Escapes text for a single-quoted XML attribute; null stays null.
	 */
	private static String escapeAttribute(String text) {
		return text == null ? null : RequestUtil.filter(text).replace("'", "&#39;");
	}

	/**
	 * Writes the XMP packet as found, with no wrapper element, and writes nothing when no packet
	 * was found.
	 */
	public void writeXmp(Writer output) throws IOException {
		assert output != null;
		String data = getXmpMetadata();
		if (data != null) {
			output.write(data);
			output.flush();
		}
	}

	/**
	 * Covers only the IPTC directory and writes each tag's description; a failing description
	 * still leaves a closed, empty element.
	 */
	public void writeIptc(Writer output) throws IOException {
		assert output != null;
		IptcDirectory iptc = getIptcDirectory();
		if (iptc != null) {
			output.write("<metadata>\r\n");

			for (Iterator iter = iptc.getTagIterator(); iter.hasNext();) {
				Tag tag = (Tag) iter.next();
				String tagName = tag.getDirectoryName();
				output.write("<" + tagName + " type='" + tag.getTagTypeHex() + "' name='"
						+ tag.getTagName() + "'><![CDATA[");
				try {
					output.write(tag.getDescription());
				}
				catch (MetadataException mex) {
					LOG.log(Level.WARNING, "Configuration problem while reading the description", mex);
				}
				output.write("]]></" + tagName + ">\r\n");
			}

			output.write("</metadata>\r\n");
		}

		output.flush();
	}

	/**
	 * Writes the thumbnail bytes exactly as stored in the EXIF data and nothing when there is
	 * none; closing output stays with the caller.
	 */
	public void writeThumbnail(OutputStream output) throws IOException {
		byte[] thumbnail = getExifThumbnail();
		if (thumbnail != null) {
			output.write(thumbnail);
			output.flush();
		}
	}

	private static final String DEFAULT_THUMBNAIL_IMAGE_MIMETYPE = "image/jpeg";

	private static final int BASE64_THREASHOLD = 100;

	/**
	 * Maps the EXIF compression tag through mimetypeMap, so a value of 6 gives "image/jpeg"; null
	 * when there is no directory or tag, when the value is unmapped (logged) or when reading
	 * fails.
	 */
	public String getThumbnailMimeType() {
		try {
			ExifDirectory exif = getExifDirectory();

			if (exif != null && exif.containsTag(ExifDirectory.TAG_COMPRESSION)) {
				int type = getExifDirectory().getInt(ExifDirectory.TAG_COMPRESSION);
				String mime = mimetypeMap.get(type);
				if (mime == null) {
					LOG.warning("Unknown mimetype inside IPTC Thumbnail reading for thumbnail compression type = "
							+ type);
				}
				return mime;
			}
		}
		catch (MetadataException mex) {
			LOG.log(Level.SEVERE, "Unknown problem while guessing the mimetype", mex);
		}
		return null;
	}

	/**
	 * Keyed by the compression tag value; protected and mutable, so more entries can be added at
	 * run time.
	 */
	protected static Map<Integer, String> mimetypeMap = new HashMap<Integer, String>();

	static {
		mimetypeMap.put(1, "image/x-raw");
		mimetypeMap.put(3, "image/g3fax");
		mimetypeMap.put(6, "image/jpeg");
		mimetypeMap.put(7, "image/jpeg");
		mimetypeMap.put(0x8798, "image/jp2");
	}

	/**
	 * Prints a node, its implementation class and its attributes, recurses into the children, and
	 * after the closing tag prints the node's user object; element must be an IIOMetadataNode,
	 * such as one from getNativeMetadataNode, or the cast fails.
	 */
	public void dump(Node element, PrintStream out) {
		if (element == null) {
			return;
		}

		String name = element.getNodeName();
		NamedNodeMap attributes = element.getAttributes();
		out.print("<" + name + " class='" + element.getClass().getName() + "'");
		for (int i = 0, lengthAttribute = attributes.getLength(); i < lengthAttribute; i++) {
			Node attributeNode = attributes.item(i);
			// println puts each attribute on its own line, so the opening tag spans several lines.
			out.println(" " + attributeNode.getNodeName() + "='" + attributeNode.getNodeValue() + "'");
		}
		out.print(">");

		NodeList childs = element.getChildNodes();

		for (int i = 0, lenghChild = childs.getLength(); i < lenghChild; i++) {
			Node childNode = childs.item(i);
			dump(childNode, out);
		}

		out.println("</" + name + ">");

		// write byte[]
		Object userObject = ((IIOMetadataNode) element).getUserObject();

		if (userObject instanceof byte[]) {
			byte[] data = (byte[]) userObject;
			if (data != null) {
				out.println("data:");
				for (int i = 0; i < data.length; i++) {
					// Masked to the byte's own value, so byte 0xE1 prints as "0xe1".
					out.print("0x" + Integer.toHexString(data[i] & 0xFF) + " (" + (char) data[i] + ")");
				}
			}
			out.println();
			out.flush();
		}
		else if (userObject != null) {
			out.println("data:class:" + userObject.getClass());
		}
		else {
			out.println("data: is null !!!");
		}
	}

	/**
	 * Prefix of a JPEG XMP segment, including its trailing NUL character, which XMP_UID_SIZE also
	 * counts.
	 */
	static final String XMP_UID = "http://ns.adobe.com/xap/1.0/\0";

	static final int XMP_UID_SIZE = XMP_UID.length();

	/**
	 * Treats the whole field as the packet and decodes it as UTF-8; on failure it prints the trace
	 * and returns null.
	 */
	String getXMPTagInTIFF(byte[] buffer) {
		try {
			return new String(buffer, Charset.forName("UTF-8"));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	String getXMPTagInJPEG(byte[] buffer) {
		int offset = 0;
		// A buffer shorter than the prefix cannot hold a packet and yields null.
		if (buffer == null || buffer.length < offset + XMP_UID_SIZE) {
			return null;
		}

		// Checks the first five bytes before building a String, so segments that do not start this
		// way are rejected cheaply.
		if (buffer[offset] == 'h' && buffer[offset + 1] == 't' && buffer[offset + 2] == 't' && buffer[offset + 3] == 'p'
				&& buffer[offset + 4] == ':') {
			String testXmpUid = new String(buffer, offset, XMP_UID_SIZE, Charset.forName("US-ASCII"));
			if (XMP_UID.equals(testXmpUid)) {
				offset = XMP_UID_SIZE;
				// Everything after the prefix is the packet, decoded as UTF-8.
				return new String(buffer, offset, buffer.length - offset, Charset.forName("UTF-8"));
			}
		}
		return null;
	}
}
