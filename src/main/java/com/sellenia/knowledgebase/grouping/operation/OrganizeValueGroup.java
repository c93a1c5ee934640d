/*
 * Rebuilds a group's hierarchy from its own contents. perform first strips every value out of the
 * root and its subgroups, recursively, collecting the values into a set and deleting every
 * subgroup, then regroups those values level by level. Each level uses one name resolver from
 * groupBy, creating a subgroup per distinct resolved name. The grouping is notified once, after
 * the new tree is complete.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGroupingManager;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;
import com.sellenia.knowledgebase.util.UniqueValueNameResolver;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.DiscreteValueDomain;
import com.sellenia.knowledgebase.value.UniqueValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;

public class OrganizeValueGroup implements KnowledgeBaseOperation {

  protected ValueGroup rootGroup;
  /**
   * Resolvers applied in array order, one per nesting level; an empty array puts every collected
   * value back directly into the root group.
   */
  protected UniqueValueNameResolver[] groupBy;

  public OrganizeValueGroup(ValueGroup rootGroup, UniqueValueNameResolver[] groupBy) {
    this.rootGroup = rootGroup;
    this.groupBy = groupBy;
  }

  public void perform(
      KnowledgeBase kb,
      KnowledgeBaseTransaction transaction) {

    // First detach and save all existing values and remove all
    // existing subgroups, including values and groups of values
    // from all subgroups, then regroup the saved values.

    ValueGroupingManager manager = kb.getValueGroupingManager();

    // A HashSet merges a value found in several groups, so it is reinserted only once.
    HashSet values = new HashSet();
    deleteGroupHierarchy(rootGroup, manager, values);
    // Regrouping starts at resolver index 0 under the root, which itself survives deletion and
    // only loses its values and subgroups.
    groupValues(values, rootGroup, groupBy, 0, kb, manager);

    // Fired after both phases so listeners see only the finished hierarchy.
    rootGroup.getGrouping().fireOrganized();

  }

  void groupValues(
      Collection values,
      ValueGroup rootGroup,
      UniqueValueNameResolver[] groupBy,
      int next,
      KnowledgeBase kb,
      ValueGroupingManager manager) {
    
    // Base case: after the last resolver, the remaining values are placed in the deepest group;
    // each must be a DiscreteValue or the cast fails.
    if (next >= groupBy.length) {
      Iterator iter = values.iterator();
      while (iter.hasNext()) {
        manager.include(rootGroup, (DiscreteValue) iter.next());
      }
      
    } else {
      // Buckets values by resolved name; a MultiMap keeps a collection of values per name, so
      // equal names share one subgroup.
      MultiMap branches = new MultiHashMap();
      
      Iterator iter = values.iterator();
      while (iter.hasNext()) {
        UniqueValue unique = (UniqueValue) iter.next();
        String groupName = groupBy[next].resolve(unique, kb);
        branches.put(groupName, unique);
      }
      
      iter = branches.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry e = (Map.Entry) iter.next();
        String groupName = (String) e.getKey();
        Collection children = (Collection) e.getValue();

        // Subgroup order follows the hash map's iteration order, not resolved-name order. Example:
        // names X for a and b, Y for c give subgroups X and Y holding a,b and c.
        ValueGroup subgroup = manager.createGroup(rootGroup.getGrouping(),
            groupName);
        manager.addSubgroup(rootGroup, subgroup);

        // Recursing with next + 1 nests deeper levels under this subgroup, so depth equals
        // groupBy.length.
        groupValues(children, subgroup, groupBy, next + 1, kb, manager);
      }
    }
  }
    
  private void deleteGroupHierarchy(
        ValueGroup group, 
        ValueGroupingManager manager, 
        Set values) {

    // The cast assumes the group's local domain is discrete; another domain type throws
    // ClassCastException.
    DiscreteValueDomain localDomain = (DiscreteValueDomain)
        manager.getLocalValueDomain(group);

    // Only the group's own values are taken here; subgroup values are gathered by the recursion
    // below.
    Value[] valArr = localDomain.toArray();

    for (int i = 0; i < valArr.length; i++) {
      manager.exclude(group, (DiscreteValue) valArr[i]);
      values.add(valArr[i]);
    }

    // Iterates a copy so that removeSubgroup during the loop cannot disturb the iteration.
    List subgroups = new LinkedList(manager.getSubgroups(group));
    Iterator iter = subgroups.iterator();
    while (iter.hasNext()) {
      ValueGroup subgroup = (ValueGroup) iter.next();
      // Children are emptied before the parent link is removed and the subgroup deleted, so values
      // deep in the tree are collected first.
      deleteGroupHierarchy(subgroup, manager, values);
      manager.removeSubgroup(group, subgroup);
      manager.deleteGroup(subgroup);
    }
    
  }

}
