/*
 * Gives MyBatis access to IpPoolAccount records by String id or by IpPoolAccountExample criteria.
 * selectByPrimaryKey returns null for an unknown id, and every insert, update or delete returns
 * the number of rows it affected.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.IpPoolAccount;
import com.bralelor.vm.base.domain.IpPoolAccountExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface IpPoolAccountMapper {
    long countByExample(IpPoolAccountExample example);

    int deleteByExample(IpPoolAccountExample example);

    int deleteByPrimaryKey(String id);

    int insert(IpPoolAccount record);

    int insertSelective(IpPoolAccount record);

    List<IpPoolAccount> selectByExample(IpPoolAccountExample example);

    IpPoolAccount selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") IpPoolAccount record, @Param("example") IpPoolAccountExample example);

    int updateByExample(@Param("record") IpPoolAccount record, @Param("example") IpPoolAccountExample example);

    int updateByPrimaryKeySelective(IpPoolAccount record);

    int updateByPrimaryKey(IpPoolAccount record);
}
