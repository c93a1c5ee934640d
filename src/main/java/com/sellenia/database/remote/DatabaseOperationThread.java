package com.sellenia.database.remote;

import com.sellenia.database.message.DatabaseManagementCommand;
import com.sellenia.database.message.DatabaseMessage;
import com.sellenia.database.message.DatabaseOperation;
import com.sellenia.database.message.DatabaseOperationFailed;
import com.sellenia.net.connection.Connection;
import com.sellenia.net.connection.ConnectionObserver;
import com.sellenia.net.connection.DataHandler;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class DatabaseOperationThread extends Thread implements DataHandler, ConnectionObserver {

 int done=0;
 LinkedList todo;
 DatabaseConnection connection;
 boolean runFlag=true;

 static Logger logger =
    Logger.getLogger("com.sellenia.db.connection");

 public DatabaseOperationThread(DatabaseConnection connection) {
    super("DBOper");
    this.connection = connection;
    todo = new LinkedList();
 }

 public void handleData(Object obj) {
   /*
     The data is only queued here; the operations
     themselves are performed in the run method of
     this thread.
   */

    synchronized(this.todo) {
        // Only queues the data; the operation runs later in run. notify wakes the loop if it is
        // waiting. This call waits while an operation runs, because run holds the same monitor
        // during perform.
        todo.addLast(obj);
        todo.notify();
        Thread.yield();
      }
    }

    public void close() {
       // The notify wakes a waiting run loop so it can see the cleared flag and exit.
       runFlag=false;
       synchronized(this.todo) { todo.notify();
       }
    }

    public void run() {
        while (runFlag) {
          synchronized(this.todo) {
            // Operations are performed one at a time in the order
            // they were received.

            try {
              if (todo.isEmpty()) {
                todo.wait();
              } else {
                boolean performOper = true;
                // Check if the operation can be performed (lock-test)
                DatabaseOperation oper = (DatabaseOperation)todo.removeFirst();
                // command 3 is unlock
                if (DatabaseManagementCommand.class.isInstance(oper)
                      && ((DatabaseManagementCommand)oper).getCommand() ==
                                             3) {
                    // Unlock command can pass-through
                    performOper = true;
                    } else if (ExternalLockManager.getInstance().hadLock(connection)) {
                    // The lock for the requester is not current anymore
                    ExternalLockManager.getInstance().removeLock(connection);
                    // Write a response to the client
                    DatabaseOperationFailed reply= new DatabaseOperationFailed(
                        ((DatabaseMessage)oper).getRequestID(),
                        "The lock acquired earlier has been expired!");
                    // When hadLock is true, the lock is removed and this one request is failed.
                    // The next request from the connection goes through the usual test again.
                    connection.write(reply);
                    performOper = false;
                    }
                // Perform the operation (unless expired-lock has been tested
                // before)
                if (performOper) {
                  // Runs unlock requests (literal 3) without the lock test. This only works if
                  // DatabaseManagementCommand.UNLOCK, sent by the client, has the value 3.
                  oper.perform(connection); }
                }
            } catch(Exception e) {
                logger.error("Exception in DatabaseOperationThread.run", e); }
           }
        }
    }

    public void connectionFailure(Connection c, int mode, Exception e) {
        if (e==null) {
            logger.error(c.getRemoteHost() + "\t" + "EOF");
        }
        else {
            // mode 0 = connect, 1 = read, otherwise write
            logger.error(c.getRemoteHost() + "\t" + (mode == Connection.CONNECTING ? "Connect" :
                        mode == Connection.READING ? "Read" :
                        "Write") + " failure: " + e.getMessage());
        }
    }

    public void connectionOpen(Connection c) {
        logger.debug("Database connection open.");
    }

    public void connectionClosed(Connection c) {
         logger.debug("Database connection closed.");
    }

}
