/*
 * Serves lookup lists of all regions and all operating systems from VmSearchService for query
 * components; neither endpoint carries a permission annotation.
 */
package com.bralelor.vm.controller;

import com.bralelor.vm.service.VmSearchService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 查询组件
 */
@RestController
@RequestMapping(value = "search", headers = { "Accept=application/json" })
public class SearchController {

    @Resource
    private VmSearchService vmSearchService;

    // Like os/all, this endpoint matches only requests that send Accept=application/json, because
    // of the class-level headers condition.
    @GetMapping("region/all")
    public Object getAllRegion() {
        return vmSearchService.getAllRegion();
    }

    @GetMapping("os/all")
    public Object getAllOs() {
        return vmSearchService.getAllOs();
    }

}
