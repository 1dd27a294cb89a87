/*
 * Declares MyBatis operations for VmCloudServer records, addressed one at a time by String id or
 * in bulk through a VmCloudServerExample.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmCloudServer;
import com.bralelor.vm.base.domain.VmCloudServerExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmCloudServerMapper {
    long countByExample(VmCloudServerExample example);

    /**
     * The int result is the deleted row count, which lets a caller detect that the example matched
     * nothing.
     */
    int deleteByExample(VmCloudServerExample example);

    int deleteByPrimaryKey(String id);

    int insert(VmCloudServer record);

    int insertSelective(VmCloudServer record);

    List<VmCloudServer> selectByExample(VmCloudServerExample example);

    VmCloudServer selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") VmCloudServer record, @Param("example") VmCloudServerExample example);

    int updateByExample(@Param("record") VmCloudServer record, @Param("example") VmCloudServerExample example);

    int updateByPrimaryKeySelective(VmCloudServer record);

    int updateByPrimaryKey(VmCloudServer record);
}
