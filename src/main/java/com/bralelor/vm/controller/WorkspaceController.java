/*
 * Returns workspaces for the current user, either as a tree used for granting access or as a flat
 * list.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.model.TreeNode;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.vm.service.WorkspaceService;

import java.util.List;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/workspace")
@RestController
public class WorkspaceController {

    @Resource
    private WorkspaceService workspaceService;

    @GetMapping("grant/all")
    @RequiresPermissions("CLOUD_SERVER:READ+GRANT")
    public List<TreeNode> getWorkspaceForGrant() {
        // The tree is built for the user taken from the current session, not for a user given in
        // the request.
        return workspaceService.selectWorkspaceTreeNode(SessionUtils.getUser().getId());
    }

    @GetMapping("listAll")
    public List<Workspace> workspaces() {
        return workspaceService.listOfUser();
    }
}
