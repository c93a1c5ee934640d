/*
 * Runs a database server configured by database.xml on a free port over a fresh temporary
 * directory, then drives it through remote clients built from conf/client.xml. Every client made
 * by client() is kept in clients so that stop() can shut it down before stopping the server and
 * deleting the store files. The tests cover each database operation, update notifications to a
 * second client through counter() and await(), the read-only rights of the "readers" group,
 * recovery from a backup of positions after a restart, and a raw text-encoded session read
 * straight off the socket.
 */
package com.sellenia.database.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellenia.Server;
import com.sellenia.TestConfig;
import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.DatabaseListener;
import com.sellenia.database.NodeData;
import com.sellenia.database.message.DatabaseOperationFailed;
import com.sellenia.document.NodeID;
import com.sellenia.io.text.TextByteChannelReader;
import com.sellenia.io.text.TextByteChannelWriter;
import com.sellenia.io.text.TextContext;
import com.sellenia.io.xmlcontext.XMLContextBuilder;
import com.sellenia.net.util.HandshakeUtil;
import com.sellenia.security.ContractManager;
import com.sellenia.security.Mandate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A server with the "db" protocol over a temporary store, and clients configured by conf/client.xml. */
public class RemoteDatabaseTest
{
    private Server server;
    private int port;
    private File dir;
    /**
     * Every client made by client() lands here, so each one is shut down even when a test fails
     * halfway.
     */
    private List clients = new ArrayList();

    @Before
    public void startServer() throws Exception
    {
        // The port is picked before startup because both the server configuration and every client
        // need it.
        port = TestConfig.freePort();
        dir = Files.createTempDirectory("db").toFile();
        server = start();
    }

    private Server start() throws Exception
    {
        // The array holds name and value pairs that fill the port and store path into
        // database.xml.
        Server started = TestConfig.start("database.xml", new String[] { "port", Integer.toString(port), "path", dir.getPath() });
        // Opening and closing one connection blocks until the server accepts, so no test races the
        // server's startup.
        open().close();
        return started;
    }

