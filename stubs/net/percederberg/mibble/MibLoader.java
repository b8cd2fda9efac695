/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jsmiparser.exception.SmiException;
import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiImports;
import org.jsmiparser.smi.SmiJavaCodeNamingStrategy;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiOptions;

/**
 * Loads one MIB file together with the modules it imports. Imported modules
 * are looked up, by module name, in the directories and class-path
 * directories added to the loader (a file named like the module, with or
 * without an extension).
 */
public class MibLoader {

    private final List<File> dirs = new ArrayList<File>();

    private final List<String> resourceDirs = new ArrayList<String>();

    public MibLoader() {
    }

    /** Adds a file-system directory where imported modules are looked up. */
    public void addDir(File dir) {
        dirs.add(dir);
    }

    /** Adds a class-path directory name where imported modules are looked up. */
    public void addResourceDir(String dir) {
        resourceDirs.add(dir);
    }

    /**
     * Parses the file with the modules it imports and returns the (first)
     * module the file defines.
     */
    public Mib load(File file) throws IOException, MibLoaderException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        // Each call parses the file and every import it finds from scratch, and the loader keeps
        // no loaded MIBs between calls, unlike Mibble's MibLoader, which holds on to the MIBs it
        // has loaded and reuses them.
        List<URL> urls = new ArrayList<URL>();
        urls.add(file.toURI().toURL());
        Set<String> seen = new HashSet<String>();
        String name = null;
        // each file once through jsmiparser's file phase, to follow its imports
        for (int i = 0; i < urls.size(); i++) {
            MibLoaderLog log = new MibLoaderLog();
            SmiDefaultParser parser = new SmiDefaultParser(log);
            parser.getFileParserPhase().setInputUrls(Collections.singletonList(urls.get(i)));
            SmiMib smiMib;
            try {
                smiMib = parser.getFileParserPhase().process(
                        new SmiMib(new SmiOptions(), new SmiJavaCodeNamingStrategy("")));
            }
            catch (SmiException e) {
                throw new MibLoaderException(file, log);
            }
            if (log.isNotOk()) {
                throw new MibLoaderException(file, log);
            }
            for (SmiModule module : smiMib.getModules()) {
                if (module == smiMib.getInternalModule()) {
                    continue;
                }
                if (i == 0 && name == null) {
                    name = module.getId();
                }
                seen.add(module.getId());
                for (SmiImports imports : module.getImports()) {
                    String imported = imports.getModuleToken().getId();
                    if (seen.add(imported)) {
                        URL url = findModule(imported);
                        if (url != null) {
                            urls.add(url);
                        }
                    }
                }
            }
        }
        MibLoaderLog log = new MibLoaderLog();
        if (name == null) {
            log.add(file.getPath(), 0, true, "no module definition found");
            throw new MibLoaderException(file, log);
        }
        SmiDefaultParser parser = new SmiDefaultParser(log);
        parser.setFailOnError(true);
        parser.getFileParserPhase().setInputUrls(urls);
        SmiMib smiMib;
        try {
            smiMib = parser.parse();
        }
        catch (SmiException e) {
            throw new MibLoaderException(file, log);
        }
        if (log.isNotOk()) {
            throw new MibLoaderException(file, log);
        }
        return new Mib(smiMib.findModule(name));
    }

    private URL findModule(String module) throws IOException {
        for (File dir : dirs) {
            File found = findFile(dir, module);
            if (found != null) {
                return found.toURI().toURL();
            }
        }
        ClassLoader classLoader = MibLoader.class.getClassLoader();
        for (String dir : resourceDirs) {
            String prefix = dir.length() == 0 || dir.endsWith("/") ? dir : dir + "/";
            Enumeration<URL> places = classLoader.getResources(dir);
            while (places.hasMoreElements()) {
                URL place = places.nextElement();
                if ("file".equals(place.getProtocol())) {
                    File found;
                    try {
                        found = findFile(new File(place.toURI()), module);
                    }
                    catch (URISyntaxException e) {
                        continue;
                    }
                    if (found != null) {
                        return found.toURI().toURL();
                    }
                }
                else if ("jar".equals(place.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) place.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            String entryName = entry.getName();
                            if (!entry.isDirectory() && entryName.startsWith(prefix)
                                    && entryName.indexOf('/', prefix.length()) < 0
                                    && isModuleFile(entryName.substring(prefix.length()), module)) {
                                return new URL("jar:" + connection.getJarFileURL() + "!/" + entryName);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static File findFile(File dir, String module) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isFile() && isModuleFile(file.getName(), module)) {
                return file;
            }
        }
        return null;
    }

    private static boolean isModuleFile(String fileName, String module) {
        return fileName.equals(module) || fileName.startsWith(module + ".");
    }
}
