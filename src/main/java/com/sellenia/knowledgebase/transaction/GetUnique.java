/*
 * Finds the unique value that matches either a constraint chain or a single variable-value pair,
 * creates one when none exists, and returns it through the transaction data. The constructor
 * decides the path: the two constraint-chain constructors set constraints, while the
 * variable-value one leaves it null. A new unique gets its matching properties, then any extra
 * properties, then optionally itself under putSelf, and a UniqueValueCreated event is added to the
 * transaction. A unique that is found is returned untouched, with no extra properties and no
 * event.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.imp.KnowledgeBaseImp;
import com.sellenia.knowledgebase.value.UniqueValue;

/** Operation. Defines the operation used to get the unique value
* that has the specified facts. If no such value exists,
* the value is created.
*/
public class GetUnique implements KnowledgeBaseOperation
{
    protected AssignmentChain constraints;

    protected Variable variable;
    protected Value value;

    /**
     * When non-null, the variable under which a newly created unique is stored as its own
     * property.
     */
    protected Variable putSelf;

    /**
     * Extra properties applied only to a newly created unique, never to one that is found.
     */
    protected AssignmentChain setTheseProperties;
    protected boolean persistent;

    /**
     * Leaves setTheseProperties null, so only the constraints become properties of a new unique.
     */
    public GetUnique(AssignmentChain constraints,
                     Variable putSelf, boolean persistent)
    {
        this.constraints = constraints;
        this.putSelf = putSelf;
        this.persistent = persistent;
    }

    public GetUnique(Variable variable, Value value,
                     AssignmentChain setTheseProperties,
                     Variable putSelf, boolean persistent)
    {
        this.variable = variable;
        this.value = value;
        this.putSelf = putSelf;
        this.setTheseProperties = setTheseProperties;
        this.persistent = persistent;
    }

    public GetUnique(AssignmentChain constraints,
                     AssignmentChain setTheseProperties,
                     Variable putSelf, boolean persistent)
    {
        this.constraints = constraints;
        this.putSelf = putSelf;
        this.setTheseProperties = setTheseProperties;
        this.persistent = persistent;
    }

    public void perform(KnowledgeBase knowledgeBase,
                                KnowledgeBaseTransaction transaction)
    {
        KnowledgeBaseImp kb = (KnowledgeBaseImp)knowledgeBase;

        UniqueValue unique = null;
        if (this.constraints != null) {
            unique = kb.findUnique(constraints);
            if (unique == null) {
                unique = kb.createUniqueValue(this.persistent);
                kb.setProperties(unique, constraints);

                // Set the optional properties.
                if (this.setTheseProperties != null) {
                    kb.setProperties(unique, setTheseProperties);
                }

                // Optionally set the unique itself as a property.
                putSelf(unique, kb);
                // Added only when a unique is created; a unique that is found produces no event.
                transaction.addEvent(new UniqueValueCreated(unique));
            }
        } else {
            // This branch needs both a variable and a value; a constraints constructor given null
            // constraints also arrives here and trips this check when assertions are enabled.
            assert (this.variable != null && this.value != null);
            unique = kb.findUnique(variable, value);
            if (unique == null) {
                unique = kb.createUniqueValue(this.persistent);
                kb.setProperty(unique, variable, value);

                // Set the optional properties.
                if (this.setTheseProperties != null) {
                    kb.setProperties(unique, setTheseProperties);
                }

                // Optionally put the unique itself as a property.
                putSelf(unique, kb);
                transaction.addEvent(new UniqueValueCreated(unique));
            }
        }
        transaction.setData(unique);
    }

    private void putSelf(UniqueValue unique, KnowledgeBaseImp kb)
    {
        if (putSelf != null) {
            kb.setProperty(unique, putSelf, unique);
        }
    }
}
