/*
 * Keeps a single serialized ClientData in one app-private file behind a header holding the account
 * name's hash and an expiry time in milliseconds. A read returns the object only when the hash
 * matches and the expiry is still ahead of the given timestamp. Otherwise the file is deleted and
 * null is returned. Since every account shares one file, writing for a second account replaces the
 * first.
 */
package com.galnevel.asfedash.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.galnevel.asfedash.api.ClientData;
import com.google.common.io.Closeables;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StorageImpl extends ContextWrapper implements Storage {

    public StorageImpl(Context base) {
        super(base);
    }

    @Override
    public void invalidate() {
        deleteFile(CLIENT_DATA_FILENAME);
    }

    @Override
    public ClientData getClientData(String accountName, long beforeTimestampMs) {
        return readCachedObject(CLIENT_DATA_FILENAME, accountName, beforeTimestampMs, ClientData.class);
    }

    @Override
    public void setClientData(String accountName, long untilTimestampMs, ClientData clientData) {
        writeCachedObject(CLIENT_DATA_FILENAME, accountName, untilTimestampMs, clientData);
    }

    /**
     * The header must be read in the same order writeCachedObject writes it: int hash, then long
     * expiry.
     */
    private <T> T readCachedObject(String filename, String accountName, long beforeTimestampMs, Class<T> expected) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = openFileInput(filename);
            ois = new ObjectInputStream(fis);
            int accountNameHash = ois.readInt();
            long cachedUntilMs = ois.readLong();
            // Expiry is strict. Data saved until 1000 and read with a timestamp of 1000 counts as
            // stale and is deleted.
            if (accountNameHash == accountName.hashCode() && cachedUntilMs > beforeTimestampMs) {
                // A stored object of another type fails the cast. That exception is caught below,
                // logged, and the file is then deleted.
                return expected.cast(ois.readObject());
            }
        } catch (FileNotFoundException ignored) {
        } catch (Throwable t) {
            // Any other failure, such as a corrupt or truncated stream or an unknown class, is
            // logged and falls through to the delete.
            Log.e(LOG_TAG, "Failed to read cached " + expected.getSimpleName() + " from " + filename, t);
        } finally {
            Closeables.closeQuietly(ois);
            // Also closes the file when its header could not be read and ois was never made.
            Closeables.closeQuietly(fis);
        }
        // missing, stale, foreign or unreadable cache entries are discarded
        deleteFile(filename);
        return null;
    }

    private void writeCachedObject(String filename, String accountName, long untilTimestampMs, Object object) {
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any earlier file, whichever account wrote it.
            oos = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
            oos.writeInt(accountName.hashCode());
            oos.writeLong(untilTimestampMs);
            oos.writeObject(object);
        } catch (Throwable t) {
            // A failure partway can leave a partial file. The next read then fails on it and
            // deletes it.
            Log.e(LOG_TAG, "Failed to write cached " + object.getClass().getSimpleName() + " to " + filename, t);
        } finally {
            try {
                // A null stream, left null when opening failed, is skipped. Close errors are
                // swallowed so a write never throws to the caller.
                Closeables.close(oos, true);
            } catch (IOException ignored) {
            }
        }
    }

    private static final String LOG_TAG = "Storage";

    private static final String CLIENT_DATA_FILENAME = "client_data.bin";

}
