/*
 * Unit checks for the Dict and Wenku lookup helpers: price text for each RECO row and for null,
 * category labels with empty or null falling back to a default, category search result sizes, and
 * whether a font's styles fit a requested style set.
 */
package com.synetec.app;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Set;
import org.junit.Test;

public class DictTest {
    @Test public void priceText() {
        // Each RECO row holds a key at index 2 and its expected price text at index 4, and the key
        // doubles as the failure message.
        for (String[] r : Dict.RECO) assertEquals(r[2], r[4], Dict.priceText(r[2]));
        assertEquals("3 元/页起", Dict.priceText(null));
    }

    @Test public void catLabel() {
        assertEquals("罚抄检讨", Dict.catLabel("罚抄"));
        assertEquals("抄写", Dict.catLabel(""));
        assertEquals("抄写", Dict.catLabel(null));
        assertEquals("书法", Dict.catLabel("书法"));
    }

    @Test public void searchCats() {
        assertTrue(Dict.searchCats("  ").isEmpty());
        assertEquals(4, Dict.searchCats(" 笔记 ").size());
        assertEquals(5, Dict.searchCats("教学教案").size());
    }

    @Test public void fontFits() {
        // The indexes are tied to the FONTS order, so reordering that array breaks these checks.
        Wenku.Font f = Wenku.FONTS[1], any = Wenku.FONTS[16];   // need "楷书 学生体" / ""
        assertTrue(f.fits(Set.of("学生体", "行楷")));
        assertFalse(f.fits(Set.of("行楷")));
        assertTrue(f.fits(Collections.emptySet()));
        assertTrue(any.fits(Set.of("行楷")));
    }
}
