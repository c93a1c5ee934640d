/*
 * Fronts a KnowledgeBase so that changes are serialized through a transaction queue, while reads
 * go to the knowledge base directly. Each mutating call wraps one KnowledgeBaseOperation in a
 * fresh KnowledgeBaseTransactionImp and hands it to the queue taken from the TransactionWorker.
 * Calls that need a result (getUnique, createView, forEachUnique) then block in waitUntilReady and
 * read getData. The AllInOneNotificationBuffer is installed as the knowledge base's fact listener,
 * and transactionEnded drains it into the notify queue together with an undo operation. Binding
 * and binary data calls pass through to an optional Document.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.document.DataID;
import com.sellenia.document.Document;
import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.AssignmentChainOperation;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.FactListener;
import com.sellenia.knowledgebase.FactOperation;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.KnowledgeBaseDocument;
import com.sellenia.knowledgebase.KnowledgeBaseOptimizingPolicy;
import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.PropertyListener;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueOperation;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.grouping.AdvancedValueGroupingManager;
import com.sellenia.knowledgebase.grouping.ValueGrouping;
import com.sellenia.knowledgebase.grouping.ValueGroupingManager;
import com.sellenia.knowledgebase.imp.AbstractUniqueValueManager;
import com.sellenia.knowledgebase.imp.AllInOneNotificationBuffer;
import com.sellenia.knowledgebase.imp.KnowledgeBaseImp;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.DiscreteValueDomain;
import com.sellenia.knowledgebase.value.DiscreteValueDomainImp;
import com.sellenia.knowledgebase.value.UniqueValue;
import com.sellenia.knowledgebase.view.PropertiesView;
import com.sellenia.synchronize.Synchronizer;

import java.io.PrintStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KnowledgeBaseDocumentImp extends AbstractUniqueValueManager implements KnowledgeBaseDocument {
  
  /**
   * Must be a KnowledgeBaseImp, because init casts it to that class to switch on optimization and
   * install the fact listener.
   */
  private KnowledgeBase kb;
  private Queue transactionQueue;
  private Queue notifyQueue;
  /**
   * Null when built from a bare KnowledgeBase; every Document pass-through method then does
   * nothing and returns null or false.
   */
  private Document document = null;
  /**
   * Stays true until the first addPropertyListener call, which registers the notification buffer
   * with the knowledge base once.
   */
  private boolean firstListenerAddition = true;
  private AllInOneNotificationBuffer notificationBuffer;
  private TransactionWorker tworker;
  private NotifyWorker nworker;
  
  /**
   * Null means notifications are queued without Begin/End synchronized block markers.
   */
  private Synchronizer synchronizer;
  private AdvancedValueGroupingManager groupingManager;
  
  public KnowledgeBaseDocumentImp(KnowledgeBase kb) {
    this.kb = kb;
    init();
  }

  public KnowledgeBaseDocumentImp(Document document) {
    this.document = document;
    // The document must have its knowledge base bound under the key "KnowledgeBase"; the cast
    // fails if another type is bound there.
    this.kb = (KnowledgeBase)document.lookup("KnowledgeBase");
    
    init();
  }
  
  /**
   * Wiring order matters. The queues come from the workers before the grouping manager is built,
   * because it needs the transaction queue. The notification buffer needs the grouping manager and
   * is then handed back to it and to the knowledge base. The workers start only after every link
   * is in place.
   */
  private void init() {
    ((KnowledgeBaseImp)kb).setOptimized(true);
    
    this.tworker = new TransactionWorker(this);
    this.nworker = new NotifyWorker(this);

    transactionQueue = tworker.getQueue();
    notifyQueue = nworker.getQueue();
    groupingManager = new AdvancedValueGroupingManager(kb.getValueGroupingManager(), transactionQueue);

    this.notificationBuffer = new AllInOneNotificationBuffer(this, groupingManager);
    groupingManager.setNotificationBuffer(notificationBuffer);
    ((KnowledgeBaseImp)kb).setFactListener(notificationBuffer);
    
   
    tworker.start();
    nworker.start();
  }
  
  /**
   * Stops both workers; nothing here drains queued transactions or notifications.
   */
  public void dispose() {
    tworker.stop();
    nworker.stop();
  }
  
  /**
   * Called when a transaction completes: the undoables the buffer collected become one
   * UndoOperation on that transaction, and pending notifications move to the notify queue. Being
   * synchronized together with setSynchronizer keeps both null checks seeing the same
   * synchronizer, so a Begin marker is not left without its End.
   */
  public synchronized void transactionEnded(KnowledgeBaseTransaction transaction) {
    List undoables = notificationBuffer.getUndoables();
    transaction.addUndoOperation(new UndoOperation(undoables));
    
    if (synchronizer != null) {
      notifyQueue.add(new BeginSynchronizedBlock(synchronizer));
    }
    // Notifications are moved whether or not a synchronizer is set.
    notificationBuffer.moveNotifications(notifyQueue);
    if (synchronizer != null) {
      notifyQueue.add(new EndSynchronizedBlock(synchronizer));
    }
    
  }
  
  public synchronized void setSynchronizer(Synchronizer synchronizer) {
    this.synchronizer = synchronizer;
  }
  
  public KnowledgeBase getKnowledgeBase() {
    return kb;
  }
  
  public Queue getTransactionQueue() {
    return this.transactionQueue;
  }
  
  public Queue getNotifyQueue() {
    return this.notifyQueue;
  }

  public void setOptimized(boolean optimized) {
    requestCommit(new SetKnowledgeBaseOptimized(optimized));
  }

  public void optimize() {
    requestCommit(new OptimizeKnowledgeBase());
  }

  /**
   * Only queues the optimization and returns false at once, without waiting for it or learning
   * whether it finished within maxTime.
   */
  public boolean optimize(int maxTime) {
    requestCommit(new OptimizeKnowledgeBase(maxTime));
    return false;
  }

  /**
   * Unlike the other setters, this goes straight to the knowledge base instead of through the
   * queue.
   */
  public void setOptimizingPolicy(KnowledgeBaseOptimizingPolicy optimizingPolicy) {
    kb.setOptimizingPolicy(optimizingPolicy);
  }

  public void fixEverything() {
  }
  
  public ValueGroupingManager getValueGroupingManager() {
    return groupingManager;
  }
  
  public ValueGrouping createGrouping(String name, Variable variable) {
    return groupingManager.createGrouping(name, variable);
  }
  
  public ValueGrouping getGrouping(String name) {
    return groupingManager.getGrouping(name);
  }
  
  public Map getGroupings() {
    return groupingManager.getGroupings();
  }

  public UniqueValue createUniqueValue(boolean persistent) {
    return kb.createUniqueValue(persistent);
  }

  /**
   * Fire-and-forget: the single-operation transaction is queued and the caller does not wait, so
   * the change may not be visible to reads made right after.
   */
  private void requestCommit(KnowledgeBaseOperation operation) {
    KnowledgeBaseTransaction tr = createTransaction();
    tr.addOperation(operation);
    
    tr.requestCommit();
  }

  /**
   * Returns true before the removal runs, so the result says nothing about whether any properties
   * existed.
   */
  public boolean removeProperties(UniqueValue unique) {
    requestCommit(new RemoveProperties(unique));
    
    return true;
  }

  public void setProperty(UniqueValue unique, Variable variable, Value value) {
    requestCommit(new SetProperty(unique, variable, value));
  }

  public KnowledgeBaseTransaction createTransaction() {
    return new KnowledgeBaseTransactionImp(transactionQueue);
  }
  
  /**
   * Same as requestCommit but returns the transaction, letting the caller wait on it or read its
   * data.
   */
  public KnowledgeBaseTransaction schedule(KnowledgeBaseOperation oper) {
    KnowledgeBaseTransaction tr = createTransaction();
    tr.addOperation(oper);
    tr.requestCommit();
    
    return tr;
  }
  
  
  /**
   * Skips the transaction queue; the notification goes straight to the notify queue, behind any
   * already moved there.
   */
  public void scheduleNotification(NotifyOperation notification) {
    this.notifyQueue.add(notification);
  }

  public void setProperties(UniqueValue unique, AssignmentChain assignments) {
    requestCommit(new SetProperties(unique, assignments));
  }

  public boolean removeProperty(UniqueValue unique, Variable variable) {
    
    requestCommit(new RemoveProperty(unique, variable));
    return true;
  }

  /**
   * Reads like this one query the knowledge base on the calling thread without queueing, so they
   * may not yet reflect writes still waiting in the transaction queue.
   */
  public Value getProperty(UniqueValue unique, Variable variable) {
    return kb.getProperty(unique, variable);
  }

  public Map getProperties(UniqueValue unique) {
    return kb.getProperties(unique);
  }

  public UniqueValue findUnique(Variable propVar) {
    return kb.findUnique(propVar);
  }

  public boolean hasUnique(UniqueValue unique) {
    return kb.hasUnique(unique);
  }

  public UniqueValue findUnique(Variable propVar, Value propVal) {
    return kb.findUnique(propVar, propVal);
  }

  public UniqueValue findUnique(AssignmentChain constraints) {
    return kb.findUnique(constraints);
  }

  public boolean forEachUnique(AssignmentChain constraints, ValueOperation oper) {
    return kb.forEachUnique(constraints, oper);
  }

  public UniqueValue getUnique(AssignmentChain constraints, boolean persistent) {
    return getUnique(constraints, null, persistent);
  }

  /**
   * Runs the lookup as a queued operation and blocks until it commits, so it is ordered after
   * every transaction queued before it; the result is whatever GetUnique stored with setData.
   */
  public UniqueValue getUnique(AssignmentChain constraints, Variable putSelf, boolean persistent) {
    KnowledgeBaseTransaction tr = createTransaction();
    GetUnique operation = new GetUnique(constraints, putSelf, persistent);
    tr.addOperation(operation);
    tr.requestCommit();
    tr.waitUntilReady();
    
    return (UniqueValue)tr.getData();
  }

  public UniqueValue getUnique(Variable variable, Value value, boolean persistent) {
    return getUnique(variable, value, null, null, persistent);
  }

  public UniqueValue getUnique(Variable variable, Value value, AssignmentChain setTheseProperties, boolean persistent) {
    return getUnique(variable, value, setTheseProperties, null, persistent);
  }

  public UniqueValue getUnique(Variable variable, Value value, Variable putSelf, boolean persistent) {
    return getUnique(variable, value, null, putSelf, persistent);
  }

  public UniqueValue getUnique(Variable variable, Value value, AssignmentChain setTheseProperties, Variable putSelf, boolean persistent) {
    // check in other thread
    KnowledgeBaseTransaction tr = createTransaction();
    GetUnique operation = new GetUnique(variable, value, setTheseProperties, putSelf, persistent);
    tr.addOperation(operation);
    tr.requestCommit();
    tr.waitUntilReady();
    
    return (UniqueValue)tr.getData();
    
  }

  public boolean isIndexedVariable(Variable variable) {
    return kb.isIndexedVariable(variable);
  }

  public void addIndexedVariable(Variable variable) {
    kb.addIndexedVariable(variable);
  }

  public synchronized void add(Fact fact) {
    requestCommit(new AddFact(fact));
  }

  public synchronized void add(AssignmentChain chain) {
    requestCommit(new AddChain(chain));
  }

  public synchronized void remove(AssignmentChain chain) {
    requestCommit(new RemoveChain(chain));
  }

  public Iterator chainIterator() {
    return kb.chainIterator();
  }

  public Iterator chainIterator(FactDomain domain) {
    return kb.chainIterator(domain);
  }

  /**
   * Builds a discrete domain from the chains matching constraint: each chain's value for variable
   * is included when present and discrete, and other values are skipped. For example, chains
   * holding red, blue and a non-discrete value yield a domain of red and blue. No matching chains
   * give an empty domain.
   */
  public ValueDomain getValueDomain(Variable variable, FactDomain constraint) {
    DiscreteValueDomain domain = new DiscreteValueDomainImp();
    
    for (Iterator iter = chainIterator(constraint); iter.hasNext();) {
      AssignmentChain chain = (AssignmentChain)iter.next();
      
      Value value = chain.findValue(variable);
      if (value != null && value instanceof DiscreteValue) {
        domain.include((DiscreteValue)value);
      }
      
    }
    return domain;
  }

  public void addFactListener(FactDomain domain, FactListener listener) {
    kb.addFactListener(domain, listener);
  }

  public void removeFactListener(FactDomain domain, FactListener listener) {
    kb.removeFactListener(domain, listener);
  }

  public KnowledgeBaseView createView(FactDomain domain, Variable[] viewedVariables) {
    return createView(domain, viewedVariables, null);
  }

  /**
   * Blocks until the CreateView operation has run, then returns the view it stored as transaction
   * data.
   */
  public KnowledgeBaseView createView(FactDomain domain, Variable[] viewedVariables, Comparator comparator) {
    KnowledgeBaseOperation operation = new CreateView(domain, viewedVariables, comparator);
    KnowledgeBaseTransaction tr = createTransaction();
    tr.addOperation(operation);
    tr.requestCommit();
    tr.waitUntilReady();
    
    return (KnowledgeBaseView)tr.getData();
  }

  public KnowledgeBaseView createView(FactDomain domain, Variable[] viewedVariables, boolean[] mandatoryVariables, Comparator comparator) {
    KnowledgeBaseOperation operation = new CreateView(domain, viewedVariables, mandatoryVariables, comparator);
    KnowledgeBaseTransaction tr = createTransaction();
    tr.addOperation(operation);
    tr.requestCommit();
    tr.waitUntilReady();
    
    return (KnowledgeBaseView)tr.getData();
  }
  
  public KnowledgeBaseView createPropertiesView(Variable[] viewedVariables) {
    return createPropertiesView(null, viewedVariables, null, null);
  }
  
  /**
   * Built immediately on the calling thread, not through the queue. The view receives the
   * synchronizer current at creation, and later setSynchronizer calls do not reach it.
   */
  public KnowledgeBaseView createPropertiesView(FactDomain domain, Variable[] viewedVariables, boolean[] mandatoryVariables, Comparator comparator) {
    PropertiesView view = new PropertiesView(this, domain, viewedVariables, mandatoryVariables, comparator);
    view.setSynchronizer(this.synchronizer);
    return view;
  }

  public synchronized boolean forEachAtomicFact(FactOperation oper) {
    return kb.forEachAtomicFact(oper);
  }

  /**
   * Runs the iteration as a queued operation and blocks. It relies on ForEachUnique storing a
   * Boolean as the transaction data, since that value is unboxed here.
   */
  public boolean forEachUnique(ValueOperation oper) {
    KnowledgeBaseOperation operation = new ForEachUnique(oper);
    KnowledgeBaseTransaction tr = createTransaction();
    tr.addOperation(operation);
    tr.requestCommit();
    tr.waitUntilReady();
    Boolean returnValue = (Boolean)tr.getData();
    return returnValue.booleanValue();  
  }
  
  public synchronized boolean forEachChain(FactDomain domain, AssignmentChainOperation oper) {
    return kb.forEachChain(domain, oper);
  }

  public synchronized boolean forEachChain(AssignmentChainOperation oper) {
    return forEachChain(null, oper);
  }

  
  public void printSubsetGraph(PrintStream out) {
    kb.printSubsetGraph(out);
  }

  public void printDomainGraph(PrintStream out) {
    kb.printDomainGraph(out);
  }

  public void printGroupings(PrintStream out) {
    kb.printGroupings(out);
  }

  public void printUniqueProperties(PrintStream out) {
    kb.printUniqueProperties(out);
  }

  public void bind(String key, Object node) {
    if (document != null) {
      document.bind(key, node);
    }
  }

  public Object lookup(String key) {
    if (document == null) return null;
    return document.lookup(key);
  }

  public DataID addData(byte[] data) {
    if (document == null) return null;
    return document.addData(data);
  }

  public byte[] getData(DataID dataID) {
    if (document == null) return null;
    return document.getData(dataID);
  }

  public boolean removeData(DataID dataID) {
    if (document != null) 
      return document.removeData(dataID);
    else
      return false;
  }
  
  /**
   * Replacing the document does not re-read the knowledge base; kb stays the one chosen at
   * construction.
   */
  public void setDocument(Document document) {
    this.document = document;
  }

  public void printUniqueProperties(UniqueValue value, PrintStream out) {
    kb.printUniqueProperties(value, out);
  }
  
  /**
   * Listeners are kept by the superclass. The buffer is subscribed to the knowledge base's
   * property events only on the first call, so later calls do not register it again.
   */
  public void addPropertyListener(PropertyListener listener) {
    super.addPropertyListener(listener);
    if (firstListenerAddition) {
      kb.addPropertyListener(notificationBuffer);
      firstListenerAddition = false;
    }
  }

}
