package com.renvalor.util;

import com.renvalor.framework.connector.PostgresDBCreator;

/**
 * Determines the database type to use for each data store, based on the
 * application offering and the configured databases.
 */
public enum DatabaseType {

    /**
     * None of the finders below return MSSQL.
     */
    H2, MYSQL, MSSQL, POSTGRES;
    
    /**
     * Finds the appropriate database type for Enterprise deployments.
     * 
     * <ul>
     *   <li>PostgreSQL when PostgreSQL is configured</li>
     *   <li>H2 otherwise</li>
     * </ul>
     * 
     * <p>Note: PostgreSQL availability is checked via {@link PostgresDBCreator#isPostGresConfigured()}.</p>
     * 
     * @return PostgreSQL if configured, H2 otherwise
     */
    public static DatabaseType findEnterpriseDB() {
        // The configuration check runs on every call and nothing here caches it, so the answer
        // follows whatever PostgresDBCreator reports at that moment.
        if (PostgresDBCreator.isPostGresConfigured()) {
            return POSTGRES;
        } else {
            // In Enterprise mode H2 is the only alternative to PostgreSQL; a false configuration
            // check always lands here.
            return H2;
        }
    }
    
    /**
     * Finds the appropriate database type for the yCrash application.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always MySQL</li>
     * </ul>
     * 
     * @return PostgreSQL, H2 or MySQL based on deployment mode and configuration
     */
    public static DatabaseType findYcrashDB() {
        // The offering is checked first, so outside Enterprise the PostgreSQL configuration is
        // never consulted and the store is always MYSQL. Every finder below repeats this shape, so
        // a change to the Enterprise rule has to be made in each one.
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return MYSQL;
        }
    }

    
    /**
     * Finds the appropriate database type for Teams application.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always MySQL</li>
     * </ul>
     * 
     * @return PostgreSQL, H2 or MySQL based on deployment mode and configuration
     */
    public static DatabaseType findTeamsDB() {
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return MYSQL;
        }
    }

    
    /**
     * Finds the appropriate database type for M3 Samples database.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always PostgreSQL</li>
     * </ul>
     * 
     * @return PostgreSQL or H2 based on deployment mode and configuration
     */
    public static DatabaseType findM3SamplesDB() {
        // Unlike the other finders, the non-Enterprise branch here is POSTGRES, and it is returned
        // without calling isPostGresConfigured().
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return POSTGRES;
        }
    }

    
    /**
     * Finds the appropriate database type for User/Organization management.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always MySQL</li>
     * </ul>
     * 
     * @return PostgreSQL, H2 or MySQL based on deployment mode and configuration
     */
    public static DatabaseType findUserOrgDB() {
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return MYSQL;
        }
    }

    
    /**
     * Finds the appropriate database type for Calendar database.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always MySQL</li>
     * </ul>
     * 
     * @return PostgreSQL, H2 or MySQL based on deployment mode and configuration
     */
    public static DatabaseType findCalendarDB() {
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return MYSQL;
        }
    }

    
    /**
     * Finds the appropriate database type for Log Error database.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always MySQL</li>
     * </ul>
     * 
     * @return PostgreSQL, H2 or MySQL based on deployment mode and configuration
     */
    public static DatabaseType findLogErrorDB() {
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return MYSQL;
        }
    }

    
    /**
     * Finds the appropriate database type for Licensee management.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always MySQL</li>
     * </ul>
     * 
     * @return PostgreSQL, H2 or MySQL based on deployment mode and configuration
     */
    public static DatabaseType findLicenseeDB() {
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return MYSQL;
        }
    }

    
    /**
     * Finds the appropriate database type for User database.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always MySQL</li>
     * </ul>
     * 
     * @return PostgreSQL, H2 or MySQL based on deployment mode and configuration
     */
    public static DatabaseType findUserDB() {
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return MYSQL;
        }
    }

    
    /**
     * Finds the appropriate database type for yCrash Incidents database.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always MySQL</li>
     * </ul>
     * 
     * @return PostgreSQL, H2 or MySQL based on deployment mode and configuration
     */
    public static DatabaseType findYcIncidentsDB() {
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return MYSQL;
        }
    }

    
    /**
     * Finds the appropriate database type for the Key Value database.
     * 
     * <p>Logic:</p>
     * <ul>
     *   <li>Enterprise: Uses Enterprise DB logic (PostgreSQL or H2 based on config)</li>
     *   <li>Non-Enterprise: Always MySQL</li>
     * </ul>
     * 
     * @return PostgreSQL, H2 or MySQL based on deployment mode and configuration
     */
    public static DatabaseType findKeyValueDB() {
        if (AppOfferingEnum.isEnterprise()) {
            return findEnterpriseDB();
        } else {
            return MYSQL;
        }
    }

}
