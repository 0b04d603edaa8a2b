import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceLoader {
	/**
	 * Returns the bytes of the resource with this number: the file named by the number at the root
	 * of the jar. null when it is missing or cannot be read.
	 */
	public static byte[] loadData(int id) {
		try {
			InputStream in = ResourceLoader.class.getResourceAsStream("/" + id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
