/*
 * Represents an emission line named by an element symbol and a line id, parsed from text such as
 * "Fe_Ka" or "Fe Ka". The whole input string is kept as name, and it alone drives equals,
 * compareTo and toString. hashCode combines the element with the id instead.
 */
package com.jalradex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmissionLine implements Comparable<EmissionLine> {

    private static final Pattern REGEX = Pattern.compile("([A-Z][a-z]?[a-z]?)(_|\\s)(.*)");

    public static EmissionLine parse(String string) throws Exception {
        EmissionLine retval = null;
        // find() accepts a match anywhere in the text. Group 1 is one capital letter plus up to
        // two lowercase letters, and group 3 is everything after the separator, so "Fe_Ka" gives
        // symbol Fe and id Ka.
        Matcher m = REGEX.matcher(string);
        if (!m.find()) {
            throw new Exception("Cannot parse. Must be in the form <symbol>_<name> or <symbol> <nam>");
        }

        AtomicElement element = AtomicElement.getElementBySymbol(m.group(1));
        String id = m.group(3);
        retval = new EmissionLine(element, id, string);
        return retval;
    }
    /**
     * Marked transient, so Java serialization keeps only name.
     */
    public final transient String id;
    public final transient AtomicElement element;
    public final String name;

    private EmissionLine(AtomicElement e, String id, String name) {
        this.element = e;
        this.id = id;
        this.name = name;
    }

    @Override
    public int hashCode() {
        return element.hashCode() ^ id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean retval = false;
        if (obj instanceof EmissionLine) {
             retval = name.equals(((EmissionLine) obj).name);
        } else if (obj instanceof String) {
            retval = name.equals((String) obj);
        }
        return retval;
    }

    @Override
    public int compareTo(EmissionLine emissionLine) {
        return name.compareTo(emissionLine.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
