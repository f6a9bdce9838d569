package beldetia.naming.util;

import beldetia.marvin.io.formats.MoleculeImporterIface;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import org.tukaani.xz.XZInputStream;

/** Stream helpers shared by the document readers. */
public class NamingIoUtils {
    private NamingIoUtils() {
    }

    /** @return the stream itself if it supports mark, else a buffered wrapper */
    public static InputStream ensureMarkable(InputStream in) {
        return in.markSupported() ? in : new BufferedInputStream(in);
    }

    /** Opens the file, decompressing it when its name ends with <code>.xz</code>. */
    public static InputStream fileInputStream(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        if (file.getName().toLowerCase().endsWith(".xz")) {
            return new XZInputStream(new BufferedInputStream(in));
        }
        return in;
    }

    public static String readString(Reader reader) throws IOException {
        StringWriter out = new StringWriter();
        reader.transferTo(out);
        return out.toString();
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** Closes every non-null one, then throws the first failure. */
    public static void closeAll(Closeable... closeables) throws IOException {
        IOException first = null;
        for (Closeable c : closeables) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
                first = (first == null) ? e : first;
            }
        }
        if (first != null) {
            throw first;
        }
    }

    /** @return a {@link Closeable} that closes the importer, or null for null */
    public static Closeable asCloseable(MoleculeImporterIface importer) {
        return importer == null ? null : importer::close;
    }
}