    private SocketChannel open() throws Exception
    {
        // Retries a refused connection: attempts 0 to 50 each sleep 100 ms and attempt 51
        // rethrows, so the server gets about five seconds.
        for (int i = 0; ; i++) {
            try {
                return SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
            }
            catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stop() throws Exception
    {
        // Clients are shut down before the server so they are not left talking to a closed port.
        for (int i = 0; i < clients.size(); i++)
            ((Database) clients.get(i)).shutdown();
        server.stop();
        // The store files are deleted first, since File.delete removes a directory only once it is
        // empty.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        dir.delete();
    }

    /** A client as conf/client.xml configures it, pointed at the test server's port. */
    private Database client(String group) throws Exception
    {
        DefaultRemoteDatabase db = new DefaultRemoteDatabase();
        db.configure(new DefaultConfigurationBuilder().buildFromFile("conf/client.xml"));
        // Set after configure, so the client targets the test server's port.
        db.setServerPort(port);
        // With a null group the mandate carries no group, which the contract checks below map to
        // the "default" group with "rw" on "db".
        if (group != null)
            db.mandate.setProperty("group", group);
        // Initialized last, after the configuration, port and mandate are in place.
        db.initialize();
        clients.add(db);
        return db;
    }

    private static List list(Object a, Object b)
    {
        // Copies into an ArrayList so the list handed to commitNodes is a mutable two-element
        // list.
        return new ArrayList(Arrays.asList(new Object[] { a, b }));
    }

    private static int[] counter(Database db)
    {
        // The one-element array is both the counter and the monitor shared by the listener thread
        // and await().
        final int[] updates = new int[1];
        db.addDatabaseListener(new DatabaseListener() {
            public void databaseUpdated(Database d) {
                synchronized (updates) {
                    updates[0]++;
                    updates.notifyAll();
                }
            }
        });
        return updates;
    }

    private static void await(int[] updates, int count) throws Exception
    {
        synchronized (updates) {
            // wait(100) releases the monitor so the listener can count; the loop gives up after
            // 100 waits, about ten seconds, and the assertion then reports the shortfall.
            for (int i = 0; updates[0] < count && i < 100; i++)
                updates.wait(100);
            assertEquals(count, updates[0]);
        }
        Thread.sleep(300); // the client sends a new LISTEN request after each notification
    }

    @Test
    public void remoteDatabaseDoesEveryOperation() throws Exception
    {
        Database db = client(null);
        // A new store starts at version 0 and reports data format 2.
        assertEquals(0, db.getCurrentVersion());
        assertEquals(2, db.getDataFormatVersion());
        assertTrue(db.getDatabaseID() > 0);

        NodeID id = db.createNodeID();
        List ids = db.createNodeIDs(2);
        // The batch continues from the single id, for example id 5 gives 6 and 7.
        assertEquals(Arrays.asList(new NodeID[] { new NodeID(id.getID() + 1), new NodeID(id.getID() + 2) }), ids);
        // Each commit returns the new store version: 1 for the first and 2 for the second.
        assertEquals(1, db.commitNodes(list(new NodeData(id, 0, "one".getBytes()), new NodeData((NodeID) ids.get(0), 0, "two".getBytes())), null));
        assertEquals(2, db.commitNodes(list(new NodeData(id, 0, "three".getBytes()), new NodeData((NodeID) ids.get(0), 0, "four".getBytes())), null));
        assertEquals(2, db.getCurrentVersion());
        assertEquals(2, db.getNodeVersion(id));

        NodeData data = db.loadNodeData(id);
        assertEquals(id, data.getNodeID());
        assertEquals("three", new String(data.getNodeData()));
        // Asking for version 1 returns the data of the first commit, "one", not the current
        // "three".
        assertEquals("one", new String(db.loadNodeData(id, 1).getNodeData()));
        // a node without data at that version is left out of list loads
        List loaded = db.loadNodeData(list(ids.get(1), id), 1, null);
        // ids.get(1) was never committed, so only id comes back, with its version-1 data.
        assertEquals(1, loaded.size());
        assertEquals(1, ((NodeData) loaded.get(0)).getNodeVersion());

        // lockDatabase marks the lock with the file lock.edb in the store directory, and
        // unlockDatabase removes it.
        File lock = new File(dir, "lock.edb");
        db.lockDatabase(null);
        assertTrue(lock.exists());
        db.unlockDatabase();
        assertFalse(lock.exists());

        // Rolling back to version 1 adds version 3 carrying the data of version 1 rather than
        // going back to 1.
        db.rollBack(1);
        assertEquals(3, db.getCurrentVersion());
        assertEquals("one", new String(db.loadNodeData(id).getNodeData()));

        // Here resetDatabase returns 1 and puts the store back at version 0 without leaving it
        // locked.
        assertEquals(1, db.resetDatabase());
        assertEquals(0, db.getCurrentVersion());
        assertFalse("reset left the store locked", lock.exists());
    }

    @Test
    public void otherClientsHearCommitsAndRollbacks() throws Exception
    {
        Database writer = client(null);
        Database listener = client(null);
        // The first call opens the listener's connection.
        listener.getCurrentVersion();
        Thread.sleep(300); // the LISTEN request follows the connection's opening
        // The counter is attached only after that connection is listening.
        int[] updates = counter(listener);

        NodeID id = writer.createNodeID();
        writer.commitNodes(list(new NodeData(id, 0, "a".getBytes()), new NodeData(writer.createNodeID(), 0, "b".getBytes())), null);
        // Each commit, rollback and reset by the writer gives the listener exactly one
        // notification, so the count goes 1, 2, 3.
        await(updates, 1);
        writer.rollBack(0);
        await(updates, 2);
        writer.resetDatabase();
        await(updates, 3);
    }

    @Test
    public void readersCanReadButNotWrite() throws Exception
    {
        Database writer = client(null);
        NodeID id = writer.createNodeID();
        writer.commitNodes(list(new NodeData(id, 0, "a".getBytes()), new NodeData(writer.createNodeID(), 0, "b".getBytes())), null);

        Database reader = client("readers");
        // The reader sees version 1 and the data from the writer's single commit.
        assertEquals(1, reader.getCurrentVersion());
        assertEquals("a", new String(reader.loadNodeData(id).getNodeData()));
        // A commit from the "readers" group must fail with DatabaseException.
        try {
            reader.commitNodes(list(new NodeData(id, 0, "c".getBytes()), new NodeData(id, 0, "d".getBytes())), null);
            fail("a reader committed");
        }
        catch (DatabaseException e) {
        }
        // Creating a node id counts as a write too and is refused as well.
        try {
            reader.createNodeID();
            fail("a reader created an id");
        }
        catch (DatabaseException e) {
        }
        // The writer still reads "a", so the refused commit left nothing behind.
        assertEquals("a", new String(writer.loadNodeData(id).getNodeData()));

        // The same rights are then checked directly on the server's ContractManager.
        ContractManager contracts = (ContractManager) server.getServiceManager().lookup(ContractManager.ROLE);
        Properties mandate = new Properties();
        assertTrue(contracts.getContract(mandate).hasPrivilege("db", "rw"));
        assertEquals(new java.util.HashSet(Arrays.asList(new String[] { "default" })), contracts.getContract(mandate).getGroups());
        mandate.setProperty("group", "readers");
        assertFalse(contracts.getContract(mandate).hasPrivilege("db", "rw"));
        assertTrue(contracts.getContract(mandate).hasPrivilege("db", "r"));
        // The "readers" group holds exactly one privilege, read on "db".
        assertEquals(1, contracts.getContract(mandate).getPrivileges("readers").size());
        // An unknown group gets not even read access.
        mandate.setProperty("group", "nobody");
        assertFalse(contracts.getContract(mandate).hasPrivilege("db", "r"));
    }

    @Test
    public void storeSurvivesRestart() throws Exception
    {
        Database db = client(null);
        NodeID id = db.createNodeID();
        db.commitNodes(list(new NodeData(id, 0, "kept".getBytes()), new NodeData(db.createNodeID(), 0, "b".getBytes())), null);
        // a commit that stopped halfway leaves the backup of the positions before it
        byte[] positions = Files.readAllBytes(new File(dir, "current.edb").toPath());
        // This one-node commit is the one treated as stopped halfway once the older positions are
        // written back as current.bak.
        db.commitNodes(new ArrayList(Arrays.asList(new Object[] { new NodeData(id, 0, "halfway".getBytes()) })), null);
        server.stop();
        // The backup is written while the server is down, so the restarted server finds it at
        // startup.
        Files.write(new File(dir, "current.bak").toPath(), positions);
        server = start();

        Database again = client(null);
        // After the restart the store reports version 2, yet the node holds "kept", the value
        // before the halfway commit.
        assertEquals(2, again.getCurrentVersion());
        assertEquals("kept", new String(again.loadNodeData(id).getNodeData()));
        // Ids id and id + 1 were handed out before the restart, so the next one is id + 2.
        assertEquals(id.getID() + 2, again.createNodeID().getID());
    }

    @Test
    public void textSessionGetsTextReplies() throws Exception
    {
        SocketChannel channel = open();
        try {
            // The handshake asks for the "db" protocol version 1 with the "text" encoding and a
            // 1000 timeout.
            assertTrue(HandshakeUtil.shakeHands(channel, "db", 1, "text", "sellenia", new Mandate(), 1000));
            // A text request reads as the class name, a request number of 7 and an empty argument
            // list.
            channel.write(ByteBuffer.wrap("<com.sellenia.database.message.GetCurrentVersion 7 <>>".getBytes("UTF-8")));
            String expected = "<com.sellenia.database.message.DatabaseReply 7 <Integer 0>>";
            StringBuffer reply = new StringBuffer();
            ByteBuffer buffer = ByteBuffer.allocate(256);
            // Reads until the reply is as long as the expected text or read returns 0 or -1.
            while (reply.length() < expected.length() && channel.read(buffer) > 0) {
                // position() is the number of bytes this read put into the buffer.
                reply.append(new String(buffer.array(), 0, buffer.position(), "UTF-8"));
                buffer.clear();
            }
            assertEquals(expected, reply.toString().trim());
            String sniffed = "";
            // Polls log/sniff.txt up to 50 times at 100 ms, since the reply may reach the client
            // before it appears there.
            for (int i = 0; !sniffed.contains("DatabaseReply 7") && i < 50; i++, Thread.sleep(100))
                sniffed = new String(Files.readAllBytes(new File("log/sniff.txt").toPath()), "UTF-8");
            assertTrue(sniffed.contains("GetCurrentVersion 7") && sniffed.contains("DatabaseReply 7"));
        }
        finally {
            channel.close();
        }

        // a quote or backslash in a string survives the text encoding
        TextContext context = XMLContextBuilder.build("database_context.xml", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TextByteChannelWriter writer = new TextByteChannelWriter(context, Channels.newChannel(out));
        writer.writeObject(new DatabaseOperationFailed(8, "say \"hi\" \\"));
        // Flushing first makes sure the bytes read back below hold the whole object.
        writer.flush();
        TextByteChannelReader reader = new TextByteChannelReader(context, Channels.newChannel(new ByteArrayInputStream(out.toByteArray())));
        assertEquals("say \"hi\" \\", ((DatabaseOperationFailed) reader.readNextObject()).getMessage());
    }
}
