/*
 * Exposes network endpoints: paged listing limited to valid credentials, lookups by network,
 * account or IP pool ids, renaming, and linking or unlinking an IP pool. Each endpoint hands its
 * work to CloudNetworkService. The paged listing must fetch the credential ids before opening its
 * PageHelper page so that only the network query is paged.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.base.domain.CloudNetwork;
import com.bralelor.vm.base.domain.ext.ExtNetworkIpPool;
import com.bralelor.vm.dto.request.CloudNetworkRequest;
import com.bralelor.vm.service.CloudNetworkService;
import com.bralelor.vm.service.ResourcePoolService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/network")
@Api(tags = "网络管理")
public class NetworkController {

    @Resource
    private CloudNetworkService cloudNetworkService;
    @Resource
    private ResourcePoolService resourcePoolService;

    @PostMapping("/getNetworkByNetworkIds")
    public List<ExtNetworkIpPool> getNetworkByNetworkIds(@RequestBody Map<String, String[]> map){
        // Reads the "networkIds" array from the body; if that key is missing, null is passed to
        // the service.
        return cloudNetworkService.getNetworkIpPoolByNetworkIds(map.get("networkIds"));
    }

    @PostMapping("/networksList/{goPage}/{pageSize}")
    @RequiresPermissions("NETWORK:READ")
    @ApiOperation("查看网络")
    public Pager<List<ExtNetworkIpPool>> networksList(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody CloudNetworkRequest request) {
        // 获取所有可用的有效的凭证id
        List<String> getValidCredentialIds = cloudNetworkService.getValidCredentialIds();
        Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
        // The credential ids and the request filters both go to the network query, which is the
        // one PageHelper pages and counts.
        return PageUtils.setPageInfo(page, cloudNetworkService.getCloudNetworks(getValidCredentialIds, request));
    }

    @PostMapping("/add/{networkId}/{ipPoolId}")
    @RequiresPermissions("NETWORK:READ+EDIT")
    @ApiOperation("添加IP池")
    public void addIpPoolToNetwork(@PathVariable String networkId, @PathVariable String ipPoolId) {
        // Both ids come from the path; the link between the network and the pool is made by the
        // service.
        cloudNetworkService.addIpPoolToNetwork(networkId, ipPoolId);
    }

    @PostMapping("/cancel/{networkId}/{ipPoolId}")
    @RequiresPermissions("NETWORK:READ+EDIT")
    @ApiOperation("取消IP池")
    public void cancelIpPoolToNetwork(@PathVariable String networkId, @PathVariable String ipPoolId) {
        // Reverses addIpPoolToNetwork for the same pair of ids.
        cloudNetworkService.cancelIpPoolToNetwork(networkId, ipPoolId);
    }

    @PostMapping("/edit")
    @RequiresPermissions("NETWORK:READ+EDIT")
    @ApiOperation("修改网络别名")
    public void editNetworkOtherName(@RequestBody CloudNetwork cloudNetwork){
        cloudNetworkService.editNetworkOtherName(cloudNetwork);
    }

    @PostMapping("getNetworkByAccountIds")
    public List<CloudNetwork> getNetworkByAccounts(@RequestBody Map<String, String[]> map){
        String[] accountIds = map.get("accountIds");
        // If the body has no "accountIds" key, the method returns null and the response body is
        // empty.
        if( accountIds != null ) {
            // Reads the same key again, so the list holds the same ids as accountIds above.
            return cloudNetworkService.getNetworkByAccountIds(Arrays.asList(map.get("accountIds")));
        }
        return null;
    }

    @GetMapping("getNetworkByIpPoolId/{ipPoolId}")
    public List<String> getNetworkByIpPoolId(@PathVariable  String ipPoolId){

      // Takes one pool id, though the service method name is plural, and returns the network ids
      // that use that pool.
      return cloudNetworkService.getNetworkByIpPoolIds(ipPoolId);

    }

}
