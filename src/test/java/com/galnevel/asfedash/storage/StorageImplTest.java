/*
 * Checks the client-data cache: an entry saved with an expiry comes back only for its own account
 * and only at a time before that expiry.
 */
package com.galnevel.asfedash.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnevel.asfedash.api.ClientData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageImplTest {

    @Test
    public void cachedDataIsReadBackOnlyBeforeItsExpiryAndForItsAccount() {
        StorageImpl storage = new StorageImpl(RuntimeEnvironment.getApplication());
        ClientData data = new ClientData();

        // The entry expires at 1000; a read at 999 comes before that, so the same object comes
        // back.
        storage.setClientData("a@example.com", 1000, data);
        assertEquals(data, storage.getClientData("a@example.com", 999));
        assertNull(storage.getClientData("b@example.com", 999));

        storage.setClientData("a@example.com", 1000, data);
        // A read at exactly 1000 already counts as expired.
        assertNull(storage.getClientData("a@example.com", 1000));
        // A stale entry is deleted, so it is gone for an earlier time too.
        assertNull(storage.getClientData("a@example.com", 0));
    }
}
