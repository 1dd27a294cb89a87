/*
 * Declares MyBatis operations for VmResourceAllocate records, addressed by String id or through a
 * VmResourceAllocateExample criteria object.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmResourceAllocate;
import com.bralelor.vm.base.domain.VmResourceAllocateExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmResourceAllocateMapper {
    long countByExample(VmResourceAllocateExample example);

    int deleteByExample(VmResourceAllocateExample example);

    int deleteByPrimaryKey(String id);

    int insert(VmResourceAllocate record);

    int insertSelective(VmResourceAllocate record);

    List<VmResourceAllocate> selectByExample(VmResourceAllocateExample example);

    VmResourceAllocate selectByPrimaryKey(String id);

    /**
     * Uses the same record and example parameter names as updateByExample, so both statements read
     * the new values from record and the criteria from example.
     */
    int updateByExampleSelective(@Param("record") VmResourceAllocate record, @Param("example") VmResourceAllocateExample example);

    int updateByExample(@Param("record") VmResourceAllocate record, @Param("example") VmResourceAllocateExample example);

    int updateByPrimaryKeySelective(VmResourceAllocate record);

    int updateByPrimaryKey(VmResourceAllocate record);
}
