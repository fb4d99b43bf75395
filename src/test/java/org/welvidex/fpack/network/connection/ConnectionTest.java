/*
 * Checks that Connection numbers reliable sends 0, 1, 2 in send order, wraps plain data such as a
 * string in a ReliableMessage, and keeps only the first reliable send pending.
 */
package org.welvidex.fpack.network.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.Test;
import org.welvidex.fpack.network.ActionPlayedMessage;

public class ConnectionTest {

    @Test
    public void reliableSendsAreNumberedInOrderAndOnlyTheHeadIsPending() {
        Connection connection = new Connection();
        connection.setOutgoingQueue(new LinkedList<>());
        connection.setConnectionPoints(new ArrayList<>());
        ActionPlayedMessage first = new ActionPlayedMessage(1, 0x42, 0.5f, 2);
        ActionPlayedMessage third = new ActionPlayedMessage(2, 0x43, 0.5f, 3);

        connection.send(first, true);
        connection.send("lobby state", true);
        connection.send(third, true);
        connection.send("dice", false);

        // Three reliable sends give three queue entries; the unreliable dice send adds none here.
        assertEquals(3, connection.getOutgoingQueue().size());
        assertEquals(0, first.getSequenceNumber());
        ReliableMessage wrapped = (ReliableMessage) connection.getOutgoingQueue().get(1);
        assertEquals(1, wrapped.getSequenceNumber());
        assertEquals("lobby state", wrapped.getData());
        assertEquals(2, third.getSequenceNumber());
        // Later reliable sends wait behind the head instead of replacing it.
        assertSame(first, connection.getPendingMessage());
    }
}
