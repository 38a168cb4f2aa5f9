/*
 * Remote RMI interface of an update server. Through it a client asks for a client version string,
 * lists the available files as a map, and gets a file's size. It downloads a file either whole as
 * a byte array or streamed through an RMIIO RemoteInputStream.
 */
package de.dalredor.EVAJavaCouplingInterface;

import com.healthmarketscience.rmiio.RemoteInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

public interface EVAUpdaterServerInterface extends Remote
{
	@Deprecated
	public String getEVAClientVersion() throws IOException, RemoteException;

	/**
	 * Takes a revision string, which the deprecated no-argument overload lacks.
	 */
	public String getEVAClientVersion(String revision) throws IOException, RemoteException;

	public HashMap<String, String> getAvailableFiles() throws RemoteException;

	public byte[] getSmallFile(String fileName) throws RemoteException, FileNotFoundException, IOException;

	public RemoteInputStream getFile(String fileName) throws RemoteException, FileNotFoundException, IOException;

	public long getFileSize(String fileName) throws RemoteException, FileNotFoundException;
}
