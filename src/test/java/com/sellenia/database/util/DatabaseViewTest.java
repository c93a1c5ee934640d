/*
 * Tests DatabaseView objects from a server's DatabaseViewService over a temporary store, and from
 * a second Server started from conf/client.xml that connects to the first on its port. Views bind
 * Item graphs by name, commit them as numbered versions, and other views read or update them.
 * startServer creates the store server. stop stops the client instance and its Database, then the
 * server, then deletes the whole temporary tree. A test that stops the server sets the field to
 * null, so stop skips it.
 */
package com.sellenia.database.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellenia.Server;
import com.sellenia.TestConfig;
import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.DatabaseView;
import com.sellenia.database.DatabaseViewService;
import com.sellenia.database.UpToDateDatabaseViewProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Views of the DatabaseViewService of a server with a local store in dir/db, and of a client instance. */
public class DatabaseViewTest
{
    /** The type of the test context (view_context.xml). */
    public static class Item
    {
        int number;
        String name;
        /**
         * Links items into chains, so binding one item also stores the items it reaches.
         */
        Item next;
    }

    private Server server;
    /**
     * Null until startClient, which is why stop checks it.
     */
    private Server client;
    private int port;
    private File dir;

    @Before
    public void startServer() throws Exception
    {
        port = TestConfig.freePort();
        dir = Files.createTempDirectory("view").toFile();
        server = TestConfig.start("database.xml", new String[] { "port", Integer.toString(port), "path", new File(dir, "db").getPath() });
    }

    @After
    public void stop() throws Exception
    {
        if (client != null) {
            // The client Server is stopped first, then its Database service is shut down.
            client.stop();
            ((Database) client.getServiceManager().lookup(Database.ROLE)).shutdown();
        }
        if (server != null)
            server.stop();
        delete(dir);
    }

