package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.grouping.ValueGrouping;
import com.sellenia.knowledgebase.value.UniqueValue;

import java.util.Iterator;
import java.util.Map;

/** Deletes a unique value. For each of its properties whose value is the
 * unique itself, removes the facts of that variable and excludes the unique
 * from the groupings of that variable; then removes all its properties.*/
public class DeleteUniqueValue implements KnowledgeBaseOperation
{
    protected UniqueValue unique;
    public UniqueValue getUniqueValue() { return unique; }

    public DeleteUniqueValue(UniqueValue unique)
    {
        this.unique = unique;
    }

    /**
     * Subclasses may override this to change how the facts of one variable are removed.
     */
    protected void deleteFacts(Variable variable,
                               KnowledgeBase knowledgeBase)
    {
        knowledgeBase.remove(new AssignmentChain(variable, unique));
    }

    public void perform(KnowledgeBase knowledgeBase,
                        KnowledgeBaseTransaction transaction)
    {
        // Properties are removed only after the loop, because the loop reads them to find
        // variables whose value is the unique itself.
        Map props =
            knowledgeBase.getProperties(unique);
        Iterator iter = props.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            Variable variable = (Variable)entry.getKey();
            Value val = (Value)entry.getValue();
            // Only self-valued properties cause fact and grouping changes; other properties are
            // dropped by removeProperties alone.
            if (val.equals(this.unique)) {
                deleteFacts(variable, knowledgeBase);
                // delete from groups

                Map groupings = knowledgeBase.getGroupings();
                Iterator gIter = groupings.values().iterator();
                while (gIter.hasNext()) {
                    ValueGrouping grouping = (ValueGrouping)gIter.next();
                    // All groupings are scanned, and every one over this variable excludes the
                    // unique, not just the first.
                    if (grouping.getVariable().equals(variable)) {
                        grouping.doExcludeValue(this.unique);
                    }
                }
            }
        }
        knowledgeBase.removeProperties(unique);
    }
}
