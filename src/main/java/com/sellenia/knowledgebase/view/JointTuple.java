package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;

/** This class defines a joint tuple.
 */
public class JointTuple
    extends TupleImp
    implements Tuple
{
    /**
     * Index 0 holds the tuple from the first view and index 1 the tuple from the second; the array
     * is stored as given, not copied.
     */
    private Tuple[] originalTuples;

    /** Creates a new joint tuple with given values and corresponding
     *  knowledge base view.
     *
     *  @param jointKnowledgeBaseView  the joint view this tuple belongs to
     *  @param joined                  the values of this tuple
     *  @param tuples                  original tuples of this joint tuple
     */
    public JointTuple(JointKnowledgeBaseView jointKnowledgeBaseView, 
		      Value[] joined, Tuple[] tuples) 
    {
	super( joined, jointKnowledgeBaseView );
        originalTuples = tuples;
    }

    /** Returns the original tuple used to form this joint tuple.
     *
     *  @param index  the index of the original tuple
     *
     *  @return original tuple of this joint tuple
     */
    public Tuple getOriginal(int index) {
	return originalTuples[index];
    }
}
