/*
 * Returns every organization from OrganizationService on the organization/listAll route, with no
 * filtering, paging or permission annotation applied here.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.vm.service.OrganizationService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("organization")
public class OrganizationController {

    /**
     * Injected by field name; the only dependency this controller uses.
     */
    @Resource
    private OrganizationService operationOrganizationService;

    @GetMapping("listAll")
    public List<Organization> selectAllTags() {
        return operationOrganizationService.selectAllOrgs();
    }
}
