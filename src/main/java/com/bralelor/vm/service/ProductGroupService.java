/*
 * Manages product groups and two kinds of link rows. Product permissions bind products to a group,
 * and group permissions bind a group to organizations or workspaces. Writes to links replace
 * rather than merge: every existing row for the key is deleted, then the new rows are batch
 * inserted. The read side groups a group's permission rows by type and id, and hands two
 * membership predicates to WorkspaceService, which builds the checked workspace tree.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.constants.ResourceTypeConstants;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.TreeNode;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.Product;
import com.bralelor.vm.base.domain.ProductGroup;
import com.bralelor.vm.base.domain.ProductGroupExample;
import com.bralelor.vm.base.domain.ProductGroupPermission;
import com.bralelor.vm.base.domain.ProductGroupPermissionExample;
import com.bralelor.vm.base.domain.ProductPermission;
import com.bralelor.vm.base.domain.ProductPermissionExample;
import com.bralelor.vm.base.mapper.ProductGroupMapper;
import com.bralelor.vm.base.mapper.ProductGroupPermissionMapper;
import com.bralelor.vm.base.mapper.ProductPermissionMapper;
import com.bralelor.vm.base.mapper.ext.VmExtProductGroupMapper;
import com.bralelor.vm.base.mapper.ext.VmExtProductGroupPermissionMapper;
import com.bralelor.vm.base.mapper.ext.VmExtProductPermissionMapper;
import com.bralelor.vm.common.constants.ProductGroupPermissionMode;
import com.bralelor.vm.common.constants.ProductGroupPermissionType;
import com.bralelor.vm.dto.ProductGroupDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Every public method runs in a Spring transaction that rolls back on any Exception, checked ones
 * included. So each delete-then-insert rewrite either completes or leaves the old link rows in
 * place.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class ProductGroupService {
    @Resource
    private ProductGroupMapper productGroupMapper;
    @Resource
    private VmExtProductGroupMapper vmExtProductGroupMapper;
    @Resource
    private WorkspaceService workspaceService;
    @Resource
    private ProductGroupPermissionMapper productGroupPermissionMapper;
    @Resource
    private ProductPermissionMapper productPermissionMapper;
    @Resource
    private VmExtProductGroupPermissionMapper vmExtProductGroupPermissionMapper;
    @Resource
    private VmExtProductPermissionMapper vmExtProductPermissionMapper;

    /**
     * Returns every group with no filter, sorted by the name column through the example's order-by
     * clause.
     */
    public List<ProductGroup> list() {
        ProductGroupExample productGroupExample = new ProductGroupExample();
        productGroupExample.setOrderByClause("name");
        return productGroupMapper.selectByExample(productGroupExample);
    }

    public ProductGroup insert(ProductGroup productGroup) {
        // Validation must come first. It reads the caller's name before anything here is changed.
        this.valid(productGroup);
        // Any caller-supplied id is overwritten. The mode is forced to WHITELIST, so a new group
        // always starts that way whatever the input holds. The same instance is returned with both
        // fields set.
        productGroup.setId(UUIDUtil.newUUID());
        productGroup.setPermissionMode(ProductGroupPermissionMode.WHITELIST.toString());
        productGroupMapper.insert(productGroup);
        return productGroup;
    }

    /**
     * A null name fails through Assert with IllegalArgumentException. If any row already has an
     * equal name (count > 0), it throws F2CException naming the group.
     */
    private void valid(ProductGroup productGroup) {
        Assert.notNull(productGroup.getName(), "名称不能为空");
        ProductGroupExample productGroupExample = new ProductGroupExample();
        productGroupExample.createCriteria().andNameEqualTo(productGroup.getName());
        if(productGroupMapper.countByExample(productGroupExample) > 0L) {
            F2CException.throwException("已存在产品组:" + productGroup.getName());
        }
    }

    public void edit(ProductGroup productGroup) {
        // Only the non-null fields of the argument are written, keyed by its id. This is also how
        // updateProductGroupWorkspaceTree saves its DTO.
        productGroupMapper.updateByPrimaryKeySelective(productGroup);
    }

    public void delete(String id) {
        // Both kinds of link rows for the group are deleted before the group row itself.
        ProductGroupPermissionExample productGroupPermissionExample = new ProductGroupPermissionExample();
        productGroupPermissionExample.createCriteria().andProductGroupIdEqualTo(id);
        productGroupPermissionMapper.deleteByExample(productGroupPermissionExample);

        ProductPermissionExample productPermissionExample = new ProductPermissionExample();
        productPermissionExample.createCriteria().andProductGroupIdEqualTo(id);
        productPermissionMapper.deleteByExample(productPermissionExample);

        productGroupMapper.deleteByPrimaryKey(id);
    }

    public List<String> getProductGroupProductIds(String id) {
        List<Product> productGroupProducts = vmExtProductGroupMapper.getProductGroupProducts(id);
        // The parallel stream keeps the list's encounter order in toList, so the ids come back in
        // the mapper's product order.
        return productGroupProducts.parallelStream().map(Product::getId).collect(Collectors.toList());
    }

    public List<String> getProductGroupIdsByProductId(String productId) {
        // Uses an anonymous ProductPermissionExample subclass to build the criteria inline,
        // matching rows by product id.
        List<ProductPermission> productGroups = productPermissionMapper.selectByExample(new ProductPermissionExample() {{
            createCriteria().andProductIdEqualTo(productId);
        }});
        if(CollectionUtils.isEmpty(productGroups)) {
            return new ArrayList<>();
        }
        // Yields one group id per matching row. Duplicate rows therefore give duplicate ids.
        return productGroups.parallelStream().map(ProductPermission::getProductGroupId).collect(Collectors.toList());
    }

    public List<ProductGroupDTO> getRelateProductGroups(String workspaceId, String organizationId) {
        return vmExtProductGroupMapper.getRelateProductGroups(workspaceId, organizationId);
    }

    public List<ProductGroupDTO> getUnRelateProductGroups(String workspaceId, String organizationId) {
        return vmExtProductGroupMapper.getUnRelateProductGroups(workspaceId, organizationId);
    }

    /**
     * Replaces the whole product set of one group. A group id with no row throws before anything
     * is logged or deleted.
     */
    public void updateProductGroupProduct(String productGroupId, List<String> productIds) {
        ProductGroup productGroup = productGroupMapper.selectByPrimaryKey(productGroupId);
        if(productGroup == null) {
            F2CException.throwException("不存在产品组:" + productGroupId);
        }
        OperationLogService.log(null, productGroup.getId(), productGroup.getName(), "VM_PRODUCT_GROUP", "更新", null);

        // Runs before the empty check, so a null or empty productIds leaves the group with no
        // products at all.
        this.deleteProductPermission(productGroupId);
        if(CollectionUtils.isEmpty(productIds)) {
            return;
        }
        // A Vector is used because the parallel forEach adds from several threads. Row order need
        // not follow productIds. For example, ["p1","p2"] yields two rows with fresh UUIDs, both
        // carrying productGroupId, in either order.
        List<ProductPermission> productPermissions = new Vector<>();
        productIds.parallelStream().forEach((productId) -> {
            productPermissions.add(new ProductPermission(){{
                setId(UUIDUtil.newUUID());
                setProductGroupId(productGroupId);
                setProductId(productId);
            }});
        });
        vmExtProductPermissionMapper.batchInsert(productPermissions);
    }

    /**
     * The reverse of updateProductGroupProduct: it replaces the set of groups for one product. A
     * null or empty list returns at once and keeps the product's existing links.
     */
    public void saveProductWithProductGroups(String productId, List<String> productGroupIds) {
        if (CollectionUtils.isEmpty(productGroupIds)) {
            return;
        }
        // Every group id is checked before any delete. One unknown id throws and leaves all of
        // this product's rows untouched.
        for (String productGroupId : productGroupIds) {
            ProductGroup productGroup = productGroupMapper.selectByPrimaryKey(productGroupId);
            if (productGroup == null) {
                F2CException.throwException("不存在产品组:" + productGroupId);
            }
        }
        this.deleteProductPermissionByProductId(productId);
        List<ProductPermission> productPermissions = new Vector<>();
        productGroupIds.parallelStream().forEach((productGroupId) -> {
            productPermissions.add(new ProductPermission() {{
                setId(UUIDUtil.newUUID());
                setProductGroupId(productGroupId);
                setProductId(productId);
            }});
        });
        vmExtProductPermissionMapper.batchInsert(productPermissions);
    }

    private void deleteProductPermissionByProductId(String productId) {
        // A null or empty productId issues no delete at all.
        if (StringUtils.isEmpty(productId)) {
            return;
        }
        ProductPermissionExample example = new ProductPermissionExample();
        ProductPermissionExample.Criteria criteria = example.createCriteria();
        criteria.andProductIdEqualTo(productId);
        productPermissionMapper.deleteByExample(example);
    }

    /**
     * Saves the group fields, then rebuilds its organization and workspace bindings from the DTO's
     * tree nodes. The group lookup uses productGroupId, while edit saves the DTO under its own id
     * field.
     */
    public void updateProductGroupWorkspaceTree(String productGroupId, ProductGroupDTO productGroupDTO) {
        ProductGroup productGroup = productGroupMapper.selectByPrimaryKey(productGroupId);
        if(productGroup == null) {
            F2CException.throwException("不存在产品组:" + productGroupId);
        }
        OperationLogService.log(null, productGroup.getId(), productGroup.getName(), "VM_PRODUCT_GROUP", "更新", null);

        this.edit(productGroupDTO);
        // The old bindings are cleared even when the DTO carries no tree nodes, so an empty tree
        // removes every binding.
        this.deleteProductGroupPermission(productGroupId);
        if(CollectionUtils.isEmpty(productGroupDTO.getTreeNodes())) {
            return;
        }
        List<ProductGroupPermission> productGroupPermissions = new Vector<>();
        productGroupDTO.getTreeNodes().parallelStream().forEach((treeNode) -> {
            // A checked top-level node gives one ORGANIZATION row for the whole node. An unchecked
            // one gives one WORKSPACE row per child, whatever each child's own checked flag.
            // Example: A checked with three children plus B unchecked with w1 and w2 gives three
            // rows: A, w1 and w2.
            if(treeNode.isChecked()) {
                productGroupPermissions.add(new ProductGroupPermission(){{
                    setId(UUIDUtil.newUUID());
                    // The workspaceId column holds the organization's id in ORGANIZATION rows.
                    setWorkspaceId(treeNode.getId());
                    setProductGroupId(productGroupId);
                    setType(ProductGroupPermissionType.ORGANIZATION.toString());
                }});
            } else {
                treeNode.getChildren().forEach(child -> {
                    productGroupPermissions.add(new ProductGroupPermission(){{
                        setId(UUIDUtil.newUUID());
                        setWorkspaceId(child.getId());
                        setProductGroupId(productGroupId);
                        setType(ProductGroupPermissionType.WORKSPACE.toString());
                    }});
                });
            }
        });
        vmExtProductGroupPermissionMapper.batchInsert(productGroupPermissions);
    }

    /**
     * Reads back what updateProductGroupWorkspaceTree stored, as a tree with the bound nodes
     * marked.
     */
    public List<TreeNode> getProductGroupWorkspaceTree(String id) {
        List<ProductGroupPermission> productGroupPermissions = this.getProductGroupPermission(id);
        return this.getWorkspaceTree(productGroupPermissions);
    }

    private List<ProductGroupPermission> getProductGroupPermission(String productGroupId) {
        ProductGroupPermissionExample productGroupPermissionExample = new ProductGroupPermissionExample();
        productGroupPermissionExample.createCriteria().andProductGroupIdEqualTo(productGroupId);
        return productGroupPermissionMapper.selectByExample(productGroupPermissionExample);
    }

    private List<TreeNode> getWorkspaceTree(List<ProductGroupPermission> productGroupPermissions) {
        // Builds type → workspaceId → rows. Example: rows (ORGANIZATION, A) and (WORKSPACE, w1)
        // give {ORGANIZATION:{A}, WORKSPACE:{w1}}. groupingBy throws NullPointerException if any
        // row has a null type or workspaceId.
        Map<String, Map<String, List<ProductGroupPermission>>> productGroupPermissionMap = productGroupPermissions.parallelStream().collect(Collectors.groupingBy(
                ProductGroupPermission::getType, Collectors.groupingBy(ProductGroupPermission::getWorkspaceId))
        );
        // The first predicate is true only for an organization id stored in an ORGANIZATION row.
        // The second is true only for a workspace id stored in a WORKSPACE row. The containsKey
        // checks stop get from returning null when a type has no rows.
        return workspaceService.getWorkspaceTree(organizationId ->
                productGroupPermissionMap.containsKey(ProductGroupPermissionType.ORGANIZATION.toString()) && productGroupPermissionMap.get(ProductGroupPermissionType.ORGANIZATION.toString()).containsKey(organizationId),
        workspaceId ->
                productGroupPermissionMap.containsKey(ProductGroupPermissionType.WORKSPACE.toString()) && productGroupPermissionMap.get(ProductGroupPermissionType.WORKSPACE.toString()).containsKey(workspaceId)
        );
    }

    private void deleteProductGroupPermission(String productGroupId) {
        ProductGroupPermissionExample productGroupPermissionExample = new ProductGroupPermissionExample();
        productGroupPermissionExample.createCriteria().andProductGroupIdEqualTo(productGroupId);
        productGroupPermissionMapper.deleteByExample(productGroupPermissionExample);
    }

    /**
     * Clears the group's product links without touching the group row or its workspace bindings.
     */
    private void deleteProductPermission(String productGroupId) {
        ProductPermissionExample productPermissionExample = new ProductPermissionExample();
        productPermissionExample.createCriteria().andProductGroupIdEqualTo(productGroupId);
        productPermissionMapper.deleteByExample(productPermissionExample);
    }

    public void releaseWorkspaceProductGroup(String workspaceId) {
        ProductGroupPermissionExample example = new ProductGroupPermissionExample();
        // Removes this workspace's permission rows across all groups. Rows match on workspace id
        // and on the type string ResourceTypeConstants.WORKSPACE.name().
        example.createCriteria().andWorkspaceIdEqualTo(workspaceId).andTypeEqualTo(ResourceTypeConstants.WORKSPACE.name());
        productGroupPermissionMapper.deleteByExample(example);
    }
}
