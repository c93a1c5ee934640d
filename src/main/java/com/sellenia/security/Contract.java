/*
 * Declares privilege checks against a target, plus lookups of groups and each group's privileges.
 */
package com.sellenia.security;

import java.util.Set;

public interface Contract {
    boolean hasPrivilege(String privilegeRequest, String requestTarget);
    
    Set getGroups();
    
    Set getPrivileges(String group);
}
