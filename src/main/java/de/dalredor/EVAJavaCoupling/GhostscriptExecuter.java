/*
 * Runs Ghostscript as a child process and returns its exit code: a fixed batch-mode prefix, then
 * the caller's arguments, with the executable from GhostscriptHelper put in front. The working
 * directory and TMPDIR both point to the coupling's temp directory. The combined output goes to a
 * temporary log file, which is logged as warnings only on a positive exit code and then deleted.
 */
package de.dalredor.EVAJavaCoupling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public class GhostscriptExecuter implements Callable<Integer>
{
    /**
     * Ghostscript switches for unattended runs: quiet output, exit after processing, no pause
     * between pages, and no outer save level.
     */
    static final List<String> GS_ARGUMENTS = Arrays.asList("-q", "-dBATCH", "-dNOPAUSE", "-dNOOUTERSAVE");

    private final LinkedList<String> arguments;
    private final EVAJavaCoupling ejc;

    @Override
    public Integer call() throws Exception
    {
        int retVal = -1;
        Process process = null;
        BufferedReader br = null;
        File output = null;

        try
        {
            String gsExecutable = GhostscriptHelper.getGhostscriptExecutable(ejc);
            File tmpDir = new File(this.ejc.getTempDir());

            // Mutates the instance's list, so a second call on the same instance would put the
            // executable in front twice; each instance serves one call.
            this.arguments.addFirst(gsExecutable);

            StringBuffer log = new StringBuffer();

            for (String s : arguments)
                log.append(s).append(" ");

            EVAJavaCoupling.getLogger().log(Level.FINE, "Ghostscript wird gestartet: " + log);
            ProcessBuilder processBuilder = new ProcessBuilder(this.arguments);
            processBuilder.directory(tmpDir);
            processBuilder.redirectErrorStream(true);
            Map<String, String> env = processBuilder.environment();
            // Makes Ghostscript's own temporary files land in the same temp directory.
            env.put("TMPDIR", tmpDir.getAbsolutePath());
            // die Ausgabe geht in eine Datei, damit Ghostscript nie an einer vollen Pipe hängt
            output = File.createTempFile("ghostscript", ".log", tmpDir);
            processBuilder.redirectOutput(output);
            process = processBuilder.start();
            // If the waiting thread is interrupted, process is still set and the finally block
            // destroys the child.
            retVal = process.waitFor();
            EVAJavaCoupling.getLogger().log(Level.FINE, "Ghostscript wurde beendet: " + retVal);
            // the process has ended normally and must not be destroyed
            process = null;
            String content;

            // The log is read only for positive exit codes; zero, or -1 when no exit code was
            // obtained, leaves it unread.
            if (retVal > 0)
            {
                br = new BufferedReader(new FileReader(output));
                while ((content = br.readLine()) != null)
                    EVAJavaCoupling.getLogger().log(Level.WARNING, content);
            }

            return retVal;
        }
        finally
        {
            if (process != null)
            {
                EVAJavaCoupling.getLogger().log(Level.FINE, "Ghostscript wird gekillt ...");
                process.destroy();
            }

            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException ignored)
                {
                }
            }

            // Runs on every path once the log file exists, so the file is not left in the temp
            // directory.
            if (output != null)
                output.delete();
        }
    }

    /**
     * Copies the prefix into a new list before appending, so the shared GS_ARGUMENTS list is never
     * changed.
     */
    public GhostscriptExecuter(List<String> arguments, EVAJavaCoupling ejc)
    {
        this.ejc = ejc;
        this.arguments = new LinkedList<>(GS_ARGUMENTS);
        this.arguments.addAll(arguments);
    }
}
