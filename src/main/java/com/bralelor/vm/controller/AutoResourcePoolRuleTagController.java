/*
 * Returns the tag list for one resource-pool rule, looked up by the rule id from the path through
 * VmAutoResourcePoolTagService. No permission check is declared.
 */
package com.bralelor.vm.controller;

import com.bralelor.vm.service.VmAutoResourcePoolTagService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("resource-pool-rule-tag")
public class AutoResourcePoolRuleTagController {

    @Resource
    private VmAutoResourcePoolTagService vmAutoResourcePoolTagService;

    @GetMapping("mapping/list/{resourcePoolRuleId}")
    public Object getResourcePoolRuleTagList(@PathVariable String resourcePoolRuleId) {
        // The service result is returned as is.
        return vmAutoResourcePoolTagService.getResourcePoolTagList(resourcePoolRuleId);
    }
}
