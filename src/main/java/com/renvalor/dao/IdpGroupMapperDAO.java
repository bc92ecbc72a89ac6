/*
 * Contract for storing and finding mappings from IdP group names to orgs. s_logger is implicitly
 * static and final, so all implementations share it.
 */
package com.renvalor.dao;

import com.renvalor.entity.IdpGroupMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface IdpGroupMapperDAO {
    public static final Logger s_logger = LogManager.getLogger(IdpGroupMapperDAO.class);
    void insert(IdpGroupMapper idpGroupMapper);
    /**
     * Inserts a mapping built from its parts, without an IdpGroupMapper object.
     */
    void insert(String idpGroupName, int orgId, int modifiedBy);
    IdpGroupMapper selectByIdpGroupName(String idpGroupName);
    void deleteAll();
}
