package com.galnevel.asfedash.storage;

import com.galnevel.asfedash.api.ClientData;

/**
 * A cache of one ClientData per account name that is valid until a millisecond expiry.
 */
public interface Storage {

    /**
     * Delete the cached Client Data from the filesystem
     */
    public void invalidate();

    /**
     * Find the Client Data associated with the given account name cached to the
     * filesystem if it has not expired by the given millisecond timestamp.
     *
     * @param accountName the account name
     * @param beforeTimestampMs millisecond timestamp the cached data must still be valid at
     * @return the client data that was already cached
     */
    public ClientData getClientData(String accountName, long beforeTimestampMs);

    /**
     * Write the given Client Data to the filesystem until the given millisecond
     * timestamp for the associated account name.
     *
     * @param accountName the account name
     * @param untilTimestampMs millisecond timestamp until which the data is valid
     * @param clientData the client data to store
     */
    public void setClientData(String accountName, long untilTimestampMs, ClientData clientData);

}
