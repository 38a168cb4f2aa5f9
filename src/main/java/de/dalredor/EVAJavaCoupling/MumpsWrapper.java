package de.dalredor.EVAJavaCoupling;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Runs MUMPS commands in a given UCI. Both exec methods take a timeout in seconds and report
 * failure with MumpsExecuteException. stopWrapper lets active connections finish, while
 * closeActiveConnections also ends them and stops the wrapper.
 */
public interface MumpsWrapper {

    /**
     * Sends the given MUMPS Command to the cache.
     * @param uci The System which should execute the command
     * @param mumpsCommand The command that should be executed
     * @param timeout The max. timeout of the command in seconds
     * @return The response from the cache
     * @throws MumpsExecuteException Thrown if an Error occurs
     */
    String execCommand(final String uci, final String mumpsCommand, final int timeout) throws MumpsExecuteException;

    /**
     * Sends the given MUMPS Command to the cache
     * @param uci The System which should execute the command
     * @param mumpsCommand The command that should be executed
     * @param timeout The max. timeout of the command in seconds
     * @return The response from the cache
     * @throws MumpsExecuteException Thrown if an Error occurs
     */
    String execCommandAsRoutine(final String uci, final String mumpsCommand, final int timeout) throws MumpsExecuteException;

    /**
     * Gracefully stops the wrapper, meaning that all active connections will continue working until they are done.
     * New connections will not be accepted nor created.
     * @throws MumpsExecuteException Thrown if an error occurs
     */
    void stopWrapper() throws MumpsExecuteException;

    /**
     * Closes all active connections, will also stop the wrapper
     */
    void closeActiveConnections();

}
