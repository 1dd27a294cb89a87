/*
 * Declares MyBatis operations for VmIpPool records, plus selectByExample2, which takes and returns
 * VmIpPool2 objects instead of using an example class.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmIpPool;
import com.bralelor.vm.base.domain.VmIpPool2;
import com.bralelor.vm.base.domain.VmIpPoolExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmIpPoolMapper {
    long countByExample(VmIpPoolExample example);

    int deleteByExample(VmIpPoolExample example);

    int deleteByPrimaryKey(String id);

    int insert(VmIpPool record);

    int insertSelective(VmIpPool record);

    List<VmIpPool> selectByExample(VmIpPoolExample example);

    /**
     * With one unannotated argument, MyBatis exposes the VmIpPool2 object's properties to the
     * statement directly by name, and each result row maps to a VmIpPool2.
     */
    List<VmIpPool2> selectByExample2(VmIpPool2 example);

    VmIpPool selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") VmIpPool record, @Param("example") VmIpPoolExample example);

    int updateByExample(@Param("record") VmIpPool record, @Param("example") VmIpPoolExample example);

    int updateByPrimaryKeySelective(VmIpPool record);

    int updateByPrimaryKey(VmIpPool record);
}
