package beldetia.naming.document;

import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;

/**
 * Finds the structures named in a document of any type that Tika reads, and returns them one by one.
 */
public class D2SImporter implements MoleculeImporterIface {
    /** The longest run of words tried as one name */
    private static final int MAX_WORDS = 4;
    private static final Pattern TOKEN = Pattern.compile("\\S+");

    private final InputStream in;
    private final D2SOptions options;
    /** The document's file name, which helps Tika detect its type; or null */
    private final String name;
    private Iterator<NameHit> hits;

    public D2SImporter(InputStream in, D2SOptions options) {
        this(in, options, null);
    }

    public D2SImporter(InputStream in, D2SOptions options, String name) {
        this.in = in;
        this.options = options;
        this.name = name;
    }

    @Override
    public Molecule read() throws IOException {
        if (hits == null) {
            Metadata metadata = new Metadata();
            metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, name);
            try {
                hits = findNames(new Tika().parseToString(in, metadata, -1), options).iterator();
            } catch (TikaException e) {
                throw new IOException(e);
            }
        }
        return hits.hasNext() ? hits.next().molecule() : null;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * The name finder: at each whitespace token, the longest run of up to {@value #MAX_WORDS} tokens that OPSIN converts
     * is a hit. Trailing <code>.,;:</code> and unbalanced brackets are not part of a token.
     *
     * @return the hits in text order; none when {@link D2SOptions#enableText} is false
     */
    public static List<NameHit> findNames(String text, D2SOptions options) {
        List<NameHit> res = new ArrayList<>();
        if (!options.enableText) {
            return res;
        }
        List<int[]> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            int[] token = trim(text, m.start(), m.end());
            if (token[0] < token[1]) {
                tokens.add(token);
            }
        }
        NameToStructure opsin = NameToStructure.getInstance();
        for (int i = 0; i < tokens.size(); i++) {
            // A run ends at a token whose trailing punctuation was stripped, and before "and", which OPSIN reads as a
            // mixture of the names on both sides.
            int maxWords = 1;
            while (maxWords < MAX_WORDS && i + maxWords < tokens.size() && tokens.get(i + maxWords - 1)[2] == 0
                    && !text.substring(tokens.get(i + maxWords)[0], tokens.get(i + maxWords)[1]).equalsIgnoreCase("and")) {
                maxWords++;
            }
            for (int n = maxWords; n > 0; n--) {
                int start = tokens.get(i)[0];
                int end = tokens.get(i + n - 1)[1];
                String smiles = opsin.parseToSmiles(text.substring(start, end));
                if (smiles != null) {
                    res.add(new NameHit(start, end, new Molecule(smiles, text.substring(start, end))));
                    i += n - 1;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * @return start and end of the token without trailing punctuation and unbalanced brackets, and 1 if its end was
     * stripped, else 0
     */
    private static int[] trim(String text, int start, int end) {
        int rawEnd = end;
        while (start < end) {
            int balance = 0;
            for (int i = start; i < end; i++) {
                balance += "([{".indexOf(text.charAt(i)) >= 0 ? 1 : ")]}".indexOf(text.charAt(i)) >= 0 ? -1 : 0;
            }
            char last = text.charAt(end - 1);
            if (".,;:".indexOf(last) >= 0 || (balance < 0 && ")]}".indexOf(last) >= 0)) {
                end--;
            } else if (balance > 0 && "([{".indexOf(text.charAt(start)) >= 0) {
                start++;
            } else {
                break;
            }
        }
        return new int[] {start, end, end < rawEnd ? 1 : 0};
    }

    /** A chemical name found in a text: where it stands, and its structure. */
    public record NameHit(int start, int end, Molecule molecule) {
    }
}
