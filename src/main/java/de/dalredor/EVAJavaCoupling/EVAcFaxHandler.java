/*
 * Turns a PostScript fax job received on a socket into a G3 TIFF and places it in the EVA fax
 * message directory, running on its own thread. After a successful conversion, the fax directory
 * is read with a MUMPS command, with "EVAFAX" as the fallback. The TIFF is moved to
 * "<evaext>/<dir>/MSG", and a matching ".ID" file is written that records the sending host and the
 * job title. The socket is closed in every case.
 */
package de.dalredor.EVAJavaCoupling;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

/**
 * Uses {@link GhostscriptHelper} to store a PostScript file as a TIF-file.
 *
 */
public class EVAcFaxHandler extends Thread {
	/**
	 * Ghostscript options for a G3 fax TIFF at 196 dpi on a 1728x2338 pixel page; -dSAFER limits
	 * Ghostscript's file access.
	 */
	static final List<String> GS_ARGUMENTS_TIF = Arrays.asList("-sDEVICE=tiffg3", "-r196", "-g1728x2338", "-dSAFER");
	private final Socket socket;
	private final String hostIP;
	private final int jobNum;
	private final EVAJavaCoupling ejc;
	
	public EVAcFaxHandler(Socket socket, String hostIP, int jobNum, EVAJavaCoupling ejc) {
		this.socket = socket;
		this.hostIP = hostIP;
		this.jobNum = jobNum;
		this.ejc = ejc;
	}
	
	@Override
	public void run() {
		DateFormat dfmt = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		final String fileID = dfmt.format(new Date()) + "_" + this.jobNum;
		final String tmpDir = ejc.getTempDir();
		final String psFileName =  fileID + ".PS";
		final String tifFileName =  fileID + ".TIF";
		final String idFileName = fileID + ".ID";
		final File psFile = new File(tmpDir + "/" + psFileName);
		final File tifFile = new File(tmpDir + "/" + tifFileName);
		
		try {
			// PS holen und im Temp-Verzeichnis speichern
			final String title = GhostscriptHelper.psToXXX(this.socket, psFile, tifFile, EVAcFaxHandler.GS_ARGUMENTS_TIF, false, ejc);
			// A null title means the conversion failed; nothing is moved and the socket is still
			// closed in finally.
			if (title != null) {
				String relativeFaxDir = "";
				try {
					// The timeout is 5000; on failure relativeFaxDir stays empty and the default
					// below applies.
					relativeFaxDir = this.ejc.getSingleWrapper().execCommand("EVA", "W $G(^PRM(\"CAPIFAX\",\"EVA_FAX_DIR\"))", 5000);
				} catch (MumpsExecuteException ex) {
					// failsafe: trotzdem weitermachen
					EVAJavaCoupling.getLogger().log(Level.WARNING, ex.getMessage(), ex);
				}
				if (relativeFaxDir.isEmpty()) relativeFaxDir = "EVAFAX";
				
				File faxMsgDir = new File(this.ejc.getLocalPathToEvaext() + "/" + relativeFaxDir + "/MSG");
				EVAJavaCoupling.getLogger().log(Level.FINE, "Verschiebe " + tifFile.getAbsolutePath() + " nach " + faxMsgDir.getAbsolutePath());
				// With createDestDir false, the MSG directory must already exist; otherwise the
				// IOException is logged and the TIFF stays in the temp directory.
				org.apache.commons.io.FileUtils.moveFileToDirectory(tifFile, faxMsgDir, false);

				File idFile = new File(faxMsgDir + "/" + idFileName);
				EVAJavaCoupling.getLogger().log(Level.FINE, "Erzeuge " + idFile.getAbsolutePath());
				// The ID file shares the TIFF's fileID and holds "Host:" and "Head:" lines in
				// ISO-8859-15, separated by "\n".
				org.apache.commons.io.FileUtils.writeLines(idFile, "ISO-8859-15", Arrays.asList("Host:" + this.hostIP, "Head:" + title), "\n");

				EVAJavaCoupling.getLogger().log(Level.INFO, "Faxnachricht " + fileID + " abgelegt in " + faxMsgDir.getAbsolutePath());
			}
		} catch (IOException ex) {
			EVAJavaCoupling.getLogger().log(Level.WARNING, ex.getMessage(), ex);
		} finally {
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (IOException ex) {
				}
			}
		}
	}
}
