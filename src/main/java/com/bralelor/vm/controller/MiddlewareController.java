/*
 * Exposes create, read, update and delete endpoints for middleware records, each handing its
 * request straight to MiddlewareService. Paged listing opens a PageHelper page right before the
 * service query, and PageUtils then packs the rows and totals into a Pager. The other lookups
 * filter by type, operating system, version or id and return plain lists.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.base.domain.Middleware;
import com.bralelor.vm.dto.request.CreateMiddlewareRequest;
import com.bralelor.vm.dto.request.MiddlewareRequest;
import com.bralelor.vm.service.MiddlewareService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("middleware")
@Api(tags = "中间件")
public class MiddlewareController {
    @Resource
    private MiddlewareService middlewareService;

    @PostMapping("list/{goPage}/{pageSize}")
    @RequiresPermissions("MIDDLEWARE:READ")
    @ApiOperation("查看中间件")
    public Pager<List<Middleware>> listAll(@PathVariable int goPage, @PathVariable int pageSize,@RequestBody MiddlewareRequest request) {
        // startPage must come immediately before the service query, since PageHelper applies the
        // paging to the next query on this thread; with goPage=2 and pageSize=10 that query
        // returns rows 11 to 20, and true also runs a total count.
        Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, middlewareService.getMiddleware(request));
    }
    @GetMapping("list/all")
    public List<Middleware> listAllScript(@RequestParam(required = false) String type) {
        // type is optional and is passed on as null when absent.
        return middlewareService.getMiddleware(type);
    }

    @ApiModelProperty("新增中间件")
    @PostMapping("add")
    @RequiresPermissions("MIDDLEWARE:READ+ADD")
    public Middleware addMiddleware(@RequestBody CreateMiddlewareRequest createMiddlewareRequest){
        // 将新增保存
        createMiddlewareRequest.setId(null);
        // update below sends its body, id included, to the same saveMiddleware, so the id cleared
        // above is the only difference between the two calls.
        return middlewareService.saveMiddleware(createMiddlewareRequest);
    }

    @PostMapping("update")
    @RequiresPermissions("MIDDLEWARE:READ+EDIT")
    @ApiOperation("编辑中间件")
    public void updateMiddleware(@RequestBody Middleware middleware) {
        // The saved object returned by the service is discarded, so this endpoint answers with an
        // empty body.
        middlewareService.saveMiddleware(middleware);
    }

    @GetMapping("delete/{id}")
    @RequiresPermissions("MIDDLEWARE:READ+DELETE")
    @ApiOperation("删除中间件")
    public void deleteMiddleware(@PathVariable String id) {
        middlewareService.deleteMiddleware(id);
    }

    //根据镜像的操作系统和版本号筛选出适合的中间件
    @ApiOperation("查看可用中间件")
    @GetMapping("get/{type}/{vmOs}/{vmOsVersion}")
    public List<Middleware> getMidwareListByOsVersion(@PathVariable String vmOs, @PathVariable String vmOsVersion,@PathVariable String type){
        // Path variables bind by name, so the URL order type/vmOs/vmOsVersion differs from the
        // argument order passed here.
        return middlewareService.getMiddlewareListByOsVersion(vmOs, vmOsVersion, type);
    }

    //根据操作系统筛选非集群的中间件
    @ApiOperation("查看非集群中间件")
    @PostMapping("getMiddlewareListByOs")
    public List<Middleware> getMiddlewareListByOs(@RequestBody String os){
        // With @RequestBody String the whole raw body becomes os, so a JSON-quoted value arrives
        // with its quotes.
        return middlewareService.getMiddlewareListByOs(os);
    }

    //通过ID查询中间件
    @ApiOperation("根据ID查询中间件")
    @GetMapping("getMiddlewareById/{id}")
    public Middleware getMiddlewareById(@PathVariable String id){
        return middlewareService.getMiddlewareById(id);
    }


}