    private static void delete(File file)
    {
        // listFiles gives null for a plain file, which ends the recursion.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }

    private static DatabaseViewService service(Server server) throws Exception
    {
        return (DatabaseViewService) server.getServiceManager().lookup(DatabaseViewService.ROLE);
    }

    private static Item item(int number, String name, Item next)
    {
        Item item = new Item();
        item.number = number;
        item.name = name;
        item.next = next;
        return item;
    }

    /**
     * Expects a two-item chain whose second item is always "two", 2, with nothing after it.
     */
    private static void assertItems(Object first, String name, int number)
    {
        Item item = (Item) first;
        assertEquals(name, item.name);
        assertEquals(number, item.number);
        assertEquals("two", item.next.name);
        assertEquals(2, item.next.number);
        assertNull(item.next.next);
    }

    /** A view of the instance of conf/client.xml, with the test port and context. */
    private Server startClient() throws Exception
    {
        // Edits the configuration text: every occurrence of 8548 becomes the test port, and the
        // context file name is swapped.
        String xml = new String(Files.readAllBytes(Paths.get("conf/client.xml")), "UTF-8")
            .replace("8548", Integer.toString(port)).replace("database_view_context.xml", "view_context.xml");
        client = new Server(new DefaultConfigurationBuilder().build(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        client.start();
        return client;
    }

    @Test
    public void viewsCommitReadAndFollowObjectGraphs() throws Exception
    {
        DatabaseViewService service = service(server);
        DatabaseView view = service.getDatabaseView();
        // getDatabaseView returns one shared view until resetDatabaseView; createDatabaseView
        // gives a new one on each call.
        assertSame(view, service.getDatabaseView());
        Item first = item(1, "one", item(2, "two", null));
        view.bind("first", first);
        // A 40000-character name checks that a large string survives commit and load. Both
        // bindings go into the single version 1.
        String longName = new String(new char[40000]).replace('\0', 'x');
        view.bind("long", item(4, longName, item(2, "two", null)));
        assertEquals(1, view.commit(false, null));

        DatabaseView other = service.createDatabaseView();
        assertNotSame(view, other);
        assertItems(other.lookup("first"), "one", 1);
        assertItems(other.lookup("long"), longName, 4);
        service.resetDatabaseView();
        assertNotSame(view, service.getDatabaseView());

        startClient();
        DatabaseView remote = service(client).createDatabaseView();
        // The remote view starts at version 1, the server view's commit.
        assertEquals(1, remote.getVersion());
        Item read = (Item) remote.lookup("first");
        assertItems(read, "one", 1);
        // The already bound object is changed and committed again, giving version 2.
        first.name = "uno";
        assertEquals(2, view.commit(false, null));
        // update refreshes objects already loaded: read now shows "uno" without another lookup.
        remote.update(false, null);
        assertEquals(2, remote.getVersion());
        assertItems(read, "uno", 1);

        // This view follows commits by itself; the loop below polls up to five seconds for seen to
        // change.
        DatabaseView followed = ((UpToDateDatabaseViewProvider) client.getServiceManager().lookup(UpToDateDatabaseViewProvider.ROLE)).getDatabaseView();
        Item seen = (Item) followed.lookup("first");
        Thread.sleep(300); // the client sends a new LISTEN request after each notification
        first.number = 3;
        assertEquals(3, view.commit(false, null));
        for (int i = 0; seen.number != 3 && i < 50; i++)
            Thread.sleep(100);
        assertItems(seen, "uno", 3);
        assertEquals(3, followed.getVersion());
    }

    @Test
    public void rollBackAndResetKeepTheIndex() throws Exception
    {
        DatabaseViewService service = service(server);
        DatabaseView view = service.getDatabaseView();
        Item first = item(1, "one", item(2, "two", null));
        view.bind("first", first);
        view.commit(false, null);
        first.name = "uno";
        view.commit(false, null);
        try {
            // The store has only versions 1 and 2, so rolling back to 3 fails.
            view.rollBack(3);
            fail("rolled back to a version the store has not");
        }
        catch (DatabaseException e) {
        }

        // Rollback adds version 3 with the content of version 1, so the next commit is version 4.
        view.rollBack(1);
        assertEquals(3, view.getVersion());
        assertItems(view.lookup("first"), "one", 1);
        view.bind("second", item(4, "four", null));
        assertEquals(4, view.commit(false, null));
        DatabaseView other = service.createDatabaseView();
        assertItems(other.lookup("first"), "one", 1);
        assertEquals("four", ((Item) other.lookup("second")).name);

        // After the reset the store is at version 0. other is reset too before it binds, so its
        // commit becomes version 1 of the emptied store.
        view.resetDatabase();
        assertEquals(0, view.getVersion());
        other.resetView();
        other.bind("third", item(2, "two", null));
        assertEquals(1, other.commit(false, null));
        view.update(false, null);
        assertEquals("two", ((Item) view.lookup("third")).name);
    }

    @Test
    public void maintenanceToolRollsTheStoreBack() throws Exception
    {
        DatabaseView view = service(server).getDatabaseView();
        Item first = item(1, "one", item(2, "two", null));
        view.bind("first", first);
        view.commit(false, null);
        first.name = "uno";
        view.commit(false, null);
        server.stop();
        // Nulled so stop does not stop it a second time.
        server = null;

        InputStream context = getClass().getResourceAsStream("/view_context.xml");
        // The tool runs in dir and reads the context file from there.
        Files.copy(context, new File(dir, DefaultDatabaseViewService.CONTEXT).toPath());
        // Runs MaintenanceTool in a separate JVM with the same classpath and dir as working
        // directory, passing version 1. Error output is merged into the output that is read.
        Process tool = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), MaintenanceTool.class.getName(), "1" }).directory(dir).redirectErrorStream(true).start();
        // The \A delimiter makes the whole output a single token.
        String output = new Scanner(tool.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(output, 0, tool.waitFor());
        assertTrue(output, output.contains("The current version of the database is: 2"));
        assertTrue(output, output.contains("Database version was rollbacked to 1, the new version is: 3"));

        // Restarts on the same store, which now holds the rolled-back "one".
        server = TestConfig.start("database.xml", new String[] { "port", Integer.toString(port), "path", new File(dir, "db").getPath() });
        assertItems(service(server).getDatabaseView().lookup("first"), "one", 1);
    }
}
