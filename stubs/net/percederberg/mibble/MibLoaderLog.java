/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jsmiparser.util.location.Location;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;

/** The problems jsmiparser reported while loading, one line each (file, line, text). */
public class MibLoaderLog extends AbstractProblemEventHandler {

    private final List<String> entries = new ArrayList<String>();

    private int errors;

    @Override
    public void handle(ProblemEvent event) {
        super.handle(event);
        if (event.getSeverity().compareTo(ProblemSeverity.WARNING) < 0) {
            return;
        }
        Location location = event.getLocation();
        // cross-reference problems carry their location inside the text
        add(location == null ? null : location.getSource(),
                location == null ? 0 : location.getLine(),
                event.getSeverity() != ProblemSeverity.WARNING,
                event.getSeverity() + ": " + event.getLocalizedMessage());
    }

    void add(String file, int line, boolean error, String text) {
        if (error) {
            errors++;
        }
        entries.add(file == null ? text : file + ":" + line + ": " + text);
    }

    int errorCount() {
        return errors;
    }

    public void printTo(PrintWriter out) {
        for (String entry : entries) {
            out.println(entry);
        }
        out.flush();
    }
}
