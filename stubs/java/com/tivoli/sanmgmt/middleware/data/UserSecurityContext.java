// Stand-in for the storage-server client API: the login that ServiceRegistry.bind sends.
package com.tivoli.sanmgmt.middleware.data;

import java.util.Objects;

public class UserSecurityContext {

    final String user;
    final String password;

    public UserSecurityContext(String user, String password) {
        this.user = Objects.requireNonNull(user, "user");
        this.password = Objects.requireNonNull(password, "password");
    }
}
