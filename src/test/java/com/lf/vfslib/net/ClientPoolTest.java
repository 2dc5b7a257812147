package com.lf.vfslib.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lf.commons.lang.ManagedObject;

import java.util.Date;

import org.junit.jupiter.api.Test;

class ClientPoolTest {

    /** A pooled client that only records its disconnection. */
    static class Client implements ClientWrapper {
        final String id;
        boolean disconnected;

        Client(String id) {
            this.id = id;
        }

        @Override
        public String getURLID() {
            return id;
        }

        @Override
        public boolean disconnectClient() {
            disconnected = true;
            return true;
        }
    }

    @Test
    void addedClientsAreLockedUntilUnlocked() {
        ClientPool pool = ClientPool.getSharedInstance();
        Client client = new Client("test://locking@host");
        pool.addClient(client);

        assertNull(pool.getFreeClient("test://locking@host"));
        assertFalse(pool.hasSharedInstance("test://locking@host"));
        assertTrue(pool.unlockClient(client));
        assertFalse(pool.unlockClient(client));
        assertNull(pool.getFreeClient("test://other@host"));
        assertSame(client, pool.getFreeClient("test://locking@host"));
        assertNull(pool.getFreeClient("test://locking@host"));
        assertTrue(pool.debugPrint().contains("test://locking@host"));
        pool.unlockClient(client);
    }

    @Test
    void releaseDropsOnlyFreeClientsAndStrategyOnlyExpiredOnes() {
        ClientPool pool = ClientPool.getSharedInstance();
        Client locked = new Client("test://release@host");
        Client free = new Client("test://release@host");
        Client fresh = new Client("test://strategy@host");
        Client expired = new Client("test://strategy@host");
        for (Client client : new Client[] { locked, free, fresh, expired }) {
            pool.addClient(client);
        }
        pool.unlockClient(free);
        pool.unlockClient(fresh);
        pool.unlockClient(expired);

        pool.release("test://release@host");
        assertTrue(free.disconnected);
        assertFalse(locked.disconnected);

        for (ManagedObject managed : pool.getRegisteredObjects()) {
            if (managed.object == expired) {
                managed.lastRequest = new Date(System.currentTimeMillis() - 11 * 60000L);
            }
        }
        pool.releaseByStrategy();
        assertTrue(expired.disconnected);
        assertFalse(fresh.disconnected);
        assertSame(fresh, pool.getFreeClient("test://strategy@host"));
        assertEquals(2, countRegistered(pool, "test://"));
        pool.unlockClient(fresh);
        pool.unlockClient(locked);
        pool.releaseForced();
        assertTrue(locked.disconnected && fresh.disconnected);
    }

    private static int countRegistered(ClientPool pool, String prefix) {
        int count = 0;
        for (ManagedObject managed : pool.getRegisteredObjects()) {
            if (((ClientWrapper) managed.object).getURLID().startsWith(prefix)) count++;
        }
        return count;
    }
}
