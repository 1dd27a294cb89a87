/*
 * Read-only lookup of organizations through the generated mapper.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.commons.server.base.mapper.OrganizationMapper;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class OrganizationService {

    @Resource
    private OrganizationMapper organizationMapper;

    /**
     * A null example adds no criteria, so every organization row is returned.
     */
    public List<Organization> selectAllOrgs() {
        return organizationMapper.selectByExample(null);
    }
}
