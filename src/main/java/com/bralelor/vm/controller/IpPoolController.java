/*
 * Handles IP pools and the individual addresses inside them under "/ip". It covers paged listings,
 * creating, updating and deleting pools and addresses, status switching, capacity lookup,
 * ping-based disabling and spreadsheet export. Most handlers only forward to IpPoolService, and
 * SyncIpPoolService is called only when a ping request names no pool. The paged endpoints depend
 * on PageHelper's thread-bound page, so where startPage sits relative to the service calls decides
 * which query gets paged, as listIpPoolByNetwork shows.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.ExcelExportRequest;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.base.domain.CloudNetwork;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmIpPool;
import com.bralelor.vm.base.domain.VmIpPool2;
import com.bralelor.vm.dto.IpDTO;
import com.bralelor.vm.dto.IpPoolDTO;
import com.bralelor.vm.dto.request.IpPoolRequest;
import com.bralelor.vm.service.DbPluginService;
import com.bralelor.vm.service.IpPoolService;
import com.bralelor.vm.service.sync.SyncIpPoolService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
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
@RequestMapping("/ip")
@Api(tags = "IP 池管理")
public class IpPoolController {

    @Resource
    private IpPoolService ipPoolService;
    @Resource
    private SyncIpPoolService syncIpPoolService;

    @Resource
    private DbPluginService dbPluginService;

    @PostMapping("pool/list/{goPage}/{pageSize}")
    @RequiresPermissions("IP_POOL:READ")
    @ApiOperation("查看 IP 池")
    public Pager<List<IpPoolDTO>> listIpPool(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody IpPoolRequest request) {
        // startPage applies to the next MyBatis query on this thread, so it must directly precede
        // getIpPool; true also counts the total.
        Page page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, ipPoolService.getIpPool(request));
    }

    @PostMapping("pool/listByNetwork/{goPage}/{pageSize}")
    @RequiresPermissions("IP_POOL:READ")
    @ApiOperation("查看 IP 池")
    public Pager<List<IpPoolDTO>> listIpPoolByNetwork(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody CloudNetwork cloudNetwork) {
        // The pool ids are fetched before startPage is set, so only the following
        // getIpPoolByNetwork query is limited to goPage and pageSize. Swapping these two lines
        // would page this id lookup instead if it runs a query.
        List<String> ipPoolIds = ipPoolService.getIpPoolIds(cloudNetwork);
        Page page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, ipPoolService.getIpPoolByNetwork(ipPoolIds, cloudNetwork));
    }

    @GetMapping("/pool/byNetwork/{accountId}/{networkId}")
    public List<VmIpPool> getIpPool(@PathVariable String accountId, @PathVariable String networkId) {
        // An empty account id or network id is reported through F2CException.throwException with a
        // parameter-error message before any lookup is made.
        if (StringUtils.isAnyEmpty(accountId, networkId)) {
            F2CException.throwException("请求参数错误");
        }
        // The double-brace initializer builds a one-element list holding networkId, which matches
        // the list parameter of getIpPoolByNetworkName.
        return ipPoolService.getIpPoolByNetworkName(new ArrayList<String>() {{
            add(networkId);
        }}, accountId);
    }

    @GetMapping("pool/account/{accountId}")
    public List<VmIpPool2> listIpPool(@PathVariable String accountId) {
        // Builds a filter with only accountId set and returns the matching pools with no paging.
        VmIpPool2 vmIpPool = new VmIpPool2();
        vmIpPool.setAccountId(accountId);
        return ipPoolService.getIpPool(vmIpPool);
    }


    @PostMapping("list/{goPage}/{pageSize}")
    @RequiresPermissions("IP:READ")
    @ApiOperation("查看 IP 列表")
    public Pager<List<VmIp>> listIp(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody VmIp vmIp) {
        // vmIp serves as the filter object for the paged address query.
        Page page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, ipPoolService.getIp(vmIp));
    }

    @GetMapping("pool/delete/{ipPoolId}")
    @RequiresPermissions("IP_POOL:READ+DELETE")
    @ApiOperation("删除 IP 池")
    public void deleteIpPool(@PathVariable String ipPoolId) {
        ipPoolService.deleteIpPool(ipPoolId);
    }

    @GetMapping("pool/capacity/{ipPoolId}")
    public Map<String, Long> getCapacity(@PathVariable String ipPoolId) {
        return ipPoolService.getCapacity(ipPoolId);
    }

    @PostMapping("pool/add")
    @RequiresPermissions("IP_POOL:READ+ADD")
    public void addIpPool(@RequestBody IpPoolDTO vmIpPool) throws Exception {
        // Add and update share saveIpPool. Clearing any id the client sent is the only difference
        // between these two endpoints, so an add never passes on an existing id.
        vmIpPool.setId(null);
        ipPoolService.saveIpPool(vmIpPool);
    }

    @PostMapping("pool/update")
    @RequiresPermissions("IP_POOL:READ+EDIT")
    @ApiOperation("编辑 IP 池")
    public void updateIpPool(@RequestBody IpPoolDTO vmIpPool) throws Exception {
        // Here the id from the body is kept and handed unchanged to saveIpPool.
        ipPoolService.saveIpPool(vmIpPool);
    }


    @PostMapping("add/{ipPoolId}")
    @RequiresPermissions("IP:READ+ADD")
    public void saveIp(@RequestBody IpDTO request, @PathVariable String ipPoolId) throws Exception {
        // The target pool comes from the path and the address data comes from the body.
        ipPoolService.saveIp(ipPoolId,request);
    }

    @GetMapping("delete/{ipId}")
    @RequiresPermissions("IP:READ+DELETE")
    @ApiOperation("删除 IP 地址")
    public void deleteIp(@PathVariable String ipId) {
        ipPoolService.deleteIp(ipId);
    }

    @PostMapping("update")
    @RequiresPermissions("IP:READ+EDIT")
    @ApiOperation("编辑 IP 地址")
    public void updateIp(@RequestBody VmIp sfIp) {
        ipPoolService.updateIp(sfIp);
    }

    @PostMapping("change/status")
    @RequiresPermissions("IP:READ+EDIT")
    @ApiOperation("启用/禁用 IP 地址")
    public void changeIpStatus(@RequestBody VmIp sfIp) throws Exception {
        ipPoolService.changeIpStatus(sfIp);
    }

    @PostMapping("ping")
    @RequiresPermissions("IP:READ+EDIT")
    @ApiOperation("禁用能ping通的IP")
    public void pingIp(@RequestBody(required = false) String ipPoolId) {
        // pingIp always runs first with the given pool id. That id may be null, because the body
        // is optional.
        ipPoolService.pingIp(ipPoolId);
        // 未指定IP池时，额外同步全部IP状态
        if (StringUtils.isBlank(ipPoolId)) {
            syncIpPoolService.syncIpStatus();
        }
    }

    @PostMapping("exportIpPool")
    @RequiresPermissions("CLOUD_SERVER:READ")
    @ApiOperation("导出IP池列表")
    public ResponseEntity<byte[]> exportIpPool(@RequestBody ExcelExportRequest request) throws Exception {
        byte[] bytes = ipPoolService.exportIpPools(request);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The attachment name is the fixed string 导出, and the 201 status below marks success.
        headers.setContentDispositionFormData("attachment", "导出");

        return ResponseEntity.status(HttpStatus.CREATED).headers(headers).body(bytes);
    }

    @PostMapping("exportIps/{ipPoolId}")
    @RequiresPermissions("CLOUD_SERVER:READ")
    @ApiOperation("导出IP列表")
    public ResponseEntity<byte[]> exportIps(@PathVariable String ipPoolId, @RequestBody ExcelExportRequest request) throws Exception {
        // A blank pool id is rejected with a RuntimeException before any export work starts.
        if (StringUtils.isBlank(ipPoolId)) {
            throw new RuntimeException("请指定IP池");
        }

        byte[] bytes = ipPoolService.exportIps(request, ipPoolId);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.setContentDispositionFormData("attachment", "导出");

        // Like the pool export, this answers 201 CREATED with an octet-stream body.
        return ResponseEntity.status(HttpStatus.CREATED).headers(headers).body(bytes);
    }
}
