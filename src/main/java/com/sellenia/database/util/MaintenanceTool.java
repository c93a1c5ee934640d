/*
 * Command-line tool that rolls the local database in the directory db, relative to the working
 * directory, back to an earlier version. main opens the database, builds a view on it and calls
 * rollBack, passing the first argument as the target if given. rollBack brings the view up to
 * date, reads the target from the console when none was passed, and reports the outcome on
 * standard output.
 */
package com.sellenia.database.util;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseView;
import com.sellenia.database.imp.DatabaseViewImp;
import com.sellenia.database.local.FastLocalDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

class MaintenanceTool {
    
    private static final String LINE = "-------------------------------------------------";
    /**
     * One reader over standard input serves both the menu answer and the rollback prompt.
     */
    private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    private DatabaseView view;
    
    private static Logger logger = Logger.getLogger("com.ekahay.db.maintenance");
    
    private void printMenu() {
        System.out.println(LINE);
        System.out.println("Sellenia database maintenance");
        System.out.println(LINE);
        System.out.println("\t1) Rollback");
        System.out.println("\tq) quit");
        System.out.println("Choose: ");
    }
    
    public MaintenanceTool(DatabaseView view) {
        this.view = view;
    }
    
    private void rollBack(String versionString) {
        try {
            // Updating first makes the printed current version the latest one.
            view.update(true, null);
            System.out.println("The current version of the database is: " + view.getVersion());
            String rollbackTo = null;
            if (versionString == null) {
                System.out.println("Give the version to rollback to (or q to quit):");
                rollbackTo = in.readLine();
            } else {
                rollbackTo = versionString;
            }
            // Only lowercase q quits; at end of input readLine gives null, which fails parsing
            // like any non-numeric text and is reported by the catch below.
            if("q".equals(rollbackTo)) {
                return;
            }
            int i = new Integer(rollbackTo).intValue();
            view.rollBack(i);
            System.out.println("Database version was rollbacked to " + i + ", the new version is: " + view.getVersion());
            System.out.println("Note that a rollbacked version is always given a new version number instead of the rollback target version");
        } catch(Exception e) {
            String error = "Rollback failed, reason: " + e.getClass().getName() + ": " + e.getMessage();
            logger.error(error);
            logger.error(e);
            System.out.println(error);
        }
    }

    
    private void run(String versionString) {
        printMenu();
        String response = null;
        try {
            response = in.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the answer 1 starts a rollback; anything else, or a failed read leaving response
        // null, ends run with no action.
        if ("1".equals(response)) {
            rollBack(versionString);
        }
    }
    
    public static void main(String[] args) throws Exception {
        Database db = null;
        DatabaseView dbview = null;
        
        db = new FastLocalDatabase(new File("db"), false);
        dbview = new DatabaseViewImp(db, DefaultDatabaseViewService.createContext(DefaultDatabaseViewService.CONTEXT), null);
        
        String versionString = null;
        if(args.length > 0) {
            versionString = args[0];
        }
        new MaintenanceTool(dbview).rollBack(versionString);
    }
}
