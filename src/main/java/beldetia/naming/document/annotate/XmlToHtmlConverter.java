package beldetia.naming.document.annotate;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.List;

import com.beldetia.common.annotations.PublicApi;

/** Turns an XML document into HTML for annotation. */
@PublicApi
public interface XmlToHtmlConverter {
    /**
     * @param documentDirectory Base of the relative file references in the XML
     * @return the structures the XML holds, each with the property <code>anchor</code>, the id of its element in the HTML
     */
    List<Molecule> convert(InputStream xml, Writer html, File documentDirectory) throws IOException;
}
