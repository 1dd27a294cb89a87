/*
 * Serves cluster and role queries and cluster deletion under "/app" through AppClusterService. The
 * paged lists call PageHelper.startPage right before the service query, so that query is limited
 * to the requested page and counted. PageUtils then wraps the page metadata with the rows. Reads
 * need APPCLUSTER:READ and deletion needs APPCLUSTER:DELETE.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.base.domain.AppCluster;
import com.bralelor.vm.base.domain.AppRole;
import com.bralelor.vm.dto.AppClusterDTO;
import com.bralelor.vm.dto.AppRoleDTO;
import com.bralelor.vm.service.AppClusterService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/app")
public class AppClusterController {

    @Resource
    private AppClusterService appClusterService;

    @PostMapping("/cluster/list/{goPage}/{pageSize}")
    @RequiresPermissions("APPCLUSTER:READ")
    @ApiOperation("查看 集群")
    public Pager<List<AppClusterDTO>> listCluster(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody AppCluster request) {
        // startPage only affects the next MyBatis query on this thread, so nothing may run a query
        // between this call and getClusters. The true argument also runs a count query for the
        // total.
        Page page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, appClusterService.getClusters(request));
    }

    @GetMapping("/cluster/list/all")
    @RequiresPermissions("APPCLUSTER:READ")
    @ApiOperation("获取 集群 下拉框列表")
    public List<AppClusterDTO> listAllCluster() {
        // A null filter with no startPage call returns every cluster, unpaged.
        return appClusterService.getClusters(null);
    }

    @PostMapping("/role/list/{goPage}/{pageSize}")
    @RequiresPermissions("APPCLUSTER:READ")
    @ApiOperation("查看 主机组")
    public Pager<List<AppRoleDTO>> listRole(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody AppRole request) {
        // The same ordering rule applies: the role query must be the first query after startPage.
        Page page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, appClusterService.getRoles(request));
    }

    @PostMapping("/delete/{deleteResource}/{clusterId}")
    @RequiresPermissions("APPCLUSTER:DELETE")
    @ApiOperation("查看 主机组")
    public Object deleteCluster(@PathVariable boolean deleteResource, @PathVariable String clusterId) {
        // The deleteResource flag from the path is passed through unchanged, and the service's
        // result is returned as is.
        return appClusterService.deleteCluster(deleteResource, clusterId);
    }

}
