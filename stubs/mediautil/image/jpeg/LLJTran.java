/*
 * Stand-in for MediaUtil's LLJTran (lossless JPEG transform), which no package registry serves.
 * It holds only the members that MetaImageServlet calls and hands the transform to jpegtran
 * (Debian package libjpeg-turbo-progs), which must be on the PATH. read ignores both of its
 * arguments and reads the whole image; transform ignores its options argument.
 */
package mediautil.image.jpeg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LLJTran {

	public static final int NONE = 0;

	public static final int FLIP_H = 1;

	public static final int FLIP_V = 2;

	public static final int TRANSPOSE = 3;

	public static final int TRANSVERSE = 4;

	public static final int ROT_90 = 5;

	public static final int ROT_180 = 6;

	public static final int ROT_270 = 7;

	/** jpegtran's flags for each constant, by its value */
	private static final String[][] FLAGS = { {}, { "-flip", "horizontal" }, { "-flip", "vertical" },
			{ "-transpose" }, { "-transverse" }, { "-rotate", "90" }, { "-rotate", "180" }, { "-rotate", "270" } };

	private final InputStream in;

	private byte[] jpeg;

	public LLJTran(InputStream in) {
		this.in = in;
	}

	public void read(int readUpto, boolean keep_appxs) throws LLJTranException, IOException {
		jpeg = readAll(in).toByteArray();
		if (jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
			throw new LLJTranException("Not a JPEG: no start of image marker");
		}
	}

	public void transform(OutputStream out, int op, int options) throws LLJTranException, IOException {
		File input = File.createTempFile("lljtran", ".jpg");
		try {
			Files.write(input.toPath(), jpeg);
			List<String> command = new ArrayList<String>();
			command.add("jpegtran");
			command.addAll(Arrays.asList(FLAGS[op]));
			command.add(input.getPath());
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			ByteArrayOutputStream result = readAll(process.getInputStream());
			if (process.waitFor() != 0) {
				throw new LLJTranException("jpegtran failed with exit code " + process.exitValue());
			}
			result.writeTo(out);
		}
		catch (InterruptedException e) {
			throw new LLJTranException("Interrupted while waiting for jpegtran");
		}
		finally {
			input.delete();
		}
	}

	private static ByteArrayOutputStream readAll(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			data.write(buffer, 0, n);
		}
		return data;
	}
}
