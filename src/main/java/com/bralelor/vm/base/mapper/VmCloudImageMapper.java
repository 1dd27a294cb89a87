/*
 * Declares MyBatis operations for VmCloudImage records keyed by String id. Select and update come
 * in WithBLOBs variants beside the plain ones, giving two statement families for both
 * example-based and key-based access.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmCloudImage;
import com.bralelor.vm.base.domain.VmCloudImageExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmCloudImageMapper {
    long countByExample(VmCloudImageExample example);

    int deleteByExample(VmCloudImageExample example);

    int deleteByPrimaryKey(String id);

    int insert(VmCloudImage record);

    int insertSelective(VmCloudImage record);

    List<VmCloudImage> selectByExampleWithBLOBs(VmCloudImageExample example);

    List<VmCloudImage> selectByExample(VmCloudImageExample example);

    VmCloudImage selectByPrimaryKey(String id);

    /**
     * Each update returns the affected row count MyBatis reports, so 0 means no row matched the
     * example.
     */
    int updateByExampleSelective(@Param("record") VmCloudImage record, @Param("example") VmCloudImageExample example);

    int updateByExampleWithBLOBs(@Param("record") VmCloudImage record, @Param("example") VmCloudImageExample example);

    int updateByExample(@Param("record") VmCloudImage record, @Param("example") VmCloudImageExample example);

    int updateByPrimaryKeySelective(VmCloudImage record);

    int updateByPrimaryKeyWithBLOBs(VmCloudImage record);

    int updateByPrimaryKey(VmCloudImage record);
}
