/*
 * Lists server tag tasks filtered by a request body and paged by path variables, passing the
 * filter to ServerTagTaskService.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.utils.PageUtils;
import com.bralelor.vm.dto.request.ServerTagTaskRequest;
import com.bralelor.vm.service.ServerTagTaskService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/tagtask")
public class ServerTagTaskController {

    @Resource
    private ServerTagTaskService serverTagTaskService;

    @RequestMapping(value = "/list/{goPage}/{pageSize}")
    public Object listServerTagTasks(@PathVariable Integer goPage, @PathVariable Integer pageSize, @RequestBody ServerTagTaskRequest serverTagTaskRequest) {
        // startPage must run directly before listServerTagTasks so that PageHelper pages that
        // query.
        Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, serverTagTaskService.listServerTagTasks(serverTagTaskRequest));
    }

}
