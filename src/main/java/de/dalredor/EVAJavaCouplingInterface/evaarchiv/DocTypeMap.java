/*
 * Fetches all document types for one uci through EVAConnector and keeps them as DocType objects
 * keyed by their database index, optionally leaving out deleted or killed types. reload must be
 * called before getMap returns any data. The same TreeMap is cleared and refilled each time.
 */
package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.TreeMap;

public class DocTypeMap
{
	public DocTypeMap(EVAConnector evaConnector, String uci)
	{
		this.evaConnector = evaConnector;
		this.uci = uci;
		docTypeMap = new TreeMap<Integer, DocType>();
	}
	
	public TreeMap<Integer, DocType> getMap()
	{
		return docTypeMap;
	}
	
	/**
	 * The map is cleared only after executeCommand returns, so a RemoteException keeps the old
	 * entries. A null or "2"-prefixed reply leaves the map empty before the exception is thrown.
	 */
	public void reload(boolean getDeleted, boolean getKilled)
			throws RemoteException, MumpsExecuteException
	{
		String cmd = "N (SOCK) D VAR^ARCHIV01 S PRM=\"*\" D GET^ARCHIV04 K (SOCK)";
		String out = evaConnector.executeCommand(this.uci, cmd);
		
		docTypeMap.clear(); // <- Clear old data
		
		if(out != null && !out.startsWith("2"))
		{
			// ... Parse each valid line to doc type object ...
			BufferedReader br = new BufferedReader(new StringReader(out));
			try
			{
				String line;
				while((line = br.readLine()) != null)
				{
					if(line.length() > 2 && (line.startsWith("1 ") || line.startsWith("0 ")))
					{
						// Parse line
						DocType docType = new DocType(line.substring(2));
						// A type must pass both filters: with getDeleted false, deleted types are
						// skipped, and with getKilled false, killed ones are skipped. A type that
						// is both deleted and killed therefore needs both flags true.
						if(getDeleted || !docType.isDeleted())
						{
							// Kept types are stored under their index. Lines with the same index
							// overwrite each other, with the last one winning, and lines whose
							// index failed to parse all share key -1.
							if(getKilled || !docType.isKilled())
								docTypeMap.put(docType.getDBIndex(), docType);
						}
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

	private final TreeMap<Integer, DocType> docTypeMap;
	private final EVAConnector evaConnector;
	private final String uci;
}
