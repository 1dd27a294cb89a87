/*
 * Creates, deletes and reverts virtual machine snapshots through CloudServerService, with one POST
 * endpoint for each action. Every endpoint needs CLOUD_SERVER:READ plus its own snapshot
 * permission, takes its request object as a JSON body and returns whatever the service returns.
 * Checked exceptions from the service propagate unhandled to the framework.
 */
package com.bralelor.vm.controller;

import com.bralelor.vm.dto.request.SnapshotCreateRequest;
import com.bralelor.vm.dto.request.SnapshotDeleteRequest;
import com.bralelor.vm.dto.request.SnapshotRevertRequest;
import com.bralelor.vm.service.CloudServerService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("snapshot")
@Api(tags = {"虚拟机快照管理"})
public class SnapshotController {

    @Resource
    private CloudServerService cloudServerService;

    @ApiOperation("创建快照")
    @PostMapping(value = "create")
    @RequiresPermissions("CLOUD_SERVER:READ+SNAPSHOT_ADD")
    public Object createSnapshot(@RequestBody SnapshotCreateRequest request) throws Exception {
        // The return type is Object, so the shape of the response is set entirely by
        // createSnapshot; the delete and revert endpoints follow the same pattern.
        return cloudServerService.createSnapshot(request);
    }

    @ApiOperation("删除快照")
    @PostMapping(value = "delete")
    @RequiresPermissions("CLOUD_SERVER:READ+SNAPSHOT_DELETE")
    public Object deleteSnapshot(@RequestBody SnapshotDeleteRequest request) throws Exception {
        return cloudServerService.deleteSnapshot(request);
    }

    @ApiOperation("恢复快照")
    @PostMapping(value = "revert")
    @RequiresPermissions("CLOUD_SERVER:READ+SNAPSHOT_REVERT")
    public Object revertToSnapshot(@RequestBody SnapshotRevertRequest request) throws Exception {
        return cloudServerService.revertToSnapshot(request);
    }

}
