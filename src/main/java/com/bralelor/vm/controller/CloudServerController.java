/*
 * REST endpoints under "server" for cloud servers: paged search, power actions, delete and
 * recycle, workspace grants, management and credential data, export, disks, configuration, expiry,
 * snapshots, remarks, cloning, networks, consoles, tagging and middleware deployment. Nearly every
 * handler forwards its path and body values to CloudServerService. Disk edits go to DiskService,
 * host network lookup to DbPluginService, and tag-task cleanup to ServerTagTaskService. Most
 * handlers declare a Shiro permission string, with "+" joining the resource and the action. The
 * paged search depends on PageHelper's thread-bound paging, so the order of calls in that method
 * matters.
 */
package com.bralelor.vm.controller;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerCredential;
import com.bralelor.commons.server.model.CloudServerManageInfoDTO;
import com.bralelor.commons.server.model.ExcelExportRequest;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CSnapshot;
import com.bralelor.vm.dto.CloudServerRequestDTO;
import com.bralelor.vm.dto.ResourceUpdateDTO;
import com.bralelor.vm.dto.VmCloudServerDTO;
import com.bralelor.vm.dto.request.AutoTagRequest;
import com.bralelor.vm.dto.request.CloudServerCloneRequest;
import com.bralelor.vm.dto.request.DeployMiddlewareRequest;
import com.bralelor.vm.dto.request.ExpiredTimeRequest;
import com.bralelor.vm.dto.request.RecycleInstanceRequest;
import com.bralelor.vm.service.CloudServerService;
import com.bralelor.vm.service.DbPluginService;
import com.bralelor.vm.service.DiskService;
import com.bralelor.vm.service.ServerTagTaskService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("server")
@Api(tags = "虚拟机")
public class CloudServerController {
    @Resource
    private CloudServerService cloudServerService;
    @Resource
    private DiskService diskService;
    @Resource
    private ServerTagTaskService serverTagTaskService;
    @Resource
    private DbPluginService dbPluginService;

