/*
 * Manages catalog products and their tags through generated mappers, and prepares an order item's
 * launch configuration from a product. List methods query products and, where they return
 * ProductDTO, add tags one product at a time through withTags; no list method returns a DELETED
 * product. addOrEditProduct, deleteProduct and the tag methods write rows and operation logs
 * inside the class-wide transaction. addAdminProperty draws on the resource pool, plugin, VM and
 * IP pool services to choose a pool, take up IPs for each chosen network and resolve VM names
 * before the configuration is stored.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.constants.RoleConstants;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.BeanUtils;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.domain.Product;
import com.bralelor.vm.base.domain.ProductExample;
import com.bralelor.vm.base.domain.ProductPermissionExample;
import com.bralelor.vm.base.domain.ProductTag;
import com.bralelor.vm.base.domain.ProductTagExample;
import com.bralelor.vm.base.domain.ProductTagMapping;
import com.bralelor.vm.base.domain.ProductTagMappingExample;
import com.bralelor.vm.base.domain.ProductWithBLOBs;
import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.mapper.OrderMapper;
import com.bralelor.vm.base.mapper.ProductMapper;
import com.bralelor.vm.base.mapper.ProductPermissionMapper;
import com.bralelor.vm.base.mapper.ProductTagMapper;
import com.bralelor.vm.base.mapper.ProductTagMappingMapper;
import com.bralelor.vm.base.mapper.ext.ExtResourcePoolTagMapper;
import com.bralelor.vm.base.mapper.ext.VmExtProductMapper;
import com.bralelor.vm.common.constants.ProductConstants;
import com.bralelor.vm.common.constants.ProductGroupPermissionMode;
import com.bralelor.vm.dto.OrderItemVmNameCheckDTO;
import com.bralelor.vm.dto.ProductDTO;
import com.bralelor.vm.dto.ProductWithMiddlewareListDTO;
import com.bralelor.vm.dto.request.OrderApplyRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction rolled back on any exception, checked ones included,
 * so for example a failure while writing tag links also undoes the product insert or update made
 * just before it.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class ProductService {
    /**
     * Enum names kept as strings because the status column is compared as text.
     */
    private static final String ENABLED = ProductConstants.Status.ENABLED.name();
    private static final String DELETED = ProductConstants.Status.DELETED.name();

    @Resource
    private ProductMapper productMapper;
    @Resource
    private ProductPermissionMapper productPermissionMapper;
    @Resource
    private ProductTagMapper productTagMapper;
    @Resource
    private ProductTagMappingMapper productTagMappingMapper;
    @Resource
    private VmExtProductMapper vmExtProductMapper;
    @Resource
    private ExtResourcePoolTagMapper extResourcePoolTagMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private ProductGroupService productGroupService;
    @Resource
    private MiddlewareService middlewareService;
    @Resource
    private PluginService pluginService;
    @Resource
    private ResourcePoolService resourcePoolService;
    @Resource
    private WorkspaceService workspaceService;
    @Resource
    private VmService vmService;
    @Resource
    private IpPoolService ipPoolService;

    /**
     * Returns the row whatever its status, DELETED included, or null when no row has the id;
     * getCatalogProductDetail adds the enabled check on top.
     */
    public ProductWithBLOBs getProductById(String productId) {
        return productMapper.selectByPrimaryKey(productId);
    }

    /**
     * Filters on name (contains), platform, type and status when given; deleted products never
     * show. The product query is the first one, so a PageHelper page started by the caller
     * applies to it.
     */
    public List<ProductDTO> listProducts(Product product) {
        ProductExample example = new ProductExample();
        // DELETED is excluded before the optional filters, so a status filter of DELETED matches
        // nothing.
        ProductExample.Criteria criteria = example.createCriteria().andStatusNotEqualTo(DELETED);
        if (StringUtils.isNotBlank(product.getName())) {
            // The name goes into the pattern as typed, so % or _ in it act as wildcards.
            criteria.andNameLike("%" + product.getName() + "%");
        }
        if (StringUtils.isNotBlank(product.getPlatform())) {
            criteria.andPlatformEqualTo(product.getPlatform());
        }
        if (StringUtils.isNotBlank(product.getType())) {
            criteria.andTypeEqualTo(product.getType());
        }
        if (StringUtils.isNotBlank(product.getStatus())) {
            criteria.andStatusEqualTo(product.getStatus());
        }
        example.setOrderByClause("create_time desc");
        // withTags runs one tag query per product, so a page of 20 products costs 21 queries.
        return withTags(productMapper.selectByExampleWithBLOBs(example));
    }

    public List<Product> listAll() {
        ProductExample example = new ProductExample();
        // Only ENABLED products, read without the BLOB columns and returned as plain rows without
        // tags.
        example.createCriteria().andStatusEqualTo(ENABLED);
        example.setOrderByClause("create_time desc");
        return productMapper.selectByExample(example);
    }

    public List<ProductDTO> listAllContainsDisabled() {
        // Loads every product with tags and drops DELETED ones in memory, so disabled products
        // stay and no paging or filter reaches the query.
        return vmExtProductMapper.listAllWithTag().stream().filter(product -> !DELETED.equals(product.getStatus())).collect(Collectors.toList());
    }

    public List<ProductWithBLOBs> listAllStandardWithBlobs() {
        ProductExample example = new ProductExample();
        // Standard-type products that are not deleted, disabled ones included, read with their
        // BLOB columns.
        example.createCriteria().andTypeEqualTo(ProductConstants.Type.STANDARD.name()).andStatusNotEqualTo(DELETED);
        example.setOrderByClause("create_time desc");
        return productMapper.selectByExampleWithBLOBs(example);
    }

    /**
     * Enabled products the session user may apply for: an administrator sees all of them, others
     * those of the product groups open to their workspace or organization (a WHITELIST group
     * granted to it, or a BLACKLIST group not naming it).
     */
    public List<ProductDTO> listCatalogProduct() {
        ProductExample example = new ProductExample();
        ProductExample.Criteria criteria = example.createCriteria().andStatusEqualTo(ENABLED);
        // An administrator is recognised by the session user's parent role id; anyone else goes
        // through the group check below.
        if (!RoleConstants.Id.ADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            String workspaceId = SessionUtils.getWorkspaceId();
            String organizationId = SessionUtils.getOrganizationId();
            // Union of two group sets: related WHITELIST groups and unrelated BLACKLIST groups.
            // Each group's product ids are fetched separately, and distinct removes a product
            // reachable through both, so a product in a whitelist granted to the workspace and in
            // a blacklist not naming it appears once.
            List<String> productIds = Stream.concat(
                    productGroupService.getRelateProductGroups(workspaceId, organizationId).stream().filter(group -> ProductGroupPermissionMode.WHITELIST.name().equals(group.getPermissionMode())),
                    productGroupService.getUnRelateProductGroups(workspaceId, organizationId).stream().filter(group -> ProductGroupPermissionMode.BLACKLIST.name().equals(group.getPermissionMode())))
                    .flatMap(group -> productGroupService.getProductGroupProductIds(group.getId()).stream())
                    .distinct().collect(Collectors.toList());
            // Stops here instead of querying, so a user with no open group sees an empty catalog
            // rather than every enabled product.
            if (productIds.isEmpty()) {
                return new ArrayList<>();
            }
            criteria.andIdIn(productIds);
        }
        example.setOrderByClause("create_time desc");
        // Same per-product tag lookup as listProducts.
        return withTags(productMapper.selectByExampleWithBLOBs(example));
    }

    public ProductWithBLOBs getCatalogProductDetail(String productId) {
        ProductWithBLOBs product = getProductById(productId);
        // Both an unknown id and a product whose status is not ENABLED are rejected with the same
        // message.
        if (product == null || !ENABLED.equals(product.getStatus())) {
            F2CException.throwException("产品不存在或已下架：" + productId);
        }
        return product;
    }

    /**
     * The launch configuration of a cluster product is its task list; every task naming a
     * productId gets that product as currentProduct, for the task's form.
     */
    public ProductWithBLOBs getCatalogClusterProductDetail(String productId) {
        // Goes through the same enabled check as the plain catalog detail.
        ProductWithBLOBs product = getCatalogProductDetail(productId);
        // A null configuration parses to null, and the product is then returned as stored.
        JSONArray tasks = JSONArray.parseArray(product.getLaunchConfiguration());
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                if (StringUtils.isNotBlank(task.getString("productId"))) {
                    // The sub-product is read by id without the enabled check, so a disabled or
                    // deleted product still appears, and an unknown id puts null under
                    // currentProduct.
                    task.put("currentProduct", getProductById(task.getString("productId")));
                }
            }
            // Written back as text so the added currentProduct objects travel with the returned
            // product; only this in-memory object changes, nothing is saved.
            product.setLaunchConfiguration(tasks.toJSONString());
        }
        return product;
    }

    /**
     * The product with the middleware that fits its OS and OS version (extendData vm_os,
     * vm_os_version) and its type.
     */
    public ProductWithMiddlewareListDTO getProductWithMiddlewareListById(String productId) {
        ProductWithBLOBs product = getProductById(productId);
        if (product == null) {
            // An unknown id yields null instead of an exception, unlike the catalog detail
            // methods.
            return null;
        }
        ProductWithMiddlewareListDTO dto = BeanUtils.copyBean(new ProductWithMiddlewareListDTO(), product);
        JSONObject extendData = JSONObject.parseObject(product.getExtendData());
        // Middleware is looked up only when extendData names an OS; otherwise the DTO's middleware
        // list stays as the copy left it, and a missing OS version is passed on as null.
        if (extendData != null && StringUtils.isNotBlank(extendData.getString("vm_os"))) {
            dto.setMiddlewareList(middlewareService.getMiddlewareListByOsVersion(extendData.getString("vm_os"), extendData.getString("vm_os_version"), product.getType()));
        }
        return dto;
    }

    /**
     * JSON {id?, name, description, platform, type, launchConfiguration, extendData,
     * productGroupIds?, tags? (product tag keys)}. Without id a new product is created, withdrawn
     * (DISABLED) until published; with id only the given fields are updated. Group links and tag
     * links are replaced when their key is present.
     */
    public Product addOrEditProduct(String productsStr) {
        // Every field is set from the JSON even when its key is absent; on update the selective
        // update leaves columns of null properties unchanged, so omitted keys keep their stored
        // values.
        JSONObject json = JSON.parseObject(productsStr);
        ProductWithBLOBs product = new ProductWithBLOBs();
        product.setName(json.getString("name"));
        product.setDescription(json.getString("description"));
        product.setPlatform(json.getString("platform"));
        product.setType(json.getString("type"));
        String launchConfiguration = json.getString("launchConfiguration");
        // Only a non-blank configuration goes through the plugin hook; a blank or null one is
        // stored as given.
        product.setLaunchConfiguration(StringUtils.isBlank(launchConfiguration) ? launchConfiguration : pluginService.doSomethingBeforeSaveProduct(launchConfiguration));
        product.setExtendData(json.getString("extendData"));
        if (StringUtils.isBlank(json.getString("id"))) {
            product.setId(UUIDUtil.newUUID());
            // A new product without a type becomes STANDARD; on update an omitted type is left
            // alone.
            product.setType(StringUtils.defaultIfBlank(product.getType(), ProductConstants.Type.STANDARD.name()));
            product.setStatus(ProductConstants.Status.DISABLED.name());
            product.setCreateTime(System.currentTimeMillis());
            OperationLogService.log(null, product.getId(), product.getName(), "VM_PRODUCT", "新建", null);
            productMapper.insert(product);
        } else {
            // No row check is made on update: an unknown id updates nothing, yet group and tag
            // links are still written for that id.
            product.setId(json.getString("id"));
            OperationLogService.log(null, product.getId(), product.getName(), "VM_PRODUCT", "更新", null);
            productMapper.updateByPrimaryKeySelective(product);
        }
        // A present key replaces the group links and an absent or JSON-null key keeps them.
        if (json.get("productGroupIds") != null) {
            productGroupService.saveProductWithProductGroups(product.getId(), json.getJSONArray("productGroupIds").toJavaList(String.class));
        }
        if (json.get("tags") != null) {
            // Delete then insert: an empty tags array clears every tag link, and a key repeated in
            // the array is inserted twice.
            productTagMappingMapper.deleteByExample(tagMappingExample(product.getId()));
            for (String tagKey : json.getJSONArray("tags").toJavaList(String.class)) {
                ProductTagMapping mapping = new ProductTagMapping();
                mapping.setProductId(product.getId());
                mapping.setTagKey(tagKey);
                productTagMappingMapper.insert(mapping);
            }
        }
        // Returns the object built from the JSON, not a reread row, so after an update any omitted
        // field is null here and the status is unset.
        return product;
    }

    public void updateProductStatus(String productId, String status) {
        ProductWithBLOBs product = new ProductWithBLOBs();
        product.setId(productId);
        product.setStatus(status);
        // Only id and status are set, so no other column changes; the status text is not checked
        // against the enum.
        productMapper.updateByPrimaryKeySelective(product);
    }

    /**
     * The row stays as DELETED, since orders keep pointing at it; the product leaves its groups
     * and loses its tags.
     */
    public void deleteProduct(String productId) {
        ProductWithBLOBs product = getProductById(productId);
        // An unknown product is rejected before anything is written.
        if (product == null) {
            F2CException.throwException("产品不存在：" + productId);
        }
        OperationLogService.log(null, productId, product.getName(), "VM_PRODUCT", "删除", null);
        // Soft delete: the row stays and only its status becomes DELETED, which every list method
        // here filters out.
        updateProductStatus(productId, DELETED);
        ProductPermissionExample permissionExample = new ProductPermissionExample();
        permissionExample.createCriteria().andProductIdEqualTo(productId);
        // Permission rows and tag links of the product are removed for good; setting the status
        // back alone would not restore them.
        productPermissionMapper.deleteByExample(permissionExample);
        productTagMappingMapper.deleteByExample(tagMappingExample(productId));
    }

    public List<ProductTag> getProductTags() {
        ProductTagExample example = new ProductTagExample();
        example.setOrderByClause("tag_key");
        return productTagMapper.selectByExample(example);
    }

    /**
     * A blank id adds the tag, otherwise the tag is overwritten.
     */
    public ProductTag saveProductTag(ProductTag productTag) {
        if (StringUtils.isBlank(productTag.getId())) {
            // An insert gets a fresh UUID written into the passed object, which is then returned.
            productTag.setId(UUIDUtil.newUUID());
            productTagMapper.insert(productTag);
        } else {
            // The full update writes every column, so a null property clears its column, unlike
            // the selective update used for products.
            productTagMapper.updateByPrimaryKey(productTag);
        }
        return productTag;
    }

    /**
     * With a product id only that product loses the tag; without one the tag is deleted with all
     * its product links. Returns the number of rows deleted.
     */
    public int deleteProductTag(String tagKey, String productId) {
        ProductTagMappingExample mappingExample = new ProductTagMappingExample();
        ProductTagMappingExample.Criteria criteria = mappingExample.createCriteria().andTagKeyEqualTo(tagKey);
        // Only null chooses the full delete; a blank but non-null id is used as a product filter.
        if (productId != null) {
            criteria.andProductIdEqualTo(productId);
            return productTagMappingMapper.deleteByExample(mappingExample);
        }
        // Links go first, then the tag rows; the count returned covers only the tag rows, so one
        // tag row linked to 3 products returns 1, not 4.
        productTagMappingMapper.deleteByExample(mappingExample);
        ProductTagExample example = new ProductTagExample();
        example.createCriteria().andTagKeyEqualTo(tagKey);
        return productTagMapper.deleteByExample(example);
    }

    /**
     * Resource pool tag keys (the top-level tag ids that name the resource_pool_tag_ items of a
     * launch configuration) used by pools on the platform.
     */
    public Set<String> listTagKeysByPlatform(String platform) {
        Set<String> keys = new HashSet<>();
        // A child tag contributes its parent id and a top-level tag its own id, and the set drops
        // repeats; for example parent P with children A and B plus a top-level tag T give {P, T}.
        extResourcePoolTagMapper.getResourcePoolTagByPlatform(platform).forEach(tag -> keys.add(StringUtils.isBlank(tag.getParent()) ? tag.getId() : tag.getParent()));
        return keys;
    }

    /**
     * Prepares an order item's launch configuration before it is stored: the resource pool is the
     * user's selection (else the first pool matching the tags in the order's workspace); for every
     * chosen network the IPs are taken by the network's IP policy into finalIpList (empty for
     * DHCP) and held for the order item; the VM name templates are resolved. The result carries
     * the final configuration, the names, the count and the pool's account.
     */
    public OrderItemVmNameCheckDTO addAdminProperty(String productId, String orderId, String orderItemId, String launchConfiguration, Integer count, List<OrderApplyRequest.OrderTagMapping> mappings) {
        ProductWithBLOBs product = getProductById(productId);
        // Only an unknown id is rejected here; a disabled or deleted product still passes.
        if (product == null) {
            F2CException.throwException("无法获取产品，请刷新页面重试！");
        }
        JSONArray configuration = JSONArray.parseArray(launchConfiguration);
        // The pools the user picked, if any; whether this is empty decides how the pool is found
        // below.
        JSONArray selectResourcePoolIds = pluginService.getValueByNameFromLaunchConfigurationArr(configuration,
                item -> "userSelectResourcePoolIds".equals(item.getString("name")), item -> item.getJSONArray("value"));
        ResourcePool resourcePool;
        // With no selection the pool is allocated from the configuration's tags within a
        // workspace; otherwise it is read from the configuration directly.
        if (CollectionUtils.isEmpty(selectResourcePoolIds)) {
            Order order = orderMapper.selectByPrimaryKey(orderId);
            // The order's workspace is used when the order row exists, and the session workspace
            // only when no order has the id.
            String workspaceId = order == null ? SessionUtils.getWorkspaceId() : order.getWorkspaceId();
            resourcePool = resourcePoolService.getFromLaunchconfigurationForAllocate(launchConfiguration, workspaceService.selectWorkspaceById(workspaceId), product.getPlatform());
        } else {
            resourcePool = resourcePoolService.getFromLaunchconfiguration(configuration);
        }
        try {
            // Collects the IPs chosen for every network so they are taken up together in one call
            // after the loop.
            List<VmIp> takeUpIps = new ArrayList<>();
            JSONObject networkItem = pluginService.getLaunchConfigurationItem(configuration, "network");
            // No network item or no value means the loop does nothing, and takeUpIpsWithLock then
            // gets an empty list.
            JSONArray networkIds = networkItem == null ? null : networkItem.getJSONArray("value");
            for (int i = 0; networkIds != null && i < networkIds.size(); i++) {
                String networkId = networkIds.getString(i);
                // Rebuilt from the current configuration text each time, so it sees the child
                // configurations already written back for earlier networks.
                JSONArray childConfiguration = pluginService.getChildrenConfiguration(configuration.toJSONString(), networkId, "network");
                if (childConfiguration == null) {
                    // A network without a child configuration is left as it is and adds nothing to
                    // takeUpIps.
                    continue;
                }
                // takeUpIps is passed in here, the only call in this method that can add to it,
                // while the updated child configuration is returned.
                childConfiguration = vmService.parseIp(childConfiguration, orderItemId, count, resourcePool, selectResourcePoolIds, takeUpIps);
                if (pluginService.getLaunchConfigurationItem(childConfiguration, "finalIpList") == null) {
                    // Makes sure every processed network's child configuration carries a
                    // finalIpList item, empty when parseIp set none.
                    pluginService.setValueByName4LaunchConfiguration(childConfiguration, "finalIpList", new JSONArray(), true);
                }
                // Writes the child back into configuration under this network id, so the next
                // iteration and the final JSON both see it.
                pluginService.setChildrenConfiguration(configuration, "network", networkId, childConfiguration);
            }
            // One call for the IPs of all networks, tied to the order item id.
            ipPoolService.takeUpIpsWithLock(takeUpIps, orderItemId);
        } catch (RuntimeException e) {
            // Unchecked exceptions are rethrown unchanged, keeping their type; checked ones are
            // handed to F2CException.throwException.
            throw e;
        } catch (Exception e) {
            F2CException.throwException(e);
        }
        // Names are resolved after the IP step, from the product name, the count and the chosen
        // tags; a null tag list becomes empty.
        List<String> vmNames = vmService.setVmNames(configuration, count, product.getName(), mappings == null ? Collections.emptyList() : mappings);

        OrderItemVmNameCheckDTO vmNameCheckDTO = new OrderItemVmNameCheckDTO();
        vmNameCheckDTO.setLaunchConfiguration(configuration.toJSONString());
        vmNameCheckDTO.setVmNames(vmNames);
        vmNameCheckDTO.setVmCount(count);
        // The account comes from whichever pool was chosen above.
        vmNameCheckDTO.setAccountId(resourcePool.getAccountId());
        vmNameCheckDTO.setOrderItemId(orderItemId);
        return vmNameCheckDTO;
    }

    private List<ProductDTO> withTags(List<ProductWithBLOBs> products) {
        // Copies each row into a ProductDTO and adds its tags with one query per product, keeping
        // the input order.
        return products.stream().map(product -> {
            ProductDTO productDTO = BeanUtils.copyBean(new ProductDTO(), product);
            productDTO.setTags(vmExtProductMapper.getTagsOfProduct(product.getId()));
            return productDTO;
        }).collect(Collectors.toList());
    }

    /**
     * Shared by addOrEditProduct and deleteProduct to match every tag link of one product.
     */
    private ProductTagMappingExample tagMappingExample(String productId) {
        ProductTagMappingExample example = new ProductTagMappingExample();
        example.createCriteria().andProductIdEqualTo(productId);
        return example;
    }
}
