/*
 * MyBatis mapper for VM IP records: a lookup driven by a parameter map, a bulk release by an id
 * list, and a pool search that returns DTOs.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.dto.IpPoolDTO;
import com.bralelor.vm.dto.request.IpPoolRequest;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface ExtIpMapper {

    /**
     * Map keys are read by name in the mapped statement, so callers must supply the keys it
     * expects.
     */
    List<VmIp> selectIpByCredentialAndIp(Map<String, Object> param);

    void releaseAll(@Param("ids") List<String> ids);

    List<IpPoolDTO> search(IpPoolRequest request);
}
