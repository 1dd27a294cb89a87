/*
 * Turns a disk change request into a disk order for the current session user, inside a transaction
 * that rolls back on any Exception.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.vm.dto.ResourceUpdateDTO;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class DiskService {

    @Resource
    private OrderService orderService;

    public void updateDisk(ResourceUpdateDTO resourceUpdate, String serverId) throws Exception {
        // The applying user comes from the session, not from the request.
        String applyUser = SessionUtils.getUser().getId();
        orderService.createDiskOrder(serverId, applyUser, resourceUpdate);
    }
}
