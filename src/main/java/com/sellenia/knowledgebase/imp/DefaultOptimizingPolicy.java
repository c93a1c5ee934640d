/*
 * Runs knowledge-base optimization in time-boxed slices. optimizingNeeded asks the Scheduler to
 * call perform() after delayBefore ms unless a run is already pending; perform() then hands this
 * object to the current KnowledgeBaseDocument, which calls perform(knowledgeBase, transaction).
 * That call optimizes for up to maxTime ms, records the time taken, and either reschedules itself
 * after delayBetween ms or ends the cycle once optimize reports that everything is done. All
 * methods synchronize on this object, so the pending flag and document change atomically.
 */
package com.sellenia.knowledgebase.imp;

import com.sellenia.activity.Scheduler;
import com.sellenia.activity.TimedOperation;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.KnowledgeBaseDocument;
import com.sellenia.knowledgebase.KnowledgeBaseOptimizingPolicy;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;
import com.sellenia.monitor.OperationsPerSecondWatch;

import org.apache.log4j.Logger;

public class DefaultOptimizingPolicy
   extends TimedOperation
   implements KnowledgeBaseOptimizingPolicy, KnowledgeBaseOperation {

   private KnowledgeBaseDocument kbDoc = null;
   private Scheduler scheduler;
   /**
    * True from the first request until optimize reports completion or no document is set; while
    * true, further requests are ignored.
    */
   private boolean isScheduled = false;
   private int delayBefore = 30000; //ms
   private int delayBetween = 2000; //ms
   private int maxTime = 250; //ms

   /**
    * Static, so every instance records into one shared watch the milliseconds each optimization
    * slice took.
    */
   private static OperationsPerSecondWatch optimizingPerSecond =
      new OperationsPerSecondWatch("KBOptimizing (ms/sec)", 0, 1000, 1000, 30000);

   private static Logger logger = Logger.getLogger("com.sellenia.kb.optimize");

   public DefaultOptimizingPolicy(
      KnowledgeBaseDocument kbDoc,
      Scheduler scheduler,
      int delayBefore,
      int delayBetween,
      int maxTime) {
      this.kbDoc = kbDoc;
      this.scheduler = scheduler;
      this.delayBefore = delayBefore;
      this.delayBetween = delayBetween;
      this.maxTime = maxTime;
   }

   /**
    * Clearing the flag lets the next optimizingNeeded schedule a fresh cycle for the new document.
    */
   public synchronized void setKnowledgeBaseDocument(KnowledgeBaseDocument kbDoc) {
      this.kbDoc = kbDoc;
      isScheduled = false;
   }

   public synchronized void optimizingNeeded(KnowledgeBase knowledgeBase) {
      if (isScheduled == false) {
         scheduler.scheduleOperationAfter(this, delayBefore);
         isScheduled = true;
      }
   }

   /**
    * Called by the Scheduler; without a document the cycle stops and a later request may schedule
    * again.
    */
   public synchronized void perform() {
      if (kbDoc != null) {
         kbDoc.schedule(this);
      } else {
         isScheduled = false;
      }
   }

   public synchronized void perform(
      KnowledgeBase knowledgeBase,
      KnowledgeBaseTransaction transaction) {
      logger.debug("DefaultOptimizingPolicy actived");
      long t1 = System.currentTimeMillis();
      // optimize returns true when no optimization work is left.
      boolean allDone = knowledgeBase.optimize(maxTime);
      long t2 = System.currentTimeMillis();
      optimizingPerSecond.addOperation((int) (t2 - t1));
      logger.debug("Optimized " + (t2 - t1) + " ms");

      if (allDone) {
         logger.debug("KnowledgeBase fully optimized!");
         isScheduled = false;
      } else {
         logger.debug("Continuing optimizing after " + delayBetween + " ms");

         // isScheduled stays true, so requests arriving during the pause add no second schedule.
         scheduler.scheduleOperationAfter(this, delayBetween);
      }
   }

}
