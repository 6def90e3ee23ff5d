package net.renroria.Okey.net;

/**
 * <p>
 *  {@SocketWriteResult} contains result of write operation
 * </p>
 */

public enum SocketWriteResult {

    /**
     * Outcome of one write, which SocketWriteTask turns into onSuccess or onFail for its listeners.
     */
    SUCCESS, FAIL;
}
