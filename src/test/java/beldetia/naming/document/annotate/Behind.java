/*
 * Sets up a DocumentAnnotator by reflection so its structures can be read without process(), whose
 * licence check the stub always refuses. start reads the private documentType and destination
 * fields, calls the private method that handles that type, and stores what it returns in the
 * private importer field, after which read() drains it. Methods are found by name and argument
 * count alone.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.document.annotate.DocumentAnnotator.DocumentType;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Starts a {@link DocumentAnnotator} behind the licence check: stores as its importer what createImporter() gives. */
final class Behind {
    static DocumentAnnotator start(DocumentAnnotator a) throws Exception {
        DocumentType type = (DocumentType) get(a, "documentType");
        Object importer;
        // With no destination, or a type that cannot be annotated, the plain importer is used,
        // giving structures without any annotated output.
        if (type == DocumentType.UNSUPPORTED || get(a, "destination") == null) {
            importer = call(a, "createMoleculeImporter");
        } else if (type == DocumentType.HTML) {
            // HTML also needs the document's directory, to resolve relative image paths.
            importer = call(a, "processHtml", call(a, "getSourceStream"), get(a, "documentDirectory"));
        } else if (type == DocumentType.XML) {
            importer = call(a, "processXml", call(a, "getSourceStream"));
        } else {
            // TXT and PDF have their own methods; every other type goes to processOffice.
            importer = call(a, type == DocumentType.TXT ? "processTxt" : type == DocumentType.PDF ? "processPdf" : "processOffice");
        }
        Field field = DocumentAnnotator.class.getDeclaredField("importer");
        field.setAccessible(true);
        field.set(a, importer);
        return a;
    }

    static Object get(DocumentAnnotator a, String name) throws Exception {
        Field field = DocumentAnnotator.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(a);
    }

    private static Object call(DocumentAnnotator a, String name, Object... args) throws Exception {
        for (Method m : DocumentAnnotator.class.getDeclaredMethods()) {
            // Argument types are not checked, and the first match in getDeclaredMethods order
            // wins, so two methods with one name and count would be ambiguous.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(a, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the exception the method threw, so tests see the IOException itself,
                    // such as the imago failure.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static List<Molecule> readAll(DocumentAnnotator a) throws IOException {
        List<Molecule> res = new ArrayList<>();
        // read() gives null once the importer has nothing left.
        for (Molecule m = a.read(); m != null; m = a.read()) {
            res.add(m);
        }
        return res;
    }

    /** @return the name of each structure, or the structure when it has none */
    static List<String> names(List<Molecule> mols) {
        return mols.stream().map(m -> m.getName() != null ? m.getName() : m.getStructure()).toList();
    }

    /** Copies the test resource into the directory. */
    static File copy(String resource, File dir) throws IOException {
        File file = new File(dir, resource);
        // The leading slash looks the resource up from the classpath root, and REPLACE_EXISTING
        // lets the same image be copied again.
        Files.copy(Behind.class.getResourceAsStream("/" + resource), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }
}
