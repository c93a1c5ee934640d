/*
 * Adds nothing to Definition; it only provides a concrete subclass.
 */
package com.sellenia.io.definition;

import com.sellenia.io.Definition;

public class EmptyDefinition extends Definition {
}
