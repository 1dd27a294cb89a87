/*
 * Records tag operations on cloud servers as task rows with status, type, content, message and
 * start time, lists them through a request-driven query, and purges rows whose start time is more
 * than seven days old.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.ServerTagTask;
import com.bralelor.vm.base.domain.ServerTagTaskExample;
import com.bralelor.vm.base.mapper.ServerTagTaskMapper;
import com.bralelor.vm.base.mapper.ext.ExtServerTagTaskMapper;
import com.bralelor.vm.dto.ServerTagTaskDTO;
import com.bralelor.vm.dto.request.ServerTagTaskRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ServerTagTaskService {
    @Resource
    private ServerTagTaskMapper serverTagTaskMapper;
    @Resource
    private ExtServerTagTaskMapper extServerTagTaskMapper;
    /**
     * One formatter is shared by every call on this singleton bean; SimpleDateFormat is not
     * thread-safe, so formatting is synchronized on it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public void saveServerTagTask(String cloudServerId, String status, String type, String content, String message, Date startTime) {
        ServerTagTask serverTagTask = new ServerTagTask();
        serverTagTask.setId(UUIDUtil.newUUID());
        serverTagTask.setCloudServerId(cloudServerId);
        serverTagTask.setStatus(status);
        serverTagTask.setTaskType(type);
        serverTagTask.setMessage(message);
        serverTagTask.setContent(content);
        // The start time is stored both as epoch milliseconds, which deleteOldData compares
        // against, and as a formatted string for display.
        serverTagTask.setStartTime(startTime.getTime());
        synchronized (sdf) {
            serverTagTask.setStartTimeStr(sdf.format(startTime));
        }
        serverTagTaskMapper.insert(serverTagTask);
    }

    public List<ServerTagTaskDTO> listServerTagTasks(ServerTagTaskRequest serverTagTaskRequest) {
        return extServerTagTaskMapper.selectByExample(serverTagTaskRequest);
    }

    /**
     * Runs in its own transaction so the purge commits regardless of any caller's transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void deleteOldData() {
        // Seven days is 1000*60*60*24*7 = 604,800,000 ms, which still fits in int before being
        // subtracted from the current time.
        Long time = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7;
        ServerTagTaskExample example = new ServerTagTaskExample();
        example.createCriteria().andStartTimeLessThan(time);
        serverTagTaskMapper.deleteByExample(example);
    }

}
