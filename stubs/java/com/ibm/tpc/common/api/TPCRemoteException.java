// Stand-in for the storage-server client API: the server could not be reached.
package com.ibm.tpc.common.api;

public class TPCRemoteException extends Exception {

    public TPCRemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
