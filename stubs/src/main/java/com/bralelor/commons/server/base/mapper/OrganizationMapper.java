package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.commons.server.base.domain.OrganizationExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table organization (only the
 * statements the module calls).
 */
public interface OrganizationMapper {
    List<Organization> selectByExample(OrganizationExample example);

    Organization selectByPrimaryKey(String id);
}
