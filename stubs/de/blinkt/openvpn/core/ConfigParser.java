// Stand-in for the OpenVPN engine's config parser (not the engine itself).
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    /** A config that can't be read. */
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** First occurrence of each directive with its arguments; an inline block's content is one argument. */
    private final Map<String, List<String>> directives = new HashMap<>();

    /** Reads an OpenVPN config: one directive a line, # and ; comments, inline blocks such as <ca>...</ca>. */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder content = new StringBuilder();
                String inner;
                while (!("</" + tag + ">").equals(inner = lines.readLine())) {
                    if (inner == null) {
                        throw new ConfigParseError("Unterminated inline block <" + tag + ">");
                    }
                    content.append(inner).append('\n');
                }
                directives.putIfAbsent(tag, Arrays.asList(tag, content.toString()));
                continue;
            }
            // Splits on whitespace only, so a quoted argument or an escape, which the engine's
            // parser handles, breaks into pieces here.
            List<String> args = Arrays.asList(line.split("\\s+"));
            // Later lines with the same directive are dropped, so only the first remote is used,
            // whereas the engine's parser keeps every remote as its own connection.
            directives.putIfAbsent(args.get(0), args);
        }
    }

    /** Builds the profile from what was read. */
    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        List<String> port = directives.get("port");
        List<String> proto = directives.get("proto");
        if (port != null && port.size() > 1) {
            profile.remotePort = port.get(1);
        }
        if (proto != null && proto.size() > 1) {
            profile.protocol = proto.get(1);
        }
        List<String> remote = directives.get("remote");
        if (remote != null && remote.size() > 1) {
            profile.remoteHost = remote.get(1);
            if (remote.size() > 2) {
                profile.remotePort = remote.get(2);
            }
            if (remote.size() > 3) {
                profile.protocol = remote.get(3);
            }
        }
        return profile;
    }
}
