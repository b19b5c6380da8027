/*
 * Turns one line of an OS/2 FTP LIST reply into an FTPFile. The constructor hands the pattern to
 * the base class and then sets up date parsing. parseFTPEntry calls matches, reads the six groups,
 * and fills in the timestamp, type, name and size. matches and group share the base class's match
 * result, so the groups are read only right after a successful match on the same line. A line that
 * does not match gives null.
 */
package org.a.a.a.a.a;

import java.text.ParseException;

import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.parser.ConfigurableFTPFileEntryParserImpl;

/**
 * Parses file entries of LIST responses from OS/2 FTP servers.
 */
public class OS2FTPEntryParser extends ConfigurableFTPFileEntryParserImpl {

    private static final String DIR = "DIR";

    /**
     * Groups: 1 size in digits, 2 attributes (blank or capital letters), 3 "DIR" or blank, 4 and 5
     * date and time, 6 the rest of the line as the name. Group 2 can also capture "DIR", so both
     * fields are checked for it.
     */
    private static final String REGEX =
            "\\s*([0-9]+)\\s*(\\s+|[A-Z]+)\\s*" // size, attributes
                    + "(DIR|\\s+)\\s*"
                    + "(\\S+)\\s+(\\S+)\\s+"  // Date, time
                    + "(\\S.*)";              // the rest (filename)

    public OS2FTPEntryParser() {
        // configure falls back to getDefaultConfiguration when handed null, so this gives the
        // MM-dd-yy HH:mm format.
        this(null);
    }

    public OS2FTPEntryParser(FTPClientConfig config) {
        super(REGEX);
        // Sets up the timestamp parser that parseTimestamp uses, so it must run before any entry
        // is parsed.
        configure(config);
    }

    @Override
    protected FTPClientConfig getDefaultConfiguration() {
        // Default date format; group 4 and group 5 joined, such as "12-31-99 23:59", must fit it.
        return new FTPClientConfig(
                "OS/2",
                "MM-dd-yy HH:mm",
                null);
    }

    /**
     * Parses one line of an OS/2 listing.
     *
     * @return the parsed entry, or null if the line does not match
     */
    @Override
    public FTPFile parseFTPEntry(String entry) {

        FTPFile f = new FTPFile();
        boolean _isDir = false;

        if (matches(entry)) {
            String sizeStr = group(1);
            String attribs = group(2);
            String dirStr = group(3);
            // For "06-10-04   14:22" this gives "06-10-04 14:22", with the single space that the
            // date format expects.
            String datestr = group(4) + " " + group(5);
            String name = group(6);

            try {
                // On a bad date the entry is still returned, with no timestamp set.
                f.setTimestamp(super.parseTimestamp(datestr));
            } catch (ParseException e) {
            } // just ignore bad dates

            // a DIR marker in the directory or attribute field means a directory
            if (dirStr.trim().equals(DIR) || attribs.trim().equals(DIR)) {
                // A "DIR" marker in either field means a directory.
                _isDir = true;
            }

            // type: 1 for a directory, 0 for a file
            f.setType(_isDir ? FTPFile.DIRECTORY_TYPE : FTPFile.FILE_TYPE);
            // Group 6 starts at a non-space character, so trim only drops trailing blanks; inner
            // spaces stay, as in "my dir".
            f.setName(name.trim());

            //now set the size
            f.setSize(Long.parseLong(sizeStr.trim()));
            // Lines that don't match the pattern return null rather than an empty entry.
            return f;
        }
        return null;
    }
}
