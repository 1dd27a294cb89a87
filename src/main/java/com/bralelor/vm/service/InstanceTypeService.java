/*
 * Lists, creates and deletes instance type specifications, ordering listings by CPU then memory.
 * Creation checks that name, CPU and memory are present and that no type with the same name
 * exists, then inserts the request itself as a "vm" service type with its id cleared.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.vm.base.domain.InstanceType;
import com.bralelor.vm.base.domain.InstanceTypeExample;
import com.bralelor.vm.base.mapper.InstanceTypeMapper;
import com.bralelor.vm.dto.request.CreateInstanceTypeRequest;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class InstanceTypeService {

    @Resource
    private InstanceTypeMapper instanceTypeMapper;

    public List<InstanceType> list() {
        InstanceTypeExample instanceTypeExample = new InstanceTypeExample();
        instanceTypeExample.setOrderByClause("cpu, memory");
        return instanceTypeMapper.selectByExample(instanceTypeExample);
    }

    public InstanceType insert(CreateInstanceTypeRequest createInstanceTypeRequest){
        valid(createInstanceTypeRequest);
        checkInstanceExists(createInstanceTypeRequest);
        // Clearing the id lets the insert assign a key instead of using any id sent by the caller.
        createInstanceTypeRequest.setId(null);
        createInstanceTypeRequest.setService("vm");
        instanceTypeMapper.insert(createInstanceTypeRequest);
        return createInstanceTypeRequest;
    }

    /**
     * Assert.notNull throws IllegalArgumentException with the given message when a field is null;
     * empty strings pass.
     */
    private void valid(InstanceType instanceType){
        Assert.notNull(instanceType.getName(), "名称不能为空");
        Assert.notNull(instanceType.getCpu(), "CPU不能为空");
        Assert.notNull(instanceType.getMemory(), "内存不能为空");
    }

    public void delete(Integer id){
        instanceTypeMapper.deleteByPrimaryKey(id);
    }

    /**
     * Names are compared exactly, so any existing row with the same name blocks creation.
     */
    private void checkInstanceExists(CreateInstanceTypeRequest createInstanceTypeRequest){
        InstanceTypeExample example = new InstanceTypeExample();
        example.createCriteria().andNameEqualTo(createInstanceTypeRequest.getName());
        if (instanceTypeMapper.countByExample(example) > 0){
            F2CException.throwException("当前规格已存在");
        }
    }

}
