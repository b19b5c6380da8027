/*
 * Checks the OS/2 parser on sample listing lines: a file with an attribute, a directory whose name
 * has a space, a line whose date does not parse, and a line that does not match at all.
 */
package org.a.a.a.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Test;

public class OS2ParserTest {

    private final OS2FTPEntryParser parser = new OS2FTPEntryParser();

    @Test
    public void parsesFilesAndDirectoriesOfAnOS2Listing() {
        // Groups are 345, A, blank, 06-10-04, 14:22 and notes.txt; the two-digit year 04 is read
        // as 2004.
        FTPFile file = parser.parseFTPEntry("   345  A          06-10-04   14:22  notes.txt");
        assertTrue(file.isFile());
        assertEquals("notes.txt", file.getName());
        assertEquals(345, file.getSize());
        Calendar time = file.getTimestamp();
        assertEquals(2004, time.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, time.get(Calendar.MONTH));
        assertEquals(10, time.get(Calendar.DAY_OF_MONTH));
        assertEquals(14, time.get(Calendar.HOUR_OF_DAY));

        FTPFile dir = parser.parseFTPEntry("     0           DIR   12-30-97   12:00  my dir");
        assertTrue(dir.isDirectory());
        assertEquals("my dir", dir.getName());
    }

    @Test
    public void keepsAnEntryWithABadDateAndRejectsOtherLines() {
        // Month 13 fails to parse, so the entry keeps its name and size but gets no timestamp.
        FTPFile file = parser.parseFTPEntry("  2048           13-45-99   12:00  bad.txt");
        assertEquals("bad.txt", file.getName());
        assertNull(file.getTimestamp());
        // "total" does not start with a digit size, so matches fails and null comes back.
        assertNull(parser.parseFTPEntry("total 12"));
    }
}
