/*
 * Declares MyBatis operations for VmIp records, addressed by String primary key or through a
 * VmIpExample criteria object.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmIpExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmIpMapper {
    long countByExample(VmIpExample example);

    int deleteByExample(VmIpExample example);

    int deleteByPrimaryKey(String id);

    int insert(VmIp record);

    int insertSelective(VmIp record);

    List<VmIp> selectByExample(VmIpExample example);

    VmIp selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") VmIp record, @Param("example") VmIpExample example);

    int updateByExample(@Param("record") VmIp record, @Param("example") VmIpExample example);

    int updateByPrimaryKeySelective(VmIp record);

    int updateByPrimaryKey(VmIp record);
}
