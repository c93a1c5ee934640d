/*
 * Registry contract that maps coding ids and names to Coding instances; ids 1 and 2 are predefined
 * constants.
 */
package com.sellenia.coding;

public interface CodingService {
   final String ROLE = CodingService.class.getName();

   /** Default coding id. */
   final static short DEFAULT_CODING_ID = 1;

   /** Legacy coding id. */
   final static short LEGACY_CODING_ID = 2;

   void register(Coding tc);

   Coding getCoding(short id);

   Coding getCoding(String name);
}
