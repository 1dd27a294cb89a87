/*
 * Manages keypairs under "keypair": listing, deletion, importing existing keys and generating new
 * ones, each delegated to KeypairService. Listing is scoped by workspace. The paged listing takes
 * the workspace from the request and falls back to the session's current workspace when it is
 * blank. The unpaged listing always uses the session's workspace, and generation returns the new
 * KeypairWithBLOBs to the caller.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.vm.base.domain.Keypair;
import com.bralelor.vm.base.domain.KeypairWithBLOBs;
import com.bralelor.vm.service.KeypairService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("keypair")
@Api(tags = "密钥对管理")
public class KeypairController {


    @Resource
    private KeypairService keypairService;


    @PostMapping("list/{goPage}/{pageSize}")
    @RequiresPermissions("KEYPAIR:READ")
    @ApiOperation("查看密钥对")
    public Object listKeypairs(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody Keypair keypair) {
        // startPage binds to this thread and limits the next MyBatis query, which is the one meant
        // to run inside getKeypairs.
        Page page = PageHelper.startPage(goPage, pageSize, true);
        if (StringUtils.isBlank(keypair.getWorkspaceId())) {
            // 未指定工作空间时默认查询当前工作空间下的密钥
            keypair.setWorkspaceId(SessionUtils.getWorkspaceId());
        }
        return PageUtils.setPageInfo(page, keypairService.getKeypairs(keypair));
    }

    @GetMapping("list/all")
    public Object listAllKeypairs() {
        // Filters only by the session's current workspace and returns every match, with no paging.
        Keypair keypair = new Keypair();
        keypair.setWorkspaceId(SessionUtils.getWorkspaceId());
        return keypairService.getKeypairs(keypair);
    }

    @GetMapping("delete/{id}")
    @RequiresPermissions("KEYPAIR:READ+DELETE")
    @ApiOperation("删除密钥对")
    public void deleteKeypair(@PathVariable String id) {
        keypairService.deleteKeypair(id);
    }

    @PostMapping("upload")
    @RequiresPermissions("KEYPAIR:READ+IMPORT")
    @ApiOperation("导入密钥对")
    public void upload(@RequestBody KeypairWithBLOBs keypairWithBLOBs) throws Exception {
        // The whole keypair, including its BLOB fields, arrives in the JSON body and is handed to
        // uploadKeypair as it is.
        keypairService.uploadKeypair(keypairWithBLOBs);
    }

    @GetMapping("add/{name}")
    @RequiresPermissions("KEYPAIR:READ+ADD")
    @ApiOperation("创建密钥对")
    public KeypairWithBLOBs generate(@PathVariable String name) throws Exception {
        // Only a name is supplied here. generateKeypair produces everything else, and the result,
        // BLOB fields included, is sent back in the response.
        return keypairService.generateKeypair(name);
    }
}
