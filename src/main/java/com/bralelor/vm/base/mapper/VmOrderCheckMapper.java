/*
 * Declares MyBatis operations for VmOrderCheck records, one at a time by String id or in bulk
 * through a VmOrderCheckExample.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmOrderCheck;
import com.bralelor.vm.base.domain.VmOrderCheckExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmOrderCheckMapper {
    /**
     * Returns long rather than int and holds the number of rows the example matches.
     */
    long countByExample(VmOrderCheckExample example);

    int deleteByExample(VmOrderCheckExample example);

    int deleteByPrimaryKey(String id);

    int insert(VmOrderCheck record);

    int insertSelective(VmOrderCheck record);

    /**
     * Gives an empty list, not null, when no row matches.
     */
    List<VmOrderCheck> selectByExample(VmOrderCheckExample example);

    VmOrderCheck selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") VmOrderCheck record, @Param("example") VmOrderCheckExample example);

    int updateByExample(@Param("record") VmOrderCheck record, @Param("example") VmOrderCheckExample example);

    int updateByPrimaryKeySelective(VmOrderCheck record);

    int updateByPrimaryKey(VmOrderCheck record);
}
