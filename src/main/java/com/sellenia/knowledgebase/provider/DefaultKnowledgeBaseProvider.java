/*
 * Builds the knowledge base document on start: it creates the knowledge base, attaches the
 * synchronizer and an optimising policy driven by the scheduler, and runs the set-up. Only then
 * does it publish the document to the registered dependents and tell the listeners. A dependent
 * that registers later gets the current document at once. stop detaches the policy, warns the
 * listeners, then disposes and forgets the document.
 */
package com.sellenia.knowledgebase.provider;

import com.sellenia.activity.Scheduler;
import com.sellenia.knowledgebase.imp.DefaultOptimizingPolicy;
import com.sellenia.knowledgebase.imp.KnowledgeBaseImp;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseDocumentImp;
import com.sellenia.synchronize.Synchronizer;

import java.util.ArrayList;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Creates the knowledge base and its document on start, runs the set-up on
 * it and hands it to the registered dependents; disposes it on stop.
 */
public class DefaultKnowledgeBaseProvider
    implements KnowledgeBaseProvider, Serviceable, Configurable, Startable
{
    private static Logger logger = Logger.getLogger(DefaultKnowledgeBaseProvider.class);

    private Scheduler scheduler;
    private Synchronizer synchronizer;
    private KnowledgeBaseSetUp setUp;

    /**
     * These three values are handed unchanged to DefaultOptimizingPolicy.
     */
    private int delayBefore;
    private int delayBetween;
    private int maxTime;

    private KnowledgeBaseDocumentImp document;
    private DefaultOptimizingPolicy policy;
    private ArrayList dependents = new ArrayList();
    private ArrayList listeners = new ArrayList();

    public void service(ServiceManager manager) throws ServiceException
    {
        scheduler = (Scheduler) manager.lookup(Scheduler.ROLE);
        synchronizer = (Synchronizer) manager.lookup(Synchronizer.ROLE);
        setUp = (KnowledgeBaseSetUp) manager.lookup(KnowledgeBaseSetUp.ROLE);
    }

    public void configure(Configuration configuration) throws ConfigurationException
    {
        Configuration kbConf = configuration.getChild("knowledgebase");
        // The defaults 30000, 2000 and 250 apply when the element is absent.
        delayBefore = kbConf.getChild("delayBefore").getValueAsInteger(30000);
        delayBetween = kbConf.getChild("delayBetween").getValueAsInteger(2000);
        maxTime = kbConf.getChild("maxTime").getValueAsInteger(250);
    }

    public void start()
    {
        // The document is fully set up before it is published, so dependents never see it
        // half-built.
        KnowledgeBaseDocumentImp kbDoc = new KnowledgeBaseDocumentImp(new KnowledgeBaseImp());
        kbDoc.setSynchronizer(synchronizer);
        policy = new DefaultOptimizingPolicy(kbDoc, scheduler, delayBefore, delayBetween, maxTime);
        kbDoc.setOptimizingPolicy(policy);
        setUp.setUp(kbDoc);
        // Publishing under the same lock as register means each dependent receives the document
        // exactly once: either here, or in register if it comes later.
        synchronized (this) {
            document = kbDoc;
            CollectionUtils.forAllDo(dependents, new SetKnowledgeBaseClosure(kbDoc));
        }
        // Listeners are called after the dependents have the document and outside the lock.
        for (int i = 0; i < listeners.size(); i++)
            ((KnowledgeBaseProviderListener) listeners.get(i)).knowledgeBaseDelivered();
        logger.info("Knowledge base delivered to " + dependents.size() + " dependents");
    }

    public void stop()
    {
        // The policy is detached before the document is disposed, and listeners are warned while
        // the document still exists.
        policy.setKnowledgeBaseDocument(null);
        for (int i = 0; i < listeners.size(); i++)
            ((KnowledgeBaseProviderListener) listeners.get(i)).aboutToClearKnowledgeBase();
        document.dispose();
        // Cleared so that a dependent registering after stop is not given the disposed document.
        document = null;
    }

    public synchronized void register(KnowledgeBaseDependent dependent)
    {
        dependents.add(dependent);
        // Late registrants receive the current document straight away.
        if (document != null)
            dependent.setKnowledgeBase(document);
    }

    public synchronized void unregister(KnowledgeBaseDependent dependent)
    {
        // The dependent keeps any knowledge base it was already given.
        dependents.remove(dependent);
    }

    public synchronized void register(KnowledgeBaseProviderListener listener)
    {
        listeners.add(listener);
    }
}
