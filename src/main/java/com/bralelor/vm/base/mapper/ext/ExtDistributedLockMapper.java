/*
 * MyBatis mapper whose lock query takes a DistributedLockExample filter and returns the matching
 * DistributedLock rows.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.DistributedLock;
import com.bralelor.vm.base.domain.DistributedLockExample;

import java.util.List;

public interface ExtDistributedLockMapper {
    List<DistributedLock> lock(DistributedLockExample example);
}
