/*
 * Declares MyBatis persistence for NetworkIpPool records, addressed by String id or by
 * NetworkIpPoolExample criteria. Writes return affected-row counts, selectByExample returns an
 * empty list rather than null when nothing matches, and countByExample returns a long.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.NetworkIpPool;
import com.bralelor.vm.base.domain.NetworkIpPoolExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface NetworkIpPoolMapper {
    long countByExample(NetworkIpPoolExample example);

    int deleteByExample(NetworkIpPoolExample example);

    int deleteByPrimaryKey(String id);

    int insert(NetworkIpPool record);

    int insertSelective(NetworkIpPool record);

    List<NetworkIpPool> selectByExample(NetworkIpPoolExample example);

    NetworkIpPool selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") NetworkIpPool record, @Param("example") NetworkIpPoolExample example);

    int updateByExample(@Param("record") NetworkIpPool record, @Param("example") NetworkIpPoolExample example);

    int updateByPrimaryKeySelective(NetworkIpPool record);

    int updateByPrimaryKey(NetworkIpPool record);
}
