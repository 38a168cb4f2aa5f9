/*
 * Fetches the archivist list for one uci through EVAConnector and keeps it as Archivist objects
 * keyed by their position in the reply. Callers read the map via getMap after calling reload. The
 * same TreeMap instance is reused and refilled on every reload, so references obtained earlier see
 * the new contents.
 */
package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.TreeMap;

public class ArchivistMap
{
	public ArchivistMap(EVAConnector evaConnector, String uci)
	{
		this.evaConnector = evaConnector;
		this.uci = uci;
		archivistMap = new TreeMap<Integer, Archivist>();
	}
	
	public TreeMap<Integer, Archivist> getMap()
	{
		return archivistMap;
	}
	
	public void reload() throws RemoteException, MumpsExecuteException
	{
		String cmd = "N (SOCK) D VAR^ARCHIV01,GARCVIST^ARCHIV01(\"" + uci + "^1\") K (SOCK)";
		// The map is only touched after this call returns, so a RemoteException from
		// executeCommand leaves the previous entries in place.
		String out = this.evaConnector.executeCommand(this.uci, cmd);
		
		archivistMap.clear(); // <- Clear old data
		
		// A null reply or one starting with "2" counts as failure; the map is already cleared at
		// this point, so it stays empty after the exception.
		if(out != null && !out.startsWith("2"))
		{
			// ... Parse each valid line to archivist object ...
			BufferedReader br = new BufferedReader(new StringReader(out));
			try
			{
				String line;
				int i = 0;
				while((line = br.readLine()) != null)
				{
					// Only lines longer than two characters that begin with "1 " or "0 " are
					// records. The two-character prefix is stripped, and keys run 0, 1, 2 in reply
					// order.
					if(line.length() > 2 && (line.startsWith("1 ") || line.startsWith("0 ")))
					{
						// Parse line
						Archivist archivist = new Archivist(line.substring(2));
						archivistMap.put(i++, archivist);
					}
				}
			} catch (IOException e) {
			} finally {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		else
		{
			throw new MumpsExecuteException("Keine Antwort der Datenbank");
		}
	}

	private final TreeMap<Integer, Archivist> archivistMap;
	private final EVAConnector evaConnector;
	private final String uci;
}
