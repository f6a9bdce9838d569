/*
 * Turns a comma-separated string of name=value pairs into a D2SOptions by reflection. Each name is
 * looked up as a public field and its value is parsed by the field's type: boolean, int or
 * OnOffDefault. The first bad pair ends parsing with an UnknownOptionException, so no partly
 * filled options are returned. A later pair for the same name overwrites an earlier one.
 */
package beldetia.naming.document;

import beldetia.naming.document.D2SOptions.OnOffDefault;

import java.lang.reflect.Field;

/**
 * Parses option strings such as <code>enableText=false,osraTimeout=5,enableOsra=off</code>: <code>name=value</code> pairs
 * separated by commas, each name a field of {@link D2SOptions}.
 */
public class D2SOptionsParser {
    private D2SOptionsParser() {
    }

    /** @return the options, defaults for a null or empty string */
    public static D2SOptions parseOptions(String options) throws UnknownOptionException {
        D2SOptions res = new D2SOptions();
        if (options == null || options.isEmpty()) {
            return res;
        }
        for (String pair : options.split(",")) {
            // Splitting at the first '=' only keeps any further '=' in the value. A pair with no
            // '=' gets an empty value, which none of the three types accepts.
            String[] nameValue = pair.split("=", 2);
            String name = nameValue[0].trim();
            String value = nameValue.length == 2 ? nameValue[1].trim() : "";
            try {
                // An empty name, as from ",," in the middle of the string, is also reported as an
                // unknown option here.
                Field field = D2SOptions.class.getField(name);
                Class<?> type = field.getType();
                // Only the exact words true and false are accepted, because parseBoolean alone
                // would read any other word, such as "yes", as false.
                if (type == boolean.class && (value.equals("true") || value.equals("false"))) {
                    field.setBoolean(res, Boolean.parseBoolean(value));
                } else if (type == int.class) {
                    // A bad or empty number throws NumberFormatException, which is an
                    // IllegalArgumentException and is caught below.
                    field.setInt(res, Integer.parseInt(value));
                } else if (type == OnOffDefault.class) {
                    // The value is upper-cased first, so "off" becomes OFF; an unknown constant
                    // throws IllegalArgumentException.
                    field.set(res, OnOffDefault.valueOf(value.toUpperCase()));
                } else {
                    // Fields of other types, such as directory or preprocessedOsrResults, can't be
                    // set from a string.
                    throw new UnknownOptionException("Bad value for option " + name + ": " + value);
                }
            } catch (NoSuchFieldException e) {
                throw new UnknownOptionException("Unknown option: " + name);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new UnknownOptionException("Bad value for option " + name + ": " + value);
            }
        }
        return res;
    }

    /** An unknown option name or a bad value. */
    public static class UnknownOptionException extends Exception {
        public UnknownOptionException(String message) {
            super(message);
        }
    }
}
