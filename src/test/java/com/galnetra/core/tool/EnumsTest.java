/*
 * Unit checks of Enums.INSTANCE: sex text must match exactly, nation names match by part, and
 * unmatched input falls back to a fixed code or text.
 */
package com.galnetra.core.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The code/text lookups the ID-card screen sends its sex and nation by. */
public class EnumsTest {

    @Test
    public void sexIsLookedUpByItsExactText() {
        assertEquals("0", Enums.INSTANCE.getIdBySex("女"));
        assertEquals("1", Enums.INSTANCE.getIdBySex("男"));
        // Text that only contains "男" is no match and yields "-1".
        assertEquals("-1", Enums.INSTANCE.getIdBySex("男性"));
    }

    @Test
    public void nationIsFoundByPartOfItsNameElseOther() {
        assertEquals("01", Enums.INSTANCE.getIdByNation("汉"));
        assertEquals("04", Enums.INSTANCE.getIdByNation("回族"));
        // An unmatched name falls back to "57", and an unknown code reads back as "其他".
        assertEquals("57", Enums.INSTANCE.getIdByNation("火星族人"));
        assertEquals("回族", Enums.INSTANCE.getNationById("04"));
        assertEquals("其他", Enums.INSTANCE.getNationById("99"));
    }
}
