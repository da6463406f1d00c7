/*
 * Checks AtomicElement lookups and comparators. Lookup by atomic number, by symbol and by enum
 * name returns the same enum constant. Unknown keys give null or -1. The three comparators each
 * sort the same array.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AtomicElementTest {

    @Test
    void looksUpByNumberSymbolAndName() {
        assertSame(AtomicElement.Lead, AtomicElement.getElementByAtomicNum(82));
        assertEquals("Pb", AtomicElement.Lead.symbol);
        assertSame(AtomicElement.Iron, AtomicElement.getElementBySymbol("Fe"));
        assertEquals(24, AtomicElement.getAtomicNumberBySymbol("Cr"));
        // Gson writes the plain enum name for element lists.
        assertSame(AtomicElement.Aluminum, AtomicElement.getElementByName("Aluminum"));
        assertEquals(118, AtomicElement.Oganesson.atomicNumber);
    }

    @Test
    void unknownElementsGiveNullOrMinusOne() {
        // 0 and 119 lie just outside 1..118, the range that ends at Oganesson, so both ends of the
        // number lookup are covered.
        assertNull(AtomicElement.getElementByAtomicNum(0));
        assertNull(AtomicElement.getElementByAtomicNum(119));
        assertNull(AtomicElement.getElementBySymbol("Xx"));
        // Non-element column headers such as "Name" are told apart by -1.
        assertEquals(-1, AtomicElement.getAtomicNumberBySymbol("Name"));
    }

    @Test
    void comparatorsOrderByNumberSymbolAndName() {
        // Tin, Iron and Silver are picked so that sorting by symbol ("Ag" < "Fe" < "Sn") gives a
        // different order from sorting by number. The name order (Iron < Silver < Tin) happens to
        // match the number order.
        AtomicElement[] elements = {AtomicElement.Tin, AtomicElement.Iron, AtomicElement.Silver};
        Arrays.sort(elements, AtomicElement.ATOMIC_NUMBER_COMPARATOR);
        assertArrayEquals(new AtomicElement[]{AtomicElement.Iron, AtomicElement.Silver, AtomicElement.Tin}, elements);
        Arrays.sort(elements, AtomicElement.ATOMIC_SYMBOL_COMPARATOR);
        assertArrayEquals(new AtomicElement[]{AtomicElement.Silver, AtomicElement.Iron, AtomicElement.Tin}, elements);
        Arrays.sort(elements, AtomicElement.ATOMIC_NAME_COMPARATOR);
        assertArrayEquals(new AtomicElement[]{AtomicElement.Iron, AtomicElement.Silver, AtomicElement.Tin}, elements);
    }
}
