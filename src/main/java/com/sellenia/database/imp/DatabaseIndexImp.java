/*
 * Maps string keys to NodeIDs of nodes in a DatabaseView, so nodes can be found by name. Lookups
 * turn the stored id back into a node through the view. A view must be given, by the constructor
 * or setDatabase, before bind or lookup is used. addAll merges another index's entries into this
 * one.
 */
package com.sellenia.database.imp;

import com.sellenia.database.DatabaseIndex;
import com.sellenia.database.DatabaseView;
import com.sellenia.document.NodeID;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Class to provide indexing in DatabaseView.. should be located in other package..
 *
 */
public class DatabaseIndexImp implements DatabaseIndex {
    
     /**
      * Key to NodeID; this field is what DatabaseIndexImpDefinition serializes.
      */
     private HashMap index;
     private DatabaseView db;
     
     private static Logger logger = Logger.getLogger("com.sellenia.db");

     public DatabaseIndexImp() {
         this(null);
     }
     
     public DatabaseIndexImp(DatabaseView db) {
         this.db = db;
         index = new HashMap();
     }

     void setDatabase(DatabaseView db) {
         this.db = db;
     }

     public void bind(String key, Object node) {
         NodeID id = null;

         // The global id is tried first; if the view throws any exception, the view's runtime id
         // is stored instead.
         try {
             id = db.getGlobalNodeID(node);
         } catch (Exception e) {
             logger.debug("Failed to get global NodeID for index.bind, using RuntimeID");
             id = db.getNodeID(node);
         }

         // Binding an existing key replaces its old id.
         index.put(key, id);
     }

     public Object lookup(String key) {
         NodeID id = (NodeID) index.get(key);
         // An unknown key gives null without touching the view.
         if (id == null)
             return null;
         return db.getNode(id);
     }

     public NodeID lookupNodeID(String key) {
         return (NodeID) index.get(key);
     }

     public Collection getNodeIDs() {
         // Returns the map's live values view, so later binds show up in it.
         return index.values();
     }

     public DatabaseView getDatabaseView() {
         return db; 
     }

     public String toString() {
         return "Index, size=" + index.size();
     }

     public void addAll(DatabaseIndex index) {
         // Entries of the other index overwrite equal keys here; an index of another class throws
         // ClassCastException.
         this.index.putAll(((DatabaseIndexImp) index).index);
     }

}
