/*
 * Declares how a contract is obtained for a given set of mandate properties.
 */
package com.sellenia.security;

import java.util.Properties;

public interface ContractManager {
    static final String ROLE = ContractManager.class.getName();
    
    Contract getContract(Properties mandate);
}
