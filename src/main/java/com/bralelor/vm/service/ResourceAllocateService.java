/*
 * Stores and queries resource allocation rows, each holding cpu, memory and disk for an order item
 * on a host or datastore, through a generated mapper and example criteria. Cancelling only sets
 * the deleted flag, deleteUnuseful later removes flagged rows last updated before a sync time, and
 * the other deletes remove rows outright. Capacity reads add up live rows together with rows
 * flagged after that sync time, so a cancelled allocation keeps counting until the next sync has
 * passed.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.VmResourceAllocate;
import com.bralelor.vm.base.domain.VmResourceAllocateExample;
import com.bralelor.vm.base.mapper.VmResourceAllocateMapper;
import com.bralelor.vm.dto.OrderItemDTO;
import com.bralelor.vm.utils.CheckUtils;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ResourceAllocateService {

    @Resource
    private VmResourceAllocateMapper vmResourceAllocateMapper;

    /**
     * An id is generated only when the caller left it blank; the result is true when the insert
     * wrote at least one row.
     */
    public boolean save(VmResourceAllocate sfResourceAllocate){
        if(StringUtils.isBlank(sfResourceAllocate.getId())){
            sfResourceAllocate.setId(UUIDUtil.newUUID());
        }
        return vmResourceAllocateMapper.insertSelective(sfResourceAllocate) > 0;

    }

    //物理删除
    public boolean deleteAllocate(String orderId,String orderItemId){
        VmResourceAllocateExample sfResourceAllocateExample = new VmResourceAllocateExample();
        VmResourceAllocateExample.Criteria criteria = sfResourceAllocateExample.createCriteria();
        // Each blank argument adds no condition for its column, so with both blank the delete runs
        // with no filter at all.
        if(StringUtils.isNotBlank(orderId)){
            criteria.andOrderIdEqualTo(orderId);
        }
        if(StringUtils.isNotBlank(orderItemId)){
            criteria.andOrderItemIdEqualTo(orderItemId);
        }
        return vmResourceAllocateMapper.deleteByExample(sfResourceAllocateExample) > 0;
    }

    public boolean deleteAllocate(String orderId,List<String> orderItemIds){
        // Returning here keeps an empty list from reaching the isNotEmpty skip below, where the
        // delete would be filtered by orderId alone.
        if(orderItemIds != null && orderItemIds.isEmpty()){
            return false;
        }
        VmResourceAllocateExample sfResourceAllocateExample = new VmResourceAllocateExample();
        VmResourceAllocateExample.Criteria criteria = sfResourceAllocateExample.createCriteria();
        if(StringUtils.isNotBlank(orderId)){
            criteria.andOrderIdEqualTo(orderId);
        }
        // An empty list removes nothing. A null list adds no item condition, so only orderId
        // filters, or nothing at all.
        if(CollectionUtils.isNotEmpty(orderItemIds)){
            criteria.andOrderItemIdIn(orderItemIds);
        }
        return vmResourceAllocateMapper.deleteByExample(sfResourceAllocateExample) > 0;
    }

    public boolean deleteUnuseful(Long lastSyncTime){
        VmResourceAllocateExample sfResourceAllocateExample = new VmResourceAllocateExample();
        VmResourceAllocateExample.Criteria criteria = sfResourceAllocateExample.createCriteria();
        // Only rows already soft-deleted and last updated before lastSyncTime, read as epoch
        // milliseconds, are removed; a null lastSyncTime throws when unboxed.
        criteria.andDeletedEqualTo(true).andUpdateTimeLessThan(new Date(lastSyncTime));
        return vmResourceAllocateMapper.deleteByExample(sfResourceAllocateExample) > 0;
    }

    //取消分配的时候使用逻辑删除
    public boolean cancelAllocate(String orderId,String orderItemId){
        VmResourceAllocateExample sfResourceAllocateExample = new VmResourceAllocateExample();

        VmResourceAllocateExample.Criteria criteria = sfResourceAllocateExample.createCriteria().andOrderItemIdEqualTo(orderItemId);
        // A null orderId is matched with IS NULL, because an SQL equality test against null never
        // matches a row.
        if(orderId == null){
            criteria.andOrderIdIsNull();
        }else{
            criteria.andOrderIdEqualTo(orderId);
        };
        // Only deleted is set on this record, and the selective update writes only non-null
        // fields, so every other column of the matched rows is left unchanged.
        VmResourceAllocate sfResourceAllocate = new VmResourceAllocate();
        sfResourceAllocate.setDeleted(true);
        return vmResourceAllocateMapper.updateByExampleSelective(sfResourceAllocate,sfResourceAllocateExample) > 0;
    }

    public boolean deleteAllocateByOrder(String orderId){
        VmResourceAllocateExample sfResourceAllocateExample = new VmResourceAllocateExample();

        VmResourceAllocateExample.Criteria criteria = sfResourceAllocateExample.createCriteria();
        // A blank orderId throws here before any condition is added, so this method never deletes
        // without an order filter.
        CheckUtils.checkBlankWithExcetion(orderId,"Order ID");
        criteria.andOrderIdEqualTo(orderId);
        return vmResourceAllocateMapper.deleteByExample(sfResourceAllocateExample) > 0;
    }

    public List<VmResourceAllocate> getByOrderItem(String orderItemId, String orderId){
        VmResourceAllocateExample sfResourceAllocateExample = new VmResourceAllocateExample();
        //orderId可能为空
        VmResourceAllocateExample.Criteria criteria =
                sfResourceAllocateExample.createCriteria().andOrderItemIdEqualTo(orderItemId);
        criteria.andDeletedEqualTo(false);
        if(orderId == null){
            criteria.andOrderIdIsNull();
        }else{
            criteria.andOrderIdEqualTo(orderId);
        };
        // Sorting by id gives callers a fixed row order for the same item.
        sfResourceAllocateExample.setOrderByClause(" id ");
        return vmResourceAllocateMapper.selectByExample(sfResourceAllocateExample);
    }


    public VmResourceAllocate getComputerCapacity(String hostName,Long lastSyncTime){
        CheckUtils.checkBlankWithExcetion(hostName,"hostName");
        // The datastore is passed as null, so getCapacity filters by host alone.
        return getCapacity(hostName,null,lastSyncTime);
    }

    public VmResourceAllocate getDatastoreCapacity(String datastoreName,Long lastSyncTime){
        CheckUtils.checkBlankWithExcetion(datastoreName,"datastoreNames");
        return getCapacity(null,datastoreName,lastSyncTime);
    }

    private VmResourceAllocate getCapacity(String host,String datastoreName,Long lastSyncTime){
        VmResourceAllocateExample sfResourceAllocateExample = new VmResourceAllocateExample();
        VmResourceAllocateExample.Criteria criteria = sfResourceAllocateExample.createCriteria();
        criteria.andDeletedEqualTo(false);
        // This second criteria is ORed with the first, giving (deleted = false AND filters) OR
        // (deleted = true AND updateTime > lastSyncTime AND filters).
        VmResourceAllocateExample.Criteria criteria11 = sfResourceAllocateExample.createCriteria();
        criteria11.andDeletedEqualTo(true);
        criteria11.andUpdateTimeGreaterThan(new Date(lastSyncTime));
        sfResourceAllocateExample.or(criteria11);
        // Host and datastore conditions go into both branches; added to only one, the OR branch
        // would pull in rows from other hosts or datastores.
        if(StringUtils.isNotBlank(host)){
            criteria.andHostEqualTo(host);
            criteria11.andHostEqualTo(host);
        }
        if(StringUtils.isNotBlank(datastoreName)){
            criteria.andDatastoreEqualTo(datastoreName);
            criteria11.andDatastoreEqualTo(datastoreName);
        }
        List<VmResourceAllocate> allocates = vmResourceAllocateMapper.selectByExample(sfResourceAllocateExample);
        // Totals start at zero, so no matching rows yields 0 cpu, 0 memory and 0 disk. For
        // example, rows with cpu 2 and 4 and memory 1024 and 2048 sum to cpu 6 and memory 3072.
        VmResourceAllocate allocate = new VmResourceAllocate();
        allocate.setCpu(0);
        allocate.setMemory(0l);
        allocate.setDisk(0l);
        for(VmResourceAllocate tmp : allocates){
            allocate.setCpu(allocate.getCpu() + tmp.getCpu());
            allocate.setMemory(allocate.getMemory() + tmp.getMemory());
            allocate.setDisk(allocate.getDisk() + tmp.getDisk());
        }
        return allocate;
    }

    public void updateorderAllocalte(String id, OrderItemDTO orderItemDTO) {
        // The live rows are found by the item's own id and its current orderId, and each is then
        // moved to the new order id. updateByPrimaryKey writes every column of the row that was
        // just read.
        List<VmResourceAllocate> byOrderItem = getByOrderItem(orderItemDTO.getId(), orderItemDTO.getOrderId());

        byOrderItem.forEach(p->{
            p.setOrderId(id);
            vmResourceAllocateMapper.updateByPrimaryKey(p);
        });
    }
}
