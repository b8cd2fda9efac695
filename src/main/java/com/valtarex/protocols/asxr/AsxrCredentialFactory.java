package com.valtarex.protocols.asxr;

import java.io.IOException;

/**
 * Supplies the credentials used to reach a device; set by the application through
 * {@link AsxrHelper#setCredentialFactory(AsxrCredentialFactory)}.
 */
public interface AsxrCredentialFactory {
    /**
     * @param asxrKey the application's key of a device
     * @return the device's credentials, or null when none are known
     */
    AsxrCredentials getCredentials(Object asxrKey);

    /**
     * @param host the device's host name or address
     * @return the credentials to use for a device without its own
     */
    AsxrCredentials getDefaultCredentials(String host) throws IOException;
}
