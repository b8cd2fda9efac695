/*
 * Command-line tool that reads an ASN.1 MIB document and writes each MIB it loads to an XML file.
 * It can also write a Java wrapper source file for each of those XML files. main walks the
 * arguments, turning them into flags and one MIB document path. It then loads that document
 * through MibbleLoader, exports every MIB that Mib then reports, and times both phases. All
 * console, usage and wrapper text comes by index from a static string table that decode builds at
 * class load.
 */
package com.valtarex.protocols.snmp.tools;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

public class AsnToMibXml
{
	// XOR-decodes a string table entry with a repeating five-character key.
	private static String decode(char[] chArray)
	{
		int length = chArray.length;
		for (int i = 0; i < length; i++)
		{
			char key;
			switch (i % 5)
			{
				case 0:
					key = '/';
					break;
				case 1:
					key = 'd';
					break;
				case 2:
					key = 'm';
					break;
				case 3:
					key = 'i';
					break;
				default:
					key = 'h';
					break;
			}
			chArray[i] = (char) (chArray[i] ^ key);
		}
		return new String(chArray).intern();
	}
	/**
	 * A one-character string is XORed with 'h' here before decode XORs it again with the index-0
	 * key. Longer strings pass through unchanged.
	 */
	private static char[] toCharArray(String str)
	{
		char[] chArray = str.toCharArray();
		if (chArray.length == 1)
		{
			chArray[0] = (char) (chArray[0] ^ 'h');
		}
		return chArray;
	}
	/**
	 * Entries are looked up only by position. main and exitWithUsage use the lower indices and
	 * writeWrapperFile the higher ones, so reordering entries changes which text is printed where.
	 */
	private static final String[] strings = new String[] { decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")),
			decode(toCharArray("")) };
	public static boolean abortRequested = false;
	/**
	 * Not instantiable; everything is reached statically through main.
	 */
	private AsnToMibXml()
	{
		super();
	}
	public static void main(String[] args) throws Exception
	{
		// abortRequested is read once, so changing it during a run has no effect on that run. When
		// it is true, each loop below stops after one pass. When it is false, a matched option
		// jumps to the next argument without running the later checks.
		boolean z1Flag = abortRequested;
		Trace.startLogging(null);
		String strMibDoc = null;
		String strWrapperClass = null;
		boolean addReferenceFlag = false;
		boolean addResourcePathFlag = false;
		boolean exportDescriptions = false;
		boolean addWrapperClassFlag = false;
		int i = 0;
		while (i < args.length)
		{
			String arg = args[i];
			// Options that take a value only set a pending flag here. The next argument is then
			// consumed by the matching pending-flag block further down instead of being treated as
			// the MIB document.
			nextArg:
			{
				if (arg.equals(strings[28]))
				{
					exportDescriptions = true;
					System.out.println(strings[17]);
					if (!z1Flag)
					{
						break nextArg;
					}
					++ThreadAsmpSession.instanceCount;
				}
				if (arg.equals(strings[29]))
				{
					addWrapperClassFlag = true;
					if (!z1Flag)
					{
						break nextArg;
					}
				}
				if (arg.equals(strings[20]))
				{
					addReferenceFlag = true;
					if (!z1Flag)
					{
						break nextArg;
					}
				}
				if (arg.equals(strings[26]))
				{
					addResourcePathFlag = true;
					if (!z1Flag)
					{
						break nextArg;
					}
				}
				if (arg.equals(strings[11]))
				{
					// exitWithUsage ends the process, so the break that follows it is never
					// reached.
					exitWithUsage(0);
					if (!z1Flag)
					{
						break nextArg;
					}
				}
				if (arg.equals(strings[18]))
				{
					exitWithUsage(0);
					if (!z1Flag)
					{
						break nextArg;
					}
				}
				if (arg.startsWith(""))
				{
					System.out.println(strings[14]);
					exitWithUsage(1);
					if (!z1Flag)
					{
						break nextArg;
					}
				}
				// The value is split on the platform path separator, and empty segments are
				// skipped. For example, on Unix "a:b::c" adds the three paths a, b and c.
				if (addReferenceFlag)
				{
					addReferenceFlag = false;
					String[] referenceArray = arg.split(File.pathSeparator);
					// Each non-empty segment is registered as a File reference path and echoed to
					// the console.
					int k = 0;
					while (k < referenceArray.length)
					{
						if (referenceArray[k].length() > 0)
						{
							MibbleLoader.addReferencePath(new File(referenceArray[k]));
							System.out.println(strings[25] + referenceArray[k]);
						}
						++k;
						if (z1Flag)
						{
							break;
						}
					}
					if (!z1Flag)
					{
						break nextArg;
					}
				}
				if (addResourcePathFlag)
				{
					addResourcePathFlag = false;
					// Same splitting as for reference paths, but each segment is registered as a
					// resource path string.
					String[] resourcesArray = arg.split(File.pathSeparator);
					int k = 0;
					while (k < resourcesArray.length)
					{
						if (resourcesArray[k].length() > 0)
						{
							MibbleLoader.addResourceReferencePath(resourcesArray[k]);
							System.out.println(strings[9] + resourcesArray[k]);
						}
						++k;
						if (z1Flag)
						{
							break;
						}
					}
					if (!z1Flag)
					{
						break nextArg;
					}
				}
				if (addWrapperClassFlag)
				{
					addWrapperClassFlag = false;
					// Only one wrapper class may be given; a second one prints an error and exits
					// with status 1.
					if (strWrapperClass != null)
					{
						System.out.println(strings[23]);
						exitWithUsage(1);
					}
					strWrapperClass = arg;
					if (!z1Flag)
					{
						break nextArg;
					}
				}
				// Any argument that is not consumed above becomes the MIB document, and a second
				// such argument is rejected with exit status 1.
				if (strMibDoc != null)
				{
					System.out.println(strings[15]);
					exitWithUsage(1);
				}
				strMibDoc = arg;
			}
			++i;
			if (z1Flag)
			{
				break;
			}
		}
		// Without a MIB document nothing can be exported, so usage is shown and the process exits
		// with status 1.
		if (strMibDoc == null)
		{
			System.out.println(strings[19]);
			exitWithUsage(1);
		}
		// Load time is measured in wall-clock milliseconds around the single loadMib call.
		long start = System.currentTimeMillis();
		System.out.println(strings[13] + strMibDoc);
		MibbleLoader.loadMib(new File(strMibDoc), true);
		long end = System.currentTimeMillis();
		System.out.println(strings[27] + (end - start) + strings[24]);
		Mib.dumpLoadedMibs(true);
		// The map holds every MIB known after loading, so MIBs pulled in as references are
		// exported too, not only the named document.
		Map mibs = Mib.getAllMibs();
		Trace.logInfo(strings[21], strings[8] + mibs);
		MibXmlExporter xmlExpoter = new MibXmlExporter();
		xmlExpoter.setExportDescriptions(exportDescriptions);
		start = System.currentTimeMillis();
		// The keys are cast to String, so every key must be a MIB name string or the loop fails
		// with a ClassCastException.
		for (String strMibName : (Set<String>) mibs.keySet())
		{
			System.out.println(strings[22] + strMibName + strings[10]);
			// The XML file is written to the working directory as the MIB name plus the
			// strings[10] suffix, and that same name is passed to the wrapper.
			FileOutputStream out = new FileOutputStream(strMibName + strings[10]);
			xmlExpoter.export(strMibName, out);
			out.close();
			if (strWrapperClass != null)
			{
				System.out.println(strings[12] + strWrapperClass);
				writeWrapperFile(strWrapperClass, strMibName + strings[10]);
			}
			if (z1Flag)
			{
				break;
			}
		}
		end = System.currentTimeMillis();
		System.out.println(strings[16] + (end - start) + strings[24]);
	}
	/**
	 * Prints the usage text, including this class's fully qualified name, and then terminates the
	 * JVM with the given code. Callers therefore never continue past it.
	 */
	private static void exitWithUsage(int exitCode)
	{
		System.out.println();
		System.out.println(strings[7]);
		System.out.println(strings[4]);
		System.out.println(strings[3] + AsnToMibXml.class.getName() + " " + strings[1]);
		System.out.println("");
		System.out.println(strings[5]);
		System.out.println(strings[0]);
		System.out.println(strings[6]);
		System.out.println(strings[2]);
		System.exit(exitCode);
	}
	private static void writeWrapperFile(String strWrapperClass, String strMibXmlFile) throws IOException
	{
		// The dotted class name becomes a relative path. For example, "com.x.Foo" gives com/x/Foo
		// on Unix, followed by the strings[45] suffix.
		String strWrapperFile = strWrapperClass.replace('.', File.separatorChar) + strings[45];
		String packageName = null;
		// The package is split off only when the name contains a dot. "com.x.Foo" yields package
		// "com.x" and simple name "Foo", while a name without a dot leaves packageName null.
		int lastDot = strWrapperClass.lastIndexOf('.');
		if (lastDot != -1)
		{
			packageName = strWrapperClass.substring(0, lastDot);
			strWrapperClass = strWrapperClass.substring(lastDot + 1);
		}
		File outputFile = new File("" + File.separator + strWrapperFile);
		// The parent directories are created first, so writing into a new package path does not
		// fail.
		outputFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(outputFile);
		PrintWriter w = new PrintWriter(out);
		w.println(strings[58]);
		w.println(strings[41] + outputFile.getName());
		w.println(strings[41]);
		w.println(strings[53]);
		w.println(strings[41]);
		w.println(strings[59]);
		w.println(strings[56]);
		// A package line is emitted only when the class name had a package part.
		if (packageName != null)
		{
			w.println(strings[54] + packageName + "");
		}
		w.println("");
		w.println(strings[50]);
		w.println("");
		w.println(strings[49]);
		w.println(strings[61]);
		w.println("");
		w.println(strings[58]);
		w.println(strings[47]);
		w.println(strings[38] + strMibXmlFile + strings[32]);
		w.println(strings[40]);
		w.println(strings[48]);
		w.println(strings[41]);
		w.println(strings[30]);
		w.println(strings[62]);
		w.println("");
		w.println(strings[39] + strWrapperClass);
		w.println("");
		w.println("");
		w.println(strings[34]);
		w.println(strings[31]);
		w.println(strings[68]);
		w.println(strings[43]);
		w.println(strings[52]);
		w.println(strings[42]);
		w.println(strings[60]);
		// The simple class name and the XML file name are substituted into the generated source,
		// so the wrapper refers to the XML file written by main.
		w.println(strings[44] + strWrapperClass + strings[57] + strMibXmlFile + strings[64]);
		w.println(strings[55] + strWrapperClass + strings[65] + strMibXmlFile + strings[70]);
		w.println(strings[36]);
		w.println(strings[44] + strWrapperClass + strings[66] + strMibXmlFile + strings[64]);
		w.println(strings[33]);
		w.println(strings[51]);
		w.println(strings[60]);
		w.println(strings[35] + strWrapperClass + strings[46] + strMibXmlFile + strings[37]);
		w.println(strings[33]);
		w.println(strings[67]);
		w.println(strings[60]);
		w.println(strings[35] + strWrapperClass + strings[46] + strMibXmlFile + strings[63]);
		w.println(strings[33]);
		w.println(strings[69]);
		w.println("");
		// The writer is flushed before the underlying stream is closed, because closing only the
		// stream would drop any text still held in the PrintWriter's buffer.
		w.flush();
		out.close();
	}
}
