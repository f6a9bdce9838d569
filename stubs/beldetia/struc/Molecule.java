package beldetia.struc;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside structure class: a structure as text (SMILES, or a MOL block), the name
 * it was found as, and string properties.
 */
public class Molecule {
    private final String structure;
    private final String name;
    private final Map<String, String> properties = new HashMap<>();

    /**
     * @param structure SMILES or MOL block
     * @param name The text the structure was found as, or null
     */
    public Molecule(String structure, String name) {
        this.structure = structure;
        this.name = name;
    }

    public String getStructure() {
        return structure;
    }

    public String getName() {
        return name;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}
