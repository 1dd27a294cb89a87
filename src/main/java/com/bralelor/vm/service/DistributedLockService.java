/*
 * Runs a task while holding both a database row lock and a JVM monitor for a key and an optional
 * resource, with a time limit on the task. The row lock is taken first, inside the transaction.
 * The task runs on its own thread, so the caller can stop waiting after the timeout.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.base.domain.DistributedLock;
import com.bralelor.vm.base.domain.DistributedLockExample;
import com.bralelor.vm.base.mapper.ext.ExtDistributedLockMapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

// 通过事务锁保证同一时间只能有一个流程获取到分布式锁
@Service
public class DistributedLockService {

    @Resource
    private ExtDistributedLockMapper extDistributedLockMapper;

    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {RuntimeException.class, Exception.class})
    public void run(DistributedLock distributedLock, Runnable task, long timeOut, TimeUnit timeUnit) throws Exception {
        {// 在事务中锁定行记录
            DistributedLockExample example = new DistributedLockExample();
            DistributedLockExample.Criteria criteria = example.createCriteria();
            criteria.andKeyEqualTo(distributedLock.getKey());
            // A blank resource is left out of the criteria, so the lock covers every row with that
            // key.
            if (StringUtils.isNotBlank(distributedLock.getResource())) {
                criteria.andResourceEqualTo(distributedLock.getResource());
            }

            extDistributedLockMapper.lock(example);
        }

        // 在jvm中锁定
        String localLockKey = (distributedLock.getKey() + distributedLock.getResource()).intern();
        if (StringUtils.isBlank(localLockKey)) {
            localLockKey = distributedLock.toString();
        }
        synchronized (localLockKey) {
            // A new single-thread executor is created per call. shutdownNow interrupts a task
            // still running after a timeout.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            try {
                Future future = executorService.submit(task);
                future.get(timeOut, timeUnit);
            } catch (TimeoutException timeoutException) {
                LogUtil.getLogger().error("timeout to execute task", timeoutException);
                throw new Exception(timeoutException);
            } catch (Exception exception) {
                LogUtil.getLogger().error("failed to execute DistributedLock task", exception);
                throw exception;
            } finally {
                if (!executorService.isShutdown()) {
                    executorService.shutdownNow();
                }
                // 锁定资源会事务结束时解锁
            }
        }
    }
}
