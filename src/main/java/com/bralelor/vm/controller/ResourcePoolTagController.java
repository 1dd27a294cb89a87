/*
 * Serves the endpoints for resource pool tags, each passing its input to ResourcePoolTagService.
 * Tags can be listed flat, as a tree, by platform or by resource pool, matched against a list of
 * tag keys, and checked against a product body. Create and edit both call saveResourcePoolTag.
 */
package com.bralelor.vm.controller;

import com.bralelor.vm.base.domain.ResourcePoolTag;
import com.bralelor.vm.dto.ResourcePoolTagDTO;
import com.bralelor.vm.service.ResourcePoolTagService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("resource-pool-tag")
@Api(tags = {"资源池标签管理"})
public class ResourcePoolTagController {
    @Resource
    private ResourcePoolTagService resourcePoolTagService;

    @GetMapping("list")
    @RequiresPermissions("RESOURCE_TAG_POOL:READ")
    @ApiOperation(value = "查看资源池标签")
    public List<ResourcePoolTag> oneLevels() {
        return resourcePoolTagService.list();
    }

    @GetMapping("list/tree")
    public List<ResourcePoolTagDTO> resourcePoolTagsTree() {
        return resourcePoolTagService.listTree();
    }

    @GetMapping("list/{platform}")
    public Object listPlatformResourcePoolTags(@PathVariable String platform) {
        return resourcePoolTagService.listPlatformResourcePoolTags(platform);
    }

    @PostMapping("add")
    @ApiOperation(value = "创建资源池标签")
    @RequiresPermissions("RESOURCE_TAG_POOL:READ+ADD")
    public Object add(@RequestBody ResourcePoolTag assortConfig) {
        // Create and edit call the same saveResourcePoolTag and differ only in the permission they
        // require; the service decides whether a tag is new.
        return resourcePoolTagService.saveResourcePoolTag(assortConfig);
    }

    @PostMapping("update")
    @RequiresPermissions("RESOURCE_TAG_POOL:READ+EDIT")
    @ApiOperation(value = "编辑资源池标签")
    public Object update(@RequestBody ResourcePoolTag assortConfig) {
        return resourcePoolTagService.saveResourcePoolTag(assortConfig);
    }

    @GetMapping("delete/{id}")
    @RequiresPermissions("RESOURCE_TAG_POOL:READ+DELETE")
    @ApiOperation(value = "删除资源池标签")
    public void delete(@PathVariable String id) {
        resourcePoolTagService.deleteResourcePoolTag(id);
    }

    @PostMapping("list/twos/{pre}")
    public Object oneLevels(@PathVariable Long pre, @RequestBody HashMap<String, Object> map) {
        map.put("pre", pre);
        return resourcePoolTagService.list();
    }

    @GetMapping("mapping/list/{resourcePoolId}")
    public Object getResourcePoolTagList(@PathVariable String resourcePoolId) {
        // The resourcePoolId comes from the path and is passed to the service as is, with no
        // permission annotation.
        return resourcePoolTagService.getResourcePoolTagList(resourcePoolId);
    }

    @RequestMapping(value = "validate/tags", method = {RequestMethod.POST})
    public void validateResourcePoolTags(@RequestBody String productStr) {
        // The body is handed over as a raw string. The method is void, so a failed check can only
        // show up as an exception thrown from the service.
        resourcePoolTagService.validateResourcePoolTags(productStr);
    }

    @ApiOperation(value = "查看资源池标签可选列表")
    @PostMapping("match/{platform}")
    public List<ResourcePoolTag> matchResourcePoolTags(@PathVariable String platform, @RequestBody List<String> tagKeys) {
        // The whole JSON array body is bound to tagKeys, and the platform path variable narrows
        // the match.
        return resourcePoolTagService.matchResourcePoolTags(tagKeys, platform);
    }

}
