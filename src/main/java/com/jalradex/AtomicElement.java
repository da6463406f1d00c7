/*
 * Maps each chemical element to its symbol and atomic number, with lookups by number, symbol or
 * name and three comparators for sorting. Constants are declared in ascending atomic number from 1
 * to 118, so a constant's ordinal is its atomic number minus one. getElementByAtomicNum depends on
 * that order, and the static block builds the symbol map once the constants exist.
 */
package com.jalradex;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The chemical elements, in atomic-number order, so the natural order is by Z.
 */
public enum AtomicElement {
    /**
     * Order matters: inserting or reordering a constant shifts the ordinals that
     * getElementByAtomicNum indexes by.
     */
    Hydrogen("H", 1),
    Helium("He", 2),
    Lithium("Li", 3),
    Beryllium("Be", 4),
    Boron("B", 5),
    Carbon("C", 6),
    Nitrogen("N", 7),
    Oxygen("O", 8),
    Fluorine("F", 9),
    Neon("Ne", 10),
    Sodium("Na", 11),
    Magnesium("Mg", 12),
    Aluminum("Al", 13),
    Silicon("Si", 14),
    Phosphorus("P", 15),
    Sulfur("S", 16),
    Chlorine("Cl", 17),
    Argon("Ar", 18),
    Potassium("K", 19),
    Calcium("Ca", 20),
    Scandium("Sc", 21),
    Titanium("Ti", 22),
    Vanadium("V", 23),
    Chromium("Cr", 24),
    Manganese("Mn", 25),
    Iron("Fe", 26),
    Cobalt("Co", 27),
    Nickel("Ni", 28),
    Copper("Cu", 29),
    Zinc("Zn", 30),
    Gallium("Ga", 31),
    Germanium("Ge", 32),
    Arsenic("As", 33),
    Selenium("Se", 34),
    Bromine("Br", 35),
    Krypton("Kr", 36),
    Rubidium("Rb", 37),
    Strontium("Sr", 38),
    Yttrium("Y", 39),
    Zirconium("Zr", 40),
    Niobium("Nb", 41),
    Molybdenum("Mo", 42),
    Technetium("Tc", 43),
    Ruthenium("Ru", 44),
    Rhodium("Rh", 45),
    Palladium("Pd", 46),
    Silver("Ag", 47),
    Cadmium("Cd", 48),
    Indium("In", 49),
    Tin("Sn", 50),
    Antimony("Sb", 51),
    Tellurium("Te", 52),
    Iodine("I", 53),
    Xenon("Xe", 54),
    Cesium("Cs", 55),
    Barium("Ba", 56),
    Lanthanum("La", 57),
    Cerium("Ce", 58),
    Praseodymium("Pr", 59),
    Neodymium("Nd", 60),
    Promethium("Pm", 61),
    Samarium("Sm", 62),
    Europium("Eu", 63),
    Gadolinium("Gd", 64),
    Terbium("Tb", 65),
    Dysprosium("Dy", 66),
    Holmium("Ho", 67),
    Erbium("Er", 68),
    Thulium("Tm", 69),
    Ytterbium("Yb", 70),
    Lutetium("Lu", 71),
    Hafnium("Hf", 72),
    Tantalum("Ta", 73),
    Tungsten("W", 74),
    Rhenium("Re", 75),
    Osmium("Os", 76),
    Iridium("Ir", 77),
    Platinum("Pt", 78),
    Gold("Au", 79),
    Mercury("Hg", 80),
    Thallium("Tl", 81),
    Lead("Pb", 82),
    Bismuth("Bi", 83),
    Polonium("Po", 84),
    Astatine("At", 85),
    Radon("Rn", 86),
    Francium("Fr", 87),
    Radium("Ra", 88),
    Actinium("Ac", 89),
    Thorium("Th", 90),
    Protactinium("Pa", 91),
    Uranium("U", 92),
    Neptunium("Np", 93),
    Plutonium("Pu", 94),
    Americium("Am", 95),
    Curium("Cm", 96),
    Berkelium("Bk", 97),
    Californium("Cf", 98),
    Einsteinium("Es", 99),
    Fermium("Fm", 100),
    Mendelevium("Md", 101),
    Nobelium("No", 102),
    Lawrencium("Lr", 103),
    Rutherfordium("Rf", 104),
    Dubnium("Db", 105),
    Seaborgium("Sg", 106),
    Bohrium("Bh", 107),
    Hassium("Hs", 108),
    Meitnerium("Mt", 109),
    Darmstadtium("Ds", 110),
    Roentgenium("Rg", 111),
    Copernicium("Cn", 112),
    Nihonium("Nh", 113),
    Flerovium("Fl", 114),
    Moscovium("Mc", 115),
    Livermorium("Lv", 116),
    Tennessine("Ts", 117),
    Oganesson("Og", 118);

    /**
     * Sorts by Z, which gives the same order as declaration.
     */
    public static final Comparator<AtomicElement> ATOMIC_NUMBER_COMPARATOR = Comparator.comparingInt(e -> e.atomicNumber);
    /**
     * Case-sensitive String order, so upper case sorts before lower: "B" comes before "Ba", which
     * comes before "Be".
     */
    public static final Comparator<AtomicElement> ATOMIC_SYMBOL_COMPARATOR = Comparator.comparing(e -> e.symbol);
    /**
     * Compares constant names such as "Aluminum", not symbols.
     */
    public static final Comparator<AtomicElement> ATOMIC_NAME_COMPARATOR = Comparator.comparing(AtomicElement::name);

    private static final Map<String, AtomicElement> BY_SYMBOL = new HashMap<>();

    static {
        // The map is filled here rather than in the constructor, because an enum's static fields
        // are not yet initialized while its constants are being constructed.
        for (AtomicElement element : values()) {
            BY_SYMBOL.put(element.symbol, element);
        }
    }

    public final String symbol;
    public final int atomicNumber;

    AtomicElement(String symbol, int atomicNumber) {
        this.symbol = symbol;
        this.atomicNumber = atomicNumber;
    }

    /** Null when no element has that atomic number. */
    public static AtomicElement getElementByAtomicNum(int atomicNum) {
        final AtomicElement[] elements = values();
        // values() returns a fresh array of 118 entries, so 0 or 119 gives null, while 26 reads
        // elements[25], which is Iron.
        if (atomicNum < 1 || atomicNum > elements.length) {
            return null;
        }
        return elements[atomicNum - 1];
    }

    /** Null when no element has that symbol. */
    public static AtomicElement getElementBySymbol(String symbol) {
        // Exact, case-sensitive match: "Fe" finds Iron, while "fe" or "FE" finds nothing and
        // yields null.
        return BY_SYMBOL.get(symbol);
    }

    /** -1 when no element has that symbol. */
    public static int getAtomicNumberBySymbol(String symbol) {
        final AtomicElement element = getElementBySymbol(symbol);
        // An unknown symbol maps to -1 rather than throwing; "Au" gives 79.
        return element != null ? element.atomicNumber : -1;
    }

    /** Null when no element has that name. */
    public static AtomicElement getElementByName(String name) {
        // Linear scan that compares the constant name exactly, so "iron" and "Aluminium" both
        // return null.
        for (AtomicElement element : values()) {
            if (element.name().equals(name)) {
                return element;
            }
        }
        return null;
    }
}
