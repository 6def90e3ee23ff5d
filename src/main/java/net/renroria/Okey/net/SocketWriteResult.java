package net.renroria.Okey.net;

/**
 * <p>
 *  {@SocketWriteResult} contains result of write operation
 * </p>
 */

public enum SocketWriteResult {

    /**
     * Outcome of one write, passed to SocketWriteTask listeners.
     */
    SUCCESS, FAIL;
}
