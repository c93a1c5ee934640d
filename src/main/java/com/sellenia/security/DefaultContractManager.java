/*
 * Reads one privilege set per group from the contracts configuration, then builds a new contract
 * for each mandate from the mapped set. If configure has not run, every client gets a contract
 * with no privileges.
 */
package com.sellenia.security;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Gives each client the contract of the group named by its mandate's
 * "group" property (else "default"), as the &lt;contracts&gt; settings define:
 * &lt;group name="default"&gt;&lt;privilege name="db" target="rw"/&gt;&lt;/group&gt;
 */
public class DefaultContractManager implements ContractManager, Configurable
{
    /**
     * Maps each group name to its set of "name target" strings; a later group element with the
     * same name replaces the earlier set.
     */
    private HashMap groups = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException
    {
        Configuration[] children = configuration.getChild("contracts").getChildren("group");
        for (int i = 0; i < children.length; i++) {
            Configuration[] privileges = children[i].getChildren("privilege");
            HashSet set = new HashSet();
            for (int j = 0; j < privileges.length; j++)
                set.add(privileges[j].getAttribute("name") + " " + privileges[j].getAttribute("target"));
            groups.put(children[i].getAttribute("name"), set);
        }
    }

    public Contract getContract(Properties mandate)
    {
        // A mandate without "group" uses "default"; an unknown group yields a contract with an
        // empty set rather than null.
        String group = mandate.getProperty("group", "default");
        Set privileges = (Set) groups.get(group);
        return new DefaultContract(group, privileges != null ? privileges : Collections.EMPTY_SET);
    }
}
