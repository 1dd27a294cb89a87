/*
 * Serves price policy administration under the policy path, delegating everything to
 * PricePolicyService. Two paged lists share the same PageHelper pattern: one lists policies by
 * instance type and the other by concrete configuration. Create and update both go through
 * saveConfigurationPrice, while delete and platform lookup pass their path value straight through.
 * Reads require POLICY:READ and writes require the matching combined READ+action permission.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.base.domain.Plugin;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.base.domain.VmPricePolicy;
import com.bralelor.vm.service.PricePolicyService;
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
@RequestMapping("policy")
@Api(tags = "价格策略")
public class PricePolicyController {

    @Resource
    private PricePolicyService pricePolicyService;

    @PostMapping("type/list/{goPage}/{pageSize}")
    @ApiOperation(value = "查看按实例类型价格策略")
    @RequiresPermissions("POLICY:READ")
    public Pager<List<VmPricePolicy>> getPolicyTypeList(@PathVariable int goPage, @PathVariable int pageSize) {
        // startPage affects only the next query on this thread, so selectPolicyTypeList must run
        // directly after it; true also runs a count for the pager's total.
        Page page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, pricePolicyService.selectPolicyTypeList());
    }

    @PostMapping("config/list/{goPage}/{pageSize}")
    @ApiOperation(value = "查看按具体配置价格策略")
    @RequiresPermissions("POLICY:READ")
    public Pager<List<VmPricePolicy>> getPolicyConfigList(@PathVariable int goPage, @PathVariable int pageSize) {
        Page page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, pricePolicyService.selectPolicyConfigList());
    }

    @PostMapping("add")
    @ApiOperation(value = "创建价格策略")
    @RequiresPermissions(value = {"POLICY:READ+CREATE", "POLICY:READ+CREATE"}, logical = Logical.OR)
    public VmPricePolicy createPricePolicy(@RequestBody  VmPricePolicy pricePolicy) {
        // Create and update use the same save method; only this route returns the saved policy,
        // and update discards it.
        return pricePolicyService.saveConfigurationPrice(pricePolicy);
    }

    @PostMapping("update")
    @RequiresPermissions(value = {"POLICY:READ+EDIT", "POLICY:READ+EDIT"}, logical = Logical.OR)
    @ApiOperation(value = "编辑价格策略")
    public void updatePricePolicy(@RequestBody VmPricePolicy pricePolicy) {
        pricePolicyService.saveConfigurationPrice(pricePolicy);
    }

    @GetMapping("delete/{id}")
    @RequiresPermissions(value = {"POLICY:READ+DELETE", "POLICY:READ+DELETE"}, logical = Logical.OR)
    @ApiOperation(value = "删除价格策略")
    public void deletePolicy(@PathVariable String id) {
        // The id comes from a GET path, so deletion is triggered by a plain GET request.
        pricePolicyService.deletePolicy(id);
    }

    @GetMapping("platforms/{type}")
    @RequiresPermissions({"POLICY:READ", "POLICY:READ"})
    public List<Plugin>  getPlatforms(@PathVariable String type) {
        // The type path value alone decides which plugins the service returns.
        return pricePolicyService.selectPlatforms(type);
    }
}
