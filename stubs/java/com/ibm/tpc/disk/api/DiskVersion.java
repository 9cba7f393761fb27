// Stand-in for the storage-server client API: the version text the server reported.
package com.ibm.tpc.disk.api;

public class DiskVersion {

    private final String version;

    public DiskVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
