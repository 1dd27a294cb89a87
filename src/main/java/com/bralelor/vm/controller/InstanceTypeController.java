/*
 * Serves instance-type (product specification) endpoints under "instance-type" and delegates each
 * call to InstanceTypeService. The same list() call backs both the paged and the unpaged listing.
 * Only the paged listing sets a PageHelper page first, and that page is what bounds the query.
 * Creation returns the stored InstanceType, and deletion takes a bare numeric id as its JSON body.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.base.domain.InstanceType;
import com.bralelor.vm.dto.request.CreateInstanceTypeRequest;
import com.bralelor.vm.service.InstanceTypeService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("instance-type")
@Api(tags = "产品规格管理")
public class InstanceTypeController {

    @Resource
    private InstanceTypeService instanceTypeService;

    @ApiOperation(value = "产品规格列表")
    @GetMapping("/list/{goPage}/{pageSize}")
    @RequiresPermissions("INSTANCE_TYPE:READ")
    public Pager<List<InstanceType>> getInstanceTypeList(@PathVariable int goPage, @PathVariable int pageSize) {
        // startPage binds to the current thread and limits the next MyBatis query, here the one
        // inside list(). It must stay directly before that call, and true asks for the total row
        // count as well.
        Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
        List<InstanceType> instanceTypes = instanceTypeService.list();
        return PageUtils.setPageInfo(page, instanceTypes);
    }

    @ApiOperation(value = "创建产品规格")
    @PostMapping("/add")
    @RequiresPermissions("INSTANCE_TYPE:READ+ADD")
    public InstanceType insert(@RequestBody CreateInstanceTypeRequest createInstanceTypeRequest) {
        return instanceTypeService.insert(createInstanceTypeRequest);
    }

    @ApiOperation(value = "删除产品规格")
    @PostMapping("/delete")
    @RequiresPermissions("INSTANCE_TYPE:READ+DELETE")
    public void delete(@RequestBody Integer id) {
        // The request body is a bare JSON number such as 5, not an object with an id field.
        instanceTypeService.delete(id);
    }


    /**
     * Unlike the paged overload, this returns every row. It admits callers holding either
     * permission, because Logical.OR lets CLOUD_SERVER:READ+CONFIG_UPDATE suffice without
     * INSTANCE_TYPE:READ.
     */
    @GetMapping("/list/all")
    @RequiresPermissions(value = {"INSTANCE_TYPE:READ", "CLOUD_SERVER:READ+CONFIG_UPDATE"}, logical = Logical.OR)
    public List<InstanceType> getInstanceTypeList() {
        return instanceTypeService.list();
    }

}
