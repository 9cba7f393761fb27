// Stand-in for the storage-server client API: the caller may not use the service.
package com.tivoli.sanmgmt.middleware.data;

public class NotAuthorizedException extends Exception {

    public NotAuthorizedException(String message) {
        super(message);
    }
}
