/*
 * Serialization Definition for DatabaseIndexImp that describes its private index field, found by
 * reflection, as a map from String keys to NodeID values.
 */
package com.sellenia.database.imp;

import com.sellenia.io.Attribute;
import com.sellenia.io.Definition;
import com.sellenia.io.attribute.MapAttribute;
import com.sellenia.io.attribute.NodeIDAttribute;
import com.sellenia.io.attribute.StringAttribute;

import java.lang.reflect.Field;

public class DatabaseIndexImpDefinition extends Definition {

    public DatabaseIndexImpDefinition() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which is why the
        // constructor throws Exception.
        super(DatabaseIndexImp.class, 
              new Attribute [] {
                  new MapAttribute(DatabaseIndexImp.class.getDeclaredField("index"), new StringAttribute((Field) null, true), new NodeIDAttribute(null), (MapAttribute.MapFactory) null)
              }, true);
    }
}
