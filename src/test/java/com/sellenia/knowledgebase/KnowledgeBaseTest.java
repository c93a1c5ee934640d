/*
 * Starts a server from knowledgebase.xml, takes its view pool and receives the knowledge base
 * document through a dependent registered with the provider. Changes go in as transactions;
 * commit() wraps one operation, requests the commit and blocks until the transaction is ready.
 * Recorder turns view and fact events into short strings such as "+a/red", and its await() lets a
 * test block until enough events arrive. The tests cover fact, properties, joint and value group
 * views, sharing and collection of pooled views, listener removal, undo, optimization of a large
 * insert and stopping with a full transaction queue.
 */
package com.sellenia.knowledgebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sellenia.Server;
import com.sellenia.TestConfig;
import com.sellenia.geometry.Area;
import com.sellenia.geometry.Point;
import com.sellenia.geometry.Polygon;
import com.sellenia.knowledgebase.factory.FactViewSetup;
import com.sellenia.knowledgebase.factory.JointViewSetup;
import com.sellenia.knowledgebase.factory.PropertiesViewSetup;
import com.sellenia.knowledgebase.factory.ValueGroupViewSetup;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGrouping;
import com.sellenia.knowledgebase.imp.KnowledgeBaseImp;
import com.sellenia.knowledgebase.imp.KnowledgeBaseSubset;
import com.sellenia.knowledgebase.pool.KnowledgeBaseViewPool;
import com.sellenia.knowledgebase.provider.KnowledgeBaseDependent;
import com.sellenia.knowledgebase.provider.KnowledgeBaseProvider;
import com.sellenia.knowledgebase.transaction.AddChain;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;
import com.sellenia.knowledgebase.transaction.RemoveChain;
import com.sellenia.knowledgebase.value.AreaValue;
import com.sellenia.knowledgebase.value.StringValue;
import com.sellenia.knowledgebase.value.UniqueValue;
import com.sellenia.knowledgebase.variable.DiscreteVariable;
import com.sellenia.knowledgebase.view.ProxyKnowledgeBaseView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KnowledgeBaseTest
{
    private Server server;
    private KnowledgeBaseViewPool pool;
    private KnowledgeBaseDocument kb;

    /**
     * Discrete variables built by name, shared by every fact and view in the tests.
     */
    private Variable name = new DiscreteVariable("name");
    private Variable colour = new DiscreteVariable("colour");
    private Variable code = new DiscreteVariable("code");

    @Before
    public void startServer() throws Exception
    {
        server = TestConfig.start("knowledgebase.xml", new String[0]);
        pool = (KnowledgeBaseViewPool) server.getServiceManager().lookup(KnowledgeBaseViewPool.ROLE);
        KnowledgeBaseProvider provider = (KnowledgeBaseProvider) server.getServiceManager().lookup(KnowledgeBaseProvider.ROLE);
        // kb is set only through this callback, and the tests rely on it having run by the time
        // they use kb.
        provider.register(new KnowledgeBaseDependent() {
            public void setKnowledgeBase(KnowledgeBaseDocument document) {
                kb = document;
            }
        });
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Records what a view or the knowledge base tells its listener. */
    static class Recorder implements KnowledgeBaseViewListener, FactListener
    {
        /**
         * Events in arrival order as strings: a sign followed by the values.
         */
        List events = new ArrayList();

        /**
         * Joins the tuple's values with "/", so the tuple (a, red) added becomes "+a/red";
         * notifyAll wakes a thread in await().
         */
        private synchronized void record(String sign, Tuple tuple) {
            StringBuffer text = new StringBuffer(sign);
            for (int i = 0; i < tuple.size(); i++)
                text.append(i == 0 ? "" : "/").append(tuple.getValue(i));
            events.add(text.toString());
            notifyAll();
        }
        public void tupleAdded(KnowledgeBaseView view, Tuple tuple) {
            record("+", tuple);
        }
        public void tupleRemoved(KnowledgeBaseView view, Tuple tuple) {
            record("-", tuple);
        }
        public void tupleChanged(KnowledgeBaseView view, Tuple tuple, Value[] oldValues) {
            record("~", tuple);
        }
        /**
         * Fact events carry only the value of the first assignment in the chain, so adding c/red
         * records "+c".
         */
        public synchronized void factAdded(KnowledgeBaseSubset subset, AssignmentChain chain) {
            events.add("+" + chain.getAssignment().getValue());
            notifyAll();
        }
        public synchronized void factRemoved(KnowledgeBaseSubset subset, AssignmentChain chain) {
            events.add("-" + chain.getAssignment().getValue());
            notifyAll();
        }
        /**
         * Waits at most 50 times 100 ms and returns whatever was recorded, so a shortfall shows up
         * as the full list in the assertion.
         */
        synchronized String await(int count) throws InterruptedException {
            for (int i = 0; events.size() < count && i < 50; i++)
                wait(100);
            return events.toString();
        }
    }

    private AssignmentChain fact(Variable var1, Value value1, Variable var2, String value2)
    {
        // Builds the chain var1 = value1 followed by var2 = value2.
        return new AssignmentChain(var1, value1, new AssignmentChain(var2, new StringValue(value2)));
    }

    private AssignmentChain fact(String nameValue, String colourValue)
    {
        return fact(name, new StringValue(nameValue), colour, colourValue);
    }

    private KnowledgeBaseTransaction commit(KnowledgeBaseOperation operation)
    {
        // Blocks in waitUntilReady and returns the transaction so callers can undo it or read its
        // data.
        KnowledgeBaseTransaction tx = kb.createTransaction();
        tx.addOperation(operation);
        tx.requestCommit();
        tx.waitUntilReady();
        return tx;
    }

    @Test
    public void factViewFollowsTransactionsAndUndo() throws Exception
    {
        KnowledgeBaseView view = pool.createView(new FactViewSetup(null, new Variable[] { name, colour }));
        Recorder recorder = new Recorder();
        view.addListener(recorder);
        // Both adds share one transaction and are heard in the order they were added.
        KnowledgeBaseTransaction tx = kb.createTransaction();
        tx.addOperation(new AddChain(fact("a", "red")));
        tx.addOperation(new AddChain(fact("b", "blue")));
        tx.requestCommit();
        assertEquals("[+a/red, +b/blue]", recorder.await(2));
        KnowledgeBaseTransaction removal = commit(new RemoveChain(fact("a", "red")));
        assertEquals("[+a/red, +b/blue, -a/red]", recorder.await(3));
        assertEquals(1, view.size());
        // Undoing the removal puts a/red back in and the view grows to 2 again.
        removal.undo();
        assertEquals("[+a/red, +b/blue, -a/red, +a/red]", recorder.await(4));
        assertEquals(2, view.size());

        // a removed fact listener hears no more; a fact with an area value can be removed
        Recorder factRecorder = new Recorder();
        // Registered with null as subset, the same argument used to remove the listener.
        kb.addFactListener(null, factRecorder);
        commit(new AddChain(fact("c", "red")));
        assertEquals("[+c]", factRecorder.await(1));
        kb.removeFactListener(null, factRecorder);
        Area area = new Area(new Polygon(Arrays.asList(new Point[] { new Point(0, 0), new Point(1, 0), new Point(0, 1) })));
        commit(new AddChain(fact(name, new AreaValue(area), colour, "green")));
        // The removal uses a separate Area built from the first, so the fact is matched by an
        // equal value, not by the same object.
        commit(new RemoveChain(fact(name, new AreaValue(new Area(area)), colour, "green")));
        // The fact view hears c and both area events, while factRecorder, removed before them,
        // still holds only "+c".
        assertEquals("[+a/red, +b/blue, -a/red, +a/red, +c/red, +" + area + "/green, -" + area + "/green]", recorder.await(7));
        assertEquals("[+c]", factRecorder.events.toString());
    }

    @Test
    public void propertiesViewFollowsUniqueValues() throws Exception
    {
        KnowledgeBaseView view = pool.createView(new PropertiesViewSetup(null, new Variable[] { name, colour }, new boolean[] { true, false }));
        // The proxy is given the real view and passes its events on to the recorder added to the
        // proxy.
        ProxyKnowledgeBaseView proxy = new ProxyKnowledgeBaseView(new Variable[] { name, colour });
        proxy.setRealView(view);
        Recorder recorder = new Recorder();
        proxy.addListener(recorder);
        // With true the unique value is persistent; the wait is for its first tuple, "+u/", before
        // properties are set.
        UniqueValue unique = kb.getUnique(name, new StringValue("u"), true);
        recorder.await(1);
        kb.setProperty(unique, colour, new StringValue("red"));
        kb.setProperty(unique, colour, new StringValue("blue"));
        // Each property change comes as a "~" event with the new colour, first red and then blue.
        assertEquals("[+u/, ~u/red, ~u/blue]", recorder.await(3));
        assertTrue(unique.isPersistent());
        assertFalse(kb.getUnique(name, new StringValue("v"), false).isPersistent());
    }

    @Test
    public void jointViewJoinsTwoViews() throws Exception
    {
        FactViewSetup names = new FactViewSetup(null, new Variable[] { name, colour });
        FactViewSetup codes = new FactViewSetup(null, new Variable[] { colour, code });
        commit(new AddChain(fact("a", "red")));
        commit(new AddChain(fact(colour, new StringValue("red"), code, "1")));
        // Joins on colour, so tuples read colour, name, code.
        KnowledgeBaseView joint = pool.createView(new JointViewSetup(names, codes, new Variable[] { colour }, null));
        Recorder recorder = new Recorder();
        joint.addListener(recorder);
        commit(new AddChain(fact("b", "red")));
        commit(new AddChain(fact("c", "blue")));
        commit(new AddChain(fact(colour, new StringValue("blue"), code, "2")));
        // Trace: a and b are red and red has code 1, giving red/a/1 and red/b/1; c is blue and
        // joins only once blue gets code 2, giving blue/c/2.
        assertEquals("[+red/a/1, +red/b/1, +blue/c/2]", recorder.await(3));

        // equal setups share one view, other setups do not
        assertSame(pool.createView(names).getTuples(), pool.createView(new FactViewSetup(null, new Variable[] { name, colour })).getTuples());
        // The pool hands back the same tuples for equal setups and different ones for different
        // setups.
        assertNotSame(pool.createView(names).getTuples(), pool.createView(codes).getTuples());

        // a dropped view is collected even if its listener was not removed
        KnowledgeBaseView dropped = pool.createView(codes);
        dropped.addListener(new Recorder());
        WeakReference reference = new WeakReference(dropped);
        dropped = null;
        // Up to 50 rounds of gc at 100 ms before the reference must be cleared.
        for (int i = 0; reference.get() != null && i < 50; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull(reference.get());
    }

    @Test
    public void valueGroupViewFollowsMoves() throws Exception
    {
        // The grouping is made for colour under the variable's own name.
        ValueGrouping grouping = kb.createGrouping(colour.getName(), colour);
        ValueGroup warm = grouping.createGroup("warm");
        ValueGroup cold = grouping.createGroup("cold");
        ValueGroup all = grouping.createGroup("all");
        // "all" holds warm and cold as subgroups, so its view covers both.
        all.addSubGroup(warm);
        all.addSubGroup(cold);
        warm.include(new StringValue("red"));
        cold.include(new StringValue("blue"));
        commit(new AddChain(fact("a", "red"))); // after the includes in the queue
        // The view shows the values of the warm group.
        KnowledgeBaseView view = pool.createView(new ValueGroupViewSetup(colour, "warm"));
        Recorder recorder = new Recorder();
        view.addListener(recorder);
        grouping.moveValue(warm, cold, new StringValue("red"));
        grouping.moveValue(cold, warm, new StringValue("blue"));
        // Trace: red starts in warm (+red), moves to cold (-red), then blue moves into warm
        // (+blue).
        assertEquals("[+red, -red, +blue]", recorder.await(3));

        // a value moved within a viewed group leaves it when it leaves its new subgroup
        Recorder both = new Recorder();
        pool.createView(new ValueGroupViewSetup(colour, "all")).addListener(both);
        // Blue moves from warm to cold, still inside "all"; excluding it from cold then takes it
        // out of "all", so the last event is -blue.
        grouping.moveValue(warm, cold, new StringValue("blue"));
        cold.exclude(new StringValue("blue"));
        String events = both.await(3);
        assertTrue(events, events.endsWith(", -blue]"));
    }

    @Test
    public void optimizingKeepsTheFacts() throws Exception
    {
        KnowledgeBaseTransaction tx = kb.createTransaction();
        for (int i = 0; i < 300; i++)
            tx.addOperation(new AddChain(fact("n" + i, "c" + i % 3)));
        tx.requestCommit();
        // Checked right after the commit request, when the base is not yet optimized.
        assertEquals(-1, optimizedSize());
        int size = -1;
        // Polls up to 100 times at 100 ms until optimization has finished.
        for (int i = 0; i < 100 && size < 0; i++) {
            Thread.sleep(100);
            size = optimizedSize();
        }
        // The tree size must be positive and below 600, and all 300 facts must still show in a
        // fact view.
        assertTrue(size > 0 && size < 600);
        assertEquals(300, pool.createView(new FactViewSetup(null, new Variable[] { name, colour })).size());
    }

    /** Returns the tree size of the knowledge base, or -1 while it is not optimized. */
    private int optimizedSize()
    {
        // The operation runs inside a transaction on the base and passes its result back through
        // setData: first the size, then -1 if any subset is not optimized.
        return ((Integer) commit(new KnowledgeBaseOperation() {
            public void perform(KnowledgeBase base, KnowledgeBaseTransaction tx) {
                KnowledgeBaseImp imp = (KnowledgeBaseImp) base;
                tx.setData(new Integer(imp.size()));
                for (Iterator iter = imp.getSubsets(null, true).iterator(); iter.hasNext(); )
                    if (!((KnowledgeBaseSubset) iter.next()).isOptimized())
                        tx.setData(new Integer(-1));
            }
        }).getData()).intValue();
    }

    @Test(timeout = 30000)
    public void stopWaitsForQueuedTransactions() throws Exception
    {
        for (int i = 0; i < 2000; i++)
            kb.add(fact("n" + i, "red"));
        // The loaded server is kept aside and a fresh one takes the field, so the After method
        // stops the new one.
        final Server full = server;
        server = TestConfig.start("knowledgebase.xml", new String[0]);
        // Stopping runs on a daemon thread joined for ten seconds, so a hang fails the assertion
        // instead of blocking the test.
        Thread stop = new Thread() {
            public void run() {
                full.stop();
            }
        };
        stop.setDaemon(true);
        stop.start();
        stop.join(10000);
        assertFalse(stop.isAlive());
        // a transaction after the worker thread has ended still runs
        Thread.sleep(500);
        // kb still refers to the stopped server's document, because only the first server's
        // provider was given the dependent.
        commit(new AddChain(fact("late", "red")));
    }
}
