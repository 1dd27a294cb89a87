/*
 * Serves reads and writes of organization and workspace quotas over REST under the quota path,
 * delegating to QuotaService after a Shiro permission check. The same service methods handle both
 * scopes. A string key passed as the last argument selects which quota setting is read or saved,
 * so the organization and workspace endpoints differ mainly in that key and in their permission
 * strings. Only the organization list is paged. The per-organization workspace listing first
 * resolves workspace IDs through WorkspaceService, then queries quotas.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.dto.QuotaSetting;
import com.bralelor.vm.service.QuotaService;
import com.bralelor.vm.service.WorkspaceService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("quota")
@Api(tags = "组织配额管理")
public class QuotaController {
    /**
     * Backs every quota read and write in this controller.
     */
    @Resource
    private QuotaService quotaService;
    /**
     * Used only to find an organization's workspaces before their quotas are listed.
     */
    @Resource
    private WorkspaceService workspaceService;

    @PostMapping("org/list/{goPage}/{pageSize}")
    @RequiresPermissions("QUOTA:READ")
    @ApiOperation("查看组织配额列表")
    public Pager<List<Organization>> listAllOrg(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody Organization organization) {
        // PageHelper binds this page request to the current thread for the next query, so nothing
        // may run between here and listAllOrg. The Organization from the request body is passed to
        // the service as the filter argument.
        Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, quotaService.listAllOrg(organization));
    }

    @GetMapping("org/default")
    @RequiresPermissions(value = {"QUOTA_WORKSPACE:READ", "QUOTA:READ"}, logical = Logical.OR)
    @ApiOperation("查看组织默认配额")
    public QuotaSetting getOrgDefaultQuota() {
        // Looks up the default with the organization key; the workspace default endpoint below
        // differs only in the key it passes.
        return quotaService.getDefaultQuota("org_quota_setting");
    }

    @GetMapping("org/{orgId}")
    @RequiresPermissions("QUOTA:READ")
    @ApiOperation("查看组织配额")
    public QuotaSetting getOrgQuotaUsage(@PathVariable String orgId) {
        // orgId selects the record, and the organization key selects which kind of quota setting
        // is read for it.
        return quotaService.getQuotaUsage(orgId, "org_quota_setting");
    }

    @GetMapping("default")
    @RequiresPermissions(value = {"QUOTA_WORKSPACE:READ", "QUOTA:READ"}, logical = Logical.OR)
    @ApiOperation("查看工作空间默认配额")
    public QuotaSetting getDefaultQuota() {
        return quotaService.getDefaultQuota("workspace_quota_setting");
    }

    @PostMapping("/save-default")
    @RequiresPermissions(value = "QUOTA_WORKSPACE:READ+EDIT_DEFAULT", logical = Logical.OR)
    @ApiOperation("保存工作空间默认配额")
    public void saveDefaultQuota(@RequestBody QuotaSetting quotaSetting) {
        // The key passed here selects where the workspace default is stored.
        quotaService.saveDefaultQuota(quotaSetting, "workspace_default_quota_setting");
    }

    @PostMapping("/org/save-default")
    @RequiresPermissions(value = "QUOTA:READ+EDIT_DEFAULT", logical = Logical.OR)
    @ApiOperation("保存组织默认配额")
    public void saveOrgDefaultQuota(@RequestBody QuotaSetting quotaSetting) {
        quotaService.saveDefaultQuota(quotaSetting, "org_default_quota_setting");
    }

    @GetMapping("org/workspaces/{orgId}")
    @RequiresPermissions(value = "QUOTA:READ", logical = Logical.OR)
    @ApiOperation("查看组织下工作空间配额")
    public List<Workspace> listAllWorkspaceByOrgId(@PathVariable String orgId) {
        // Collects the workspace IDs so quotas for all of this organization's workspaces can be
        // fetched in one service call.
        List<Workspace> workspaces = workspaceService.selectWorkspacesByOrgId(orgId);
        List<String> workspaceIds = workspaces.stream().map(Workspace::getId).collect(Collectors.toList());

        // When the organization has no workspaces, this returns an empty list without calling the
        // quota service, so that service never receives an empty ID list.
        if (CollectionUtils.isEmpty(workspaceIds)) {
            return new ArrayList<>();
        }

        // Passes a freshly constructed Workspace as the first argument alongside the collected
        // IDs.
        return quotaService.listAllWorkspaces(new Workspace(), workspaceIds);
    }

    @GetMapping("workspace/{workspaceId}")
    @RequiresPermissions(value = {"QUOTA_WORKSPACE:READ", "QUOTA:READ", "QUOTA_USER:READ"}, logical = Logical.OR)
    @ApiOperation("查看工作空间配额")
    public QuotaSetting getQuotaUsage(@PathVariable String workspaceId) {
        // Because of Logical.OR, any one of the three permissions grants access. The lookup
        // matches the organization variant but uses the workspace key.
        return quotaService.getQuotaUsage(workspaceId, "workspace_quota_setting");
    }

    @PostMapping("save/{workspaceId}")
    @RequiresPermissions(value = "QUOTA_WORKSPACE:READ+EDIT", logical = Logical.OR)
    @ApiOperation("保存工作空间配额")
    public void saveQuota(@PathVariable String workspaceId, @RequestBody QuotaSetting quotaSetting) {
        // workspaceId identifies which workspace's quota is written. The organization save below
        // calls the same method with orgId and the organization key.
        quotaService.saveQuota(workspaceId, quotaSetting, "workspace_quota_setting");
    }

    @PostMapping("org/save/{orgId}")
    @RequiresPermissions(value = "QUOTA:READ+EDIT", logical = Logical.OR)
    @ApiOperation("保存组织配额")
    public void saveOrgQuota(@PathVariable String orgId, @RequestBody QuotaSetting quotaSetting) {
        quotaService.saveQuota(orgId, quotaSetting, "org_quota_setting");
    }
}
