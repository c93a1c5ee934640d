/*
 * Declares a single method that maps one assignment to another assignment.
 */
package com.sellenia.knowledgebase;

public interface AssignmentTransformer {
	Assignment transform(Assignment assignment);
}