    /**
     * Page number and size come from the path and filter fields from the body, e.g. goPage=2 and
     * pageSize=10 ask for rows 11 to 20; the third startPage argument asks PageHelper for a total
     * count as well.
     */
    @PostMapping("list/{goPage}/{pageSize}")
    @RequiresPermissions("CLOUD_SERVER:READ")
    @ApiOperation("查看虚拟机")
    public Pager<List<VmCloudServerDTO>> selectCloudServers(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody CloudServerRequestDTO request) {
        // The permission filter is applied to the request before the tag branch and the search, so
        // both work from the filtered request.
        cloudServerService.addPermissionFilter(request);
        // A non-empty tag list is first turned into server ids, and those ids then restrict the
        // search through setServerIds.
        if (request.getTags() != null && request.getTags().size() > 0) {
            List<String> cloudServerIds = cloudServerService.getCloudServerIdsByTags(request.getTags());
            // When no server carries the tags, an empty page is built directly and the search is
            // skipped. startPage is still called so the returned Pager carries the requested page
            // and size.
            if (cloudServerIds == null || cloudServerIds.size() == 0) {
                Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
                return PageUtils.setPageInfo(page, new ArrayList<>());
            }
            request.setServerIds(cloudServerIds);
        }
        // PageHelper pages the next query run on this thread, so startPage must come right before
        // search; the tag lookup above runs first and so is not paged.
        Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, cloudServerService.search(request));
    }

    @GetMapping("start/{serverId}")
    @RequiresPermissions("CLOUD_SERVER:READ+RESTART")
    @ApiOperation("启动虚拟机")
    public void startVm(@PathVariable String serverId) throws Exception {
        // The ownership check runs before the power action; the restart and stop handlers below
        // follow the same two-step order.
        cloudServerService.checkOwner(serverId);

        cloudServerService.startInstance(serverId);
    }

    @GetMapping("restart/{serverId}")
    @RequiresPermissions("CLOUD_SERVER:READ+RESTART")
    @ApiOperation("重启虚拟机")
    public void restartVm(@PathVariable String serverId) throws Exception {
        cloudServerService.checkOwner(serverId);

        cloudServerService.rebootInstance(serverId);
    }

    @GetMapping("stop/{serverId}")
    @RequiresPermissions("CLOUD_SERVER:READ+RESTART")
    @ApiOperation("关闭虚拟机")
    public void stopVmPower(@PathVariable String serverId) throws Exception {
        cloudServerService.checkOwner(serverId);

        cloudServerService.stopInstance(serverId);
    }

    @PostMapping("delete")
    @RequiresPermissions("CLOUD_SERVER:READ+DELETE")
    @ApiOperation("删除虚拟机")
    public void deleteInstance(@RequestBody List<String> serverIds) throws Exception {
        // The whole id list is handed over in a single call.
        cloudServerService.deleteInstance(serverIds);
    }

    @PostMapping("recycle")
    @RequiresPermissions("CLOUD_SERVER:READ+RECYCLE")
    @ApiOperation("回收虚拟机")
    public void recycleInstance(@RequestBody RecycleInstanceRequest request) throws Exception {
        // Every id is checked before recycleAllInstance is called, so the checks cover the full
        // list before any recycling starts.
        request.getIds().forEach(serverId -> cloudServerService.checkOwner(serverId));
        cloudServerService.recycleAllInstance(request.getIds(), request.getDescription(), request.getStartTime());
    }

    @PostMapping("grant/{workspaceId}")
    @RequiresPermissions("CLOUD_SERVER:READ+GRANT")
    @ApiOperation("授权虚拟机")
    public void grantVm(@PathVariable String workspaceId, @RequestBody List<String> serverIds) throws Exception {
        // An empty id list and a blank workspace id are each rejected with a checked exception
        // before anything is written.
        if (CollectionUtils.isEmpty(serverIds)){
            throw new Exception("请指定要进行权限设置的主机!");
        }
        if(StringUtils.isBlank(workspaceId)){
            throw new Exception("请指定要取消授权的工作空间!");
        }
        // Ids are handled one at a time, with tags generated before the owner is changed. An
        // exception on one id ends the loop after the earlier ids were already processed.
        for (String id : serverIds) {
            cloudServerService.generateServerTags(workspaceId, id);
            cloudServerService.updateCloudServerOwner(workspaceId, id);
        }
    }

    @PostMapping("update/{id}")
    @RequiresPermissions("CLOUD_SERVER:READ+MANAGEMENT")
    @ApiOperation("编辑管理信息")
    public void updateCloudServerManagementInfo(@PathVariable String id, @RequestBody CloudServerManageInfoDTO cloudServerManageInfoDTO) {
        // The path id picks the server, and the body carries the management fields to store.
        cloudServerService.updateCloudServerManageMentInfo(id, cloudServerManageInfoDTO);
    }

    @PostMapping("/vm/count/summary")
    @RequiresPermissions("CLOUD_SERVER:READ")
    public Object vmCountSummary() {
        // The summary shape is whatever the service returns, passed through unchanged.
        return cloudServerService.vmCountSummary();
    }

    @GetMapping("{id}")
    @ApiOperation("查询虚拟机信息")
    @RequiresPermissions("IP:READ")
    public CloudServer getServer(@PathVariable String id) {
        // This single-server read is guarded by the IP:READ permission rather than a CLOUD_SERVER
        // one.
        return cloudServerService.get(id);
    }

    @GetMapping("/credential/{id}")
    @ApiOperation("查询虚拟机管理信息")
    @RequiresPermissions("CLOUD_SERVER:READ+MANAGEMENT")
    public List<CloudServerCredential> getServerCredential(@PathVariable String id) {
        return cloudServerService.getCloudServerCredentials(id);
    }

    @PostMapping("export")
    @RequiresPermissions("CLOUD_SERVER:READ")
    @ApiOperation(value = "导出虚拟机列表")
    public ResponseEntity<byte[]> exportCloudServers(@RequestBody ExcelExportRequest request) throws Exception {
        // The service builds the file bytes. The response is 201 CREATED with an octet-stream body
        // and an attachment disposition under a fixed file name.
        byte[] bytes = cloudServerService.exportCloudServers(request);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.setContentDispositionFormData("attachment", "导出");
        return ResponseEntity.status(HttpStatus.CREATED).headers(headers).body(bytes);
    }

    @GetMapping("disk/{id}")
    @RequiresPermissions("CLOUD_SERVER:READ+DISK_READ")
    @ApiOperation("查看云磁盘")
    public List<F2CDisk> selectResourcesVmDisksByResourceId(@PathVariable String id) {
        // Disks are looked up by the server's resource id.
        return cloudServerService.selectVmDisksByResourceId(id);
    }

    @PostMapping(value = "get/templateOptions/{method}/{cloudServerId}")
    public Object getTemplateOptionsByVm(@PathVariable String cloudServerId, @PathVariable String method, @RequestBody Map<String, Object> extParams) {
        // The path's method segment and the free-form body map are passed through together to pick
        // and parameterise the options lookup.
        return cloudServerService.getTemplateOptionsByVm(cloudServerId, method, extParams);
    }

    @PostMapping("disk/update/{serverId}")
    @RequiresPermissions("CLOUD_SERVER:READ+DISK_UPDATE")
    @ApiOperation("编辑云磁盘")
    public void updateDisk(@PathVariable String serverId, @RequestBody ResourceUpdateDTO resourceUpdateDTO) throws Exception {
        // The disk change is delegated to DiskService, with the DTO passed first and the server id
        // second.
        diskService.updateDisk(resourceUpdateDTO, serverId);
    }

    @PostMapping("config/update/{serverId}")
    @RequiresPermissions("CLOUD_SERVER:READ+CONFIG_UPDATE")
    @ApiOperation("配置变更")
    public void updateConfig(@PathVariable String serverId, @RequestBody ResourceUpdateDTO resourceUpdateDTO) throws Exception {
        // The configuration change goes through the cloud server service, unlike the disk update
        // above.
        cloudServerService.updateConfig(serverId, resourceUpdateDTO);
    }

    @PostMapping("expired-time/update/{serverId}")
    @ApiOperation("修改到期时间")
    @RequiresPermissions(value = {"CLOUD_SERVER:READ+RENEW", "CLOUD_SERVER:READ+EXPIRED_TIME_UPDATE"}, logical = Logical.OR)
    public boolean updateConfig(@PathVariable String serverId, @RequestBody ExpiredTimeRequest expiredTimeRequest) throws Exception {
        return cloudServerService.updateExpiredTime(serverId, expiredTimeRequest);
    }

    @GetMapping("order-item/{orderItemId}")
    @RequiresPermissions("ORDER:READ")
    public List<VmCloudServerDTO> getOrderItemServers(@PathVariable String orderItemId) {
        // Servers are listed by the order item they belong to, under the order read permission.
        return cloudServerService.getServersByOrderItemId(orderItemId);
    }

    @GetMapping("getResourcesByOrderItemId/{orderItemId}")
    @RequiresPermissions("ORDER:READ")
    public List<VmCloudServerDTO> getResourcesByOrderItemId(@PathVariable String orderItemId) {
        // Same key and permission as the handler above, but the lookup goes through a separate
        // service method.
        return cloudServerService.getResourcesByOrderItemId(orderItemId);
    }

    @GetMapping("snapshot/{serverId}")
    @RequiresPermissions("CLOUD_SERVER:READ+SNAPSHOT_READ")
    @ApiOperation("查看快照")
    public List<F2CSnapshot> selectSnapshotsByResourceId(@PathVariable String serverId) {
        // Snapshots are returned as the service's list for the given server id.
        return cloudServerService.selectSnapshotsByResourceId(serverId);
    }

    @PostMapping("remark/edit/{serverId}")
    @RequiresPermissions("CLOUD_SERVER:READ+REMARK_EDIT")
    @ApiOperation("编辑备注")
    public void saveServerRemark(@PathVariable String serverId, @RequestBody String remark) {
        // The raw request body is taken as the remark text.
        cloudServerService.saveServerRemark(serverId, remark);
    }

    @GetMapping(value = "getJmsUrlById/{serverId}")
    @RequiresPermissions("CLOUD_SERVER:READ")
    @ApiOperation("连接堡垒机")
    public Object getJmsUrlById(@PathVariable String serverId) {
        // The service's result is returned as is for the bastion host connection.
        return cloudServerService.getJmsUrlById(serverId);
    }

    @RequiresPermissions("CLOUD_SERVER:READ+MANAGEMENT")
    @RequestMapping(value = "batchClone")
    @ApiOperation("批量克隆虚拟机")
    public Object batchClone(@RequestBody CloudServerCloneRequest request) {
        return cloudServerService.batchClone(request);
    }

    @RequiresPermissions("CLOUD_SERVER:READ")
    @RequestMapping(value = "getClusterNetworksByVmName")
    @ApiOperation("通过虚拟机ID获取所在宿主机的网络列表")
    public Object getClusterNetworksByVmName(@RequestBody String vmId) {
        // The raw body is used as the server id. Any failure in the lookup or the network query is
        // rethrown unchecked, with a message prefix and the original cause kept.
        try {
            CloudServer cloudServer = cloudServerService.getCloudServerById(vmId);
            return dbPluginService.getNetwoksOfVm(cloudServer);
        } catch (Exception e) {
            throw new RuntimeException("获取网络列表失败！" + e.getMessage(), e);
        }
    }

    @GetMapping("remoteconsole/{serverId}")
    public Object getRemoteConsoleUrl(@PathVariable String serverId) throws Exception {
        // The service result is returned directly for the server's remote console.
        return cloudServerService.getRemoteConsoleUrl(serverId);
    }

    @RequiresPermissions("CLOUD_SERVER:READ")
    @RequestMapping(value = "getCloudServerAttr")
    @ApiOperation("获取虚拟机属性列表")
    public List<JSONObject> getCloudServerAttr() {
        // Takes no input and returns the service's attribute list.
        return cloudServerService.getCloudServerAttr();
    }

    @RequestMapping(value = "autoTags")
    @ApiOperation("自动打标签")
    public void autoTags(@RequestBody AutoTagRequest autoTagRequest)  {
        // Tagging runs first. Cleanup of old tag-task data follows in its own try, so a cleanup
        // failure is only logged and the request still ends normally.
        cloudServerService.autoTags(autoTagRequest);
        try {
            serverTagTaskService.deleteOldData();
        } catch (Exception e) {
            LogUtil.error("删除打标签任务失败 " + e.getMessage(), e);
        }
    }

    @PostMapping(value = "deployMiddleware")
    @ApiOperation("部署中间件")
    public void deployMiddleware(@RequestBody DeployMiddlewareRequest deployMiddlewareRequest){
        // The whole request is passed to the service in one call.
        cloudServerService.deployMiddleware(deployMiddlewareRequest);
    }
}
