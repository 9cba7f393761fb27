// Stand-in for the storage-server client API: the disk manager service that SCStatus asks.
package com.ibm.tpc.disk.api;

import com.ibm.tpc.common.api.TPCRemoteException;
import com.tivoli.sanmgmt.middleware.data.NotAuthorizedException;

public interface IDiskManagerService {

    DiskVersion getAPIVersion() throws TPCRemoteException, NotAuthorizedException;
}
