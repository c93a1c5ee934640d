/*
 * Holds one group's privileges as "name target" strings, so each check is a single set lookup on
 * the joined pair.
 */
package com.sellenia.security;

import java.util.Collections;
import java.util.Set;

/**
 * The contract of one group: its privileges are "name target" strings.
 */
public class DefaultContract implements Contract
{
    private String group;
    private Set privileges;

    public DefaultContract(String group, Set privileges)
    {
        this.group = group;
        this.privileges = privileges;
    }

    public boolean hasPrivilege(String privilegeRequest, String requestTarget)
    {
        // For example, name "db" with target "rw" matches only the entry "db rw".
        return privileges.contains(privilegeRequest + " " + requestTarget);
    }

    public Set getGroups()
    {
        return Collections.singleton(group);
    }

    public Set getPrivileges(String group)
    {
        // Any other group name, including null, gets the empty set.
        return this.group.equals(group) ? privileges : Collections.EMPTY_SET;
    }
}
