/*
 * Exposes create, read, update and delete endpoints for initialization scripts under /script, each
 * guarded by a Shiro permission string, with storage delegated to VmScriptService. Listing is
 * paged by PageHelper, and the names endpoint turns the ScriptConstants.Name enum into value/label
 * pairs for selection lists.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.utils.PageUtils;
import com.bralelor.vm.base.domain.Script;
import com.bralelor.vm.common.constants.ScriptConstants;
import com.bralelor.vm.service.VmScriptService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("script")
@Api(tags = "初始化脚本管理")
public class ScriptController {

    @Resource
    private VmScriptService vmScriptService;

    @PostMapping(value = "list/{goPage}/{pageSize}")
    @RequiresPermissions("SCRIPT:READ")
    @ApiOperation("查看初始化脚本")
    public Object listAll(@PathVariable int goPage, @PathVariable int pageSize) {
        // PageHelper pages only the next query run on this thread, so startPage must come directly
        // before getScript; the true flag also asks for a total count, which setPageInfo combines
        // with the returned rows.
        Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, vmScriptService.getScript());
    }

    @PostMapping("add")
    @RequiresPermissions("SCRIPT:READ+ADD")
    public Script addScript(@RequestBody Script script) {
        // Add and update both go through saveScript; only this endpoint returns the saved entity
        // to the caller.
        return vmScriptService.saveScript(script);
    }

    @PostMapping("update")
    @RequiresPermissions("SCRIPT:READ+EDIT")
    @ApiOperation("编辑初始化脚本")
    public void updateScript(@RequestBody Script script) {
        // The Script returned by saveScript is discarded here, so the response has no body.
        vmScriptService.saveScript(script);
    }

    @GetMapping("delete/{id}")
    @RequiresPermissions("SCRIPT:READ+DELETE")
    @ApiOperation("删除初始化脚本")
    public void deleteScript(@PathVariable String id) {
        vmScriptService.deleteScript(id);
    }

    @GetMapping("names")
    @RequiresPermissions("SCRIPT:READ")
    public List<Map<String, String>> getScriptNames() {
        ScriptConstants.Name[] values = ScriptConstants.Name.values();
        // Each enum constant becomes its own map, in declaration order from values(): the key
        // value holds the constant's name and the key label holds its description. The
        // double-brace syntax creates an anonymous HashMap subclass for each entry.
        return Arrays.stream(values).map(value -> new HashMap<String, String>() {{
            put("value", value.name());
            put("label", value.getDescription());
        }}).collect(Collectors.toList());
    }
}
