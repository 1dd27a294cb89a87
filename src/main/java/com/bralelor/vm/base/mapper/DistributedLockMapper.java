/*
 * Declares MyBatis persistence for DistributedLock records, addressed by String id or by
 * DistributedLockExample criteria. Each method is bound by name to a mapped statement, and the
 * insert, update and delete methods report how many rows they touched, so a caller can tell from a
 * result of 0 that nothing changed.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.DistributedLock;
import com.bralelor.vm.base.domain.DistributedLockExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DistributedLockMapper {
    long countByExample(DistributedLockExample example);

    int deleteByExample(DistributedLockExample example);

    int deleteByPrimaryKey(String id);

    int insert(DistributedLock record);

    int insertSelective(DistributedLock record);

    List<DistributedLock> selectByExample(DistributedLockExample example);

    DistributedLock selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") DistributedLock record, @Param("example") DistributedLockExample example);

    int updateByExample(@Param("record") DistributedLock record, @Param("example") DistributedLockExample example);

    int updateByPrimaryKeySelective(DistributedLock record);

    int updateByPrimaryKey(DistributedLock record);
}
