/*
 * Plain JUnit checks of PranayamaSet's list handling: addToSet inserts at an index and appends
 * when the index is past the end, and setEditedSet replaces only the practice whose name matches.
 */
package com.dortenia.oleg.PranayamaTimer;

import static org.junit.Assert.*;

import org.junit.Test;

public class PranayamaSetTest {

    @Test
    public void addToSetInsertsAtAPositionAndAppendsPastTheEnd() {
        // A new set already holds one practice, so two additions give three.
        PranayamaSet set = new PranayamaSet();
        Pranayama first = set.createDefaultPranayama("First");
        Pranayama last = set.createDefaultPranayama("Last");
        set.addToSet(first, 0);
        set.addToSet(last, 7);
        assertEquals(3, set.count());
        assertSame(first, set.getPranayamas().get(0));
        assertSame(last, set.getPranayamas().get(2));
    }

    @Test
    public void setEditedSetReplacesByNameOnly() {
        PranayamaSet set = new PranayamaSet("Mine");
        set.addToSet(set.createDefaultPranayama("A"), 0);
        set.addToSet(set.createDefaultPranayama("B"), 1);
        Pranayama edited = set.createDefaultPranayama("B");
        set.setEditedSet(edited, "B");
        assertSame(edited, set.getPranayamas().get(1));
        // No practice is named "C", so this call leaves A and the edited B where they were.
        set.setEditedSet(set.createDefaultPranayama("C"), "C");
        assertEquals("A", set.getPranayamas().get(0).getName());
        assertSame(edited, set.getPranayamas().get(1));
    }
}
