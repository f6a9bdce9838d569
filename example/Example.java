/*
 * Runs one annotation from the command line and prints whether annotation is supported and where
 * the annotated output goes before processing the document.
 */
import beldetia.naming.document.annotate.DocumentAnnotator;

import java.io.File;

/** Annotates a document as a user of the library does: <code>java Example.java [DOCUMENT [OUTPUT_DIRECTORY]]</code>. */
public class Example {
    public static void main(String[] args) throws Exception {
        // With no arguments the bundled sample HTML is used, and the second argument is read only
        // when a first one is given.
        File document = new File(args.length > 0 ? args[0] : "example/flask.html");
        File outputDirectory = new File(args.length > 1 ? args[1] : "target/annotated");
        // Try-with-resources closes the annotator even when process throws; a SecurityException is
        // printed as a refusal rather than rethrown.
        try (DocumentAnnotator annotator = new DocumentAnnotator(document)) {
            System.out.println("Annotation supported: " + annotator.isAnnotationSupported());
            System.out.println("Annotated output: " + annotator.setAnnotatedOutputDirectory(outputDirectory));
            annotator.process();
        } catch (SecurityException e) {
            System.out.println("Refused: " + e.getMessage());
        }
    }
}
