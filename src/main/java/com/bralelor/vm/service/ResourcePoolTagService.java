/*
 * Manages a two-level tree of resource pool tags (root tags with child tags linked by parent id)
 * and the mappings that attach tag ids to resource pools. Tag rows are saved with
 * sibling-uniqueness checks and deleted together with their children and mappings. Read paths
 * resolve a platform's cloud accounts, then their pools, then the tags mapped to those pools, or
 * rebuild a checked tree for one pool. Product validation reads the tag ids from a launch
 * configuration, finds the pools they match, falls back to those if workspace-based pool lookup
 * fails or finds nothing, and requires every chosen pool to offer an image for the requested OS
 * and version.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.Dictionary;
import com.bralelor.commons.server.constants.CategoryConstants;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.CloudAccountDTO;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.ResourcePoolTag;
import com.bralelor.vm.base.domain.ResourcePoolTagExample;
import com.bralelor.vm.base.domain.ResourcePoolTagMapping;
import com.bralelor.vm.base.domain.ResourcePoolTagMappingExample;
import com.bralelor.vm.base.mapper.ResourcePoolTagMapper;
import com.bralelor.vm.base.mapper.ResourcePoolTagMappingMapper;
import com.bralelor.vm.base.mapper.ext.ExtResourcePoolMapper;
import com.bralelor.vm.dto.ResourcePoolDTO;
import com.bralelor.vm.dto.ResourcePoolTagDTO;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ResourcePoolTagService {
    @Resource
    private ResourcePoolTagMapper resourcePoolTagMapper;
    @Resource
    private ResourcePoolTagMappingMapper resourcePoolTagMappingMapper;
    @Resource
    private ExtResourcePoolMapper extResourcePoolMapper;
    @Resource
    private AccountService accountService;
    @Resource
    private ResourcePoolService resourcePoolService;
    @Resource
    private PluginService pluginService;
    @Resource
    private ImageService imageService;
    @Resource
    private DictionaryService dictionaryService;
    @Resource
    private WorkspaceService workspaceService;

    /**
     * Looks a tag up by primary key and fails with InvalidParameterException instead of returning
     * null, so callers can use the result directly.
     */
    public ResourcePoolTag getTagById(String id) {
        ResourcePoolTag tag = resourcePoolTagMapper.selectByPrimaryKey(id);
        if (tag == null) {
            throw new InvalidParameterException("无法获取标签，ID：" + id);
        }
        return tag;
    }

    /**
     * 列出所有标签
     *
     * @return List<ResourcePoolTag>
     */
    public List<ResourcePoolTag> list() {
        ResourcePoolTagExample example = new ResourcePoolTagExample();
        // Highest _index first; maps() and the tree builder rely on this list as the full set of
        // tags.
        example.setOrderByClause("_index desc");
        return resourcePoolTagMapper.selectByExample(example);
    }

    /**
     * 标签ID --> ResourcePoolTag
     *
     * @return Map<String, ResourcePoolTag>
     */
    Map<String, ResourcePoolTag> maps() {
        // Keyed by tag id, the same value that mapping rows store in their tagKey column.
        Map<String, ResourcePoolTag> tagMap = new HashMap<>();
        List<ResourcePoolTag> resourcePoolTags = list();
        for (ResourcePoolTag resourcePoolTag : resourcePoolTags) {
            tagMap.put(resourcePoolTag.getId(), resourcePoolTag);
        }
        return tagMap;
    }

    /**
     * 获取当前私有云平台的资源池
     */
    List<ResourcePool> listResourcePoolByPlatform(String platform) {
        Map<String, Object> param = new HashMap<>();
        param.put("pluginName", platform);
        // Accounts are matched on the plugin name, so the platform argument must be a plugin name;
        // an empty id list returns early rather than querying pools with an empty IN list.
        List<CloudAccountDTO> accountList = accountService.getAccountList(param);
        List<String> ids = new ArrayList<>();
        for (CloudAccount account : accountList) {
            ids.add(account.getId());
        }
        if (ids.size() == 0) {
            return new ArrayList<>();
        }
        return resourcePoolService.listResourcePoolByAccountIds(ids);
    }

    /**
     * 获取当前私有云平台的可用资源池标签
     */
    public List<ResourcePoolTag> listPlatformResourcePoolTags(String platform) {
        // Returns the tags mapped to any pool of the platform's accounts, plus each mapped tag's
        // parent when that parent exists, so a child is never shown without its root.
        List<ResourcePoolTag> result = new ArrayList<>();
        List<ResourcePool> resourcePools = listResourcePoolByPlatform(platform);
        List<String> resourcePoolIds = new ArrayList<>();
        for (ResourcePool resourcePool : resourcePools) {
            resourcePoolIds.add(resourcePool.getId());
        }
        // No pools means no mappings can match, so the empty result is returned before any tag
        // queries run.
        if (resourcePoolIds.size() == 0) {
            return result;
        }
        Map<String, ResourcePoolTag> resultMap = new HashMap<>();
        Map<String, ResourcePoolTag> tagMap = maps();
        List<ResourcePoolTagMapping> tagMappings = listTagMapping(resourcePoolIds);
        for (ResourcePoolTagMapping mapping : tagMappings) {
            ResourcePoolTag tag = tagMap.get(mapping.getTagKey());
            if (tag == null) {
                continue;
            }
            // resultMap dedupes tags shared by several pools; for example two pools both mapped to
            // child c of root p yield just p and c.
            if (tagMap.containsKey(tag.getParent()) && !resultMap.containsKey(tag.getParent())) {
                resultMap.put(tag.getParent(), tagMap.get(tag.getParent()));
            }
            if (!resultMap.containsKey(tag.getId())) {
                resultMap.put(tag.getId(), tag);
            }
        }
        result.addAll(resultMap.values());
        // Sorted by index descending to match list(); the map lost the database order.
        result.sort((arg0, arg1) -> arg1.getIndex().compareTo(arg0.getIndex()));
        return result;
    }

    /**
     * Keys and values must be unique among siblings: root tags (blank parent) are compared with
     * all null-parent rows, child tags only with rows of the same parent.
     */
    public Object saveResourcePoolTag(ResourcePoolTag sfResourcePoolTag) {
        if (StringUtils.isBlank(sfResourcePoolTag.getParent())) {
            ResourcePoolTagExample example = new ResourcePoolTagExample();
            // Two OR-ed criteria make the query hit a row whose key matches or whose value
            // matches, so either kind of clash rejects the save.
            ResourcePoolTagExample.Criteria criteriaKey = example.or();
            ResourcePoolTagExample.Criteria criteriaValue = example.or();
            criteriaKey.andParentIsNull().andTagKeyEqualTo(sfResourcePoolTag.getTagKey());
            criteriaValue.andParentIsNull().andTagValueEqualTo(sfResourcePoolTag.getTagValue());
            // On update the tag's own row is excluded, otherwise saving an unchanged tag would
            // always clash with itself.
            if (StringUtils.isNotBlank(sfResourcePoolTag.getId())) {
                criteriaKey.andIdNotEqualTo(sfResourcePoolTag.getId());
                criteriaValue.andIdNotEqualTo(sfResourcePoolTag.getId());
            }
            List<ResourcePoolTag> sfResourcePoolTags = resourcePoolTagMapper.selectByExample(example);
            if (sfResourcePoolTags.size() > 0) {
                throw new RuntimeException("标签键和名称不允许重复");
            }
        } else {
            ResourcePoolTagExample example = new ResourcePoolTagExample();
            ResourcePoolTagExample.Criteria criteriaKey = example.or();
            ResourcePoolTagExample.Criteria criteriaValue = example.or();
            criteriaKey.andParentEqualTo(sfResourcePoolTag.getParent()).andTagKeyEqualTo(sfResourcePoolTag.getTagKey());
            criteriaValue.andParentEqualTo(sfResourcePoolTag.getParent()).andTagValueEqualTo(sfResourcePoolTag.getTagValue());
            if (StringUtils.isNotBlank(sfResourcePoolTag.getId())) {
                criteriaKey.andIdNotEqualTo(sfResourcePoolTag.getId());
                criteriaValue.andIdNotEqualTo(sfResourcePoolTag.getId());
            }
            List<ResourcePoolTag> sfResourcePoolTags = resourcePoolTagMapper.selectByExample(example);
            if (sfResourcePoolTags.size() > 0) {
                throw new RuntimeException("标签键和名称不允许重复");
            }
        }
        // A missing index defaults to 0 so the descending sort in listPlatformResourcePoolTags
        // never compares a null.
        if (sfResourcePoolTag.getIndex() == null) {
            sfResourcePoolTag.setIndex(0);
        }
        // A blank id means create: a new UUID is assigned and the row inserted; otherwise only
        // non-null fields are updated. The return value is the mapper's result, not the tag.
        if (StringUtils.isBlank(sfResourcePoolTag.getId())) {
            sfResourcePoolTag.setId(UUIDUtil.newUUID());
            OperationLogService.log(null, sfResourcePoolTag.getId(), sfResourcePoolTag.getTagValue(), "VM_RESOURCE_POOL_TAG", "新建", null);
            return resourcePoolTagMapper.insert(sfResourcePoolTag);
        }
        OperationLogService.log(null, sfResourcePoolTag.getId(), sfResourcePoolTag.getTagValue(), "VM_RESOURCE_POOL_TAG", "更新", null);
        return resourcePoolTagMapper.updateByPrimaryKeySelective(sfResourcePoolTag);
    }

    /**
     * Runs in its own transaction, rolled back on any exception, so a tag, its children and their
     * mappings are deleted together or not at all.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED, rollbackFor = {RuntimeException.class,
            Exception.class})
    public void deleteResourcePoolTag(String id) {

        ResourcePoolTag sfResourcePoolTag = resourcePoolTagMapper.selectByPrimaryKey(id);
        // Deleting an unknown id is a no-op.
        if (sfResourcePoolTag == null) {
            return;
        }

        // Only a root tag (null parent) has children; they are removed first, each with its own
        // mappings, before the root itself.
        if (sfResourcePoolTag.getParent() == null) {
            ResourcePoolTagExample example = new ResourcePoolTagExample();
            example.createCriteria().andParentEqualTo(id);
            for (ResourcePoolTag t : resourcePoolTagMapper.selectByExample(example)) {
                deleteResourcePollTagItem(t.getId());
            }
        }

        deleteResourcePollTagItem(id);
    }

    /**
     * Logs the deletion, removes the tag row, then removes every pool mapping whose tagKey holds
     * this tag id so no pool keeps a link to a missing tag.
     */
    private void deleteResourcePollTagItem(String id) {
        ResourcePoolTag resourcePoolTag = resourcePoolTagMapper.selectByPrimaryKey(id);
        if (resourcePoolTag != null) {
            OperationLogService.log(null, resourcePoolTag.getId(), resourcePoolTag.getTagValue(), "VM_RESOURCE_POOL_TAG", "删除", null);
        }
        resourcePoolTagMapper.deleteByPrimaryKey(id);
        ResourcePoolTagMappingExample mappingExample = new ResourcePoolTagMappingExample();
        mappingExample.createCriteria().andTagKeyEqualTo(id);
        resourcePoolTagMappingMapper.deleteByExample(mappingExample);
    }

    private List<ResourcePoolTagMapping> listTagMapping(List<String> resourcePoolIds) {
        ResourcePoolTagMappingExample example = new ResourcePoolTagMappingExample();
        example.createCriteria().andResourcePoolIdIn(resourcePoolIds);
        return resourcePoolTagMappingMapper.selectByExample(example);
    }

    private List<ResourcePoolTagMapping> listTagMapping(String resourcePoolId) {
        ResourcePoolTagMappingExample example = new ResourcePoolTagMappingExample();
        example.createCriteria().andResourcePoolIdEqualTo(resourcePoolId);
        return resourcePoolTagMappingMapper.selectByExample(example);
    }

    /**
     * Collects the tag ids mapped to one pool and turns them into the checked tree built by the
     * private overload.
     */
    public List<ResourcePoolTagDTO> getResourcePoolTagList(String resourcePoolId) {
        List<ResourcePoolTagMapping> tagMappings = listTagMapping(resourcePoolId);
        List<String> tagKeys = new ArrayList<>();
        for (ResourcePoolTagMapping tagMapping : tagMappings) {
            tagKeys.add(tagMapping.getTagKey());
        }
        return getResourcePoolTagList(tagKeys);
    }

    /**
     * Replaces the pool's mappings: all existing rows are removed first, so a null or empty list
     * simply clears the pool's tags.
     */
    public void saveTagMapping(String resourcePoolId, List<String> tagKeys) {
        deleteMapping(resourcePoolId);
        if (tagKeys == null || tagKeys.size() == 0) {
            return;
        }
        for (String tagKey : tagKeys) {
            ResourcePoolTagMapping sfResourcePoolTagMapping = new ResourcePoolTagMapping();
            sfResourcePoolTagMapping.setResourcePoolId(resourcePoolId);
            sfResourcePoolTagMapping.setTagKey(tagKey);
            resourcePoolTagMappingMapper.insert(sfResourcePoolTagMapping);
        }
    }

    /**
     * Does nothing for a blank pool id, so it cannot delete rows matched by an empty id.
     */
    void deleteMapping(String resourcePoolId) {
        if (StringUtils.isNotBlank(resourcePoolId)) {
            ResourcePoolTagMappingExample example = new ResourcePoolTagMappingExample();
            example.createCriteria().andResourcePoolIdEqualTo(resourcePoolId);
            resourcePoolTagMappingMapper.deleteByExample(example);
        }
    }

    /**
     * Builds a two-level tree from mapped tag ids: only child tags are placed, each under a parent
     * node created the first time its parent is seen. Example: ids [c1, c2, r] where c1 and c2
     * have parent p and r is a root give one node p with children c1 and c2; r is skipped.
     */
    private List<ResourcePoolTagDTO> getResourcePoolTagList(List<String> tagKeys) {
        List<ResourcePoolTagDTO> result = new ArrayList<>();
        List<ResourcePoolTag> tags = list();
        Map<String, ResourcePoolTag> tagMap = new HashMap<>();
        for (ResourcePoolTag tag : tags) {
            tagMap.put(tag.getId(), tag);
        }
        Map<String, ResourcePoolTagDTO> resourcePoolTagMap = new HashMap<>();
        for (String tagKey : tagKeys) {
            ResourcePoolTag tag = tagMap.get(tagKey);
            // Unknown ids and root tags mapped directly are skipped; a child whose parent row is
            // missing is also skipped.
            if (tag == null || tag.getParent() == null) {
                continue;
            }
            if (!resourcePoolTagMap.containsKey(tag.getParent())) {
                ResourcePoolTag parentTag = tagMap.get(tag.getParent());
                if (parentTag == null) {
                    continue;
                }
                ResourcePoolTagDTO parent = new ResourcePoolTagDTO();
                parent.setId(tag.getParent());
                parent.setTagValue(parentTag.getTagValue());
                parent.setChildren(new ArrayList<>());
                parent.setIndex(parentTag.getIndex());
                resourcePoolTagMap.put(tag.getParent(), parent);
                // Every node returned is marked checked because it comes from the pool's own
                // mappings.
                parent.setChecked(true);
                result.add(parent);
            }
            ResourcePoolTagDTO child = new ResourcePoolTagDTO();
            child.setId(tag.getId());
            child.setTagValue(tag.getTagValue());
            child.setChecked(true);
            child.setIndex(tag.getIndex());
            // Always present here, since the block above either found or created the parent node.
            ResourcePoolTagDTO parent = resourcePoolTagMap.get(tag.getParent());
            parent.getChildren().add(child);
        }
        return result;
    }


    /**
     * 校验资源池标签及所选镜像
     *
     * @param productStr 商品json,包含了启动配置和商品定义
     */
    public void validateResourcePoolTags(String productStr) {
        // The product JSON must carry platform, launchConfiguration and extendData.vm_os /
        // vm_os_version; the tag-based pools are computed first and fail fast if no tag is given
        // or no pool matches.
        JSONObject product = JSON.parseObject(productStr);
        String platform = product.getString("platform");
        List<ResourcePool> tagResourcePoolList = validForTagResourcePools(product.getString("launchConfiguration"), platform);
        try {
            // Pools resolved from the launch configuration within the current workspace take
            // precedence; if none are found, a tag-based lookup scoped to the workspace is tried,
            // and only a non-empty result replaces the tag pools.
            List<ResourcePool> resourcePoolList = resourcePoolService.getResourcePoolFromLaunchConfiguration(product.getString("launchConfiguration"), workspaceService.selectWorkspaceById(SessionUtils.getWorkspaceId()));
            if (resourcePoolList.size() == 0) {
                resourcePoolList = resourcePoolService.getResourcePoolFromLaunchConfigurationTags(product.getString("launchConfiguration"), product.getString("platform"), workspaceService.selectWorkspaceById(SessionUtils.getWorkspaceId()));
            }
            if (resourcePoolList.size() != 0) {
                tagResourcePoolList = resourcePoolList;
            }
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
        }
        /** 提前校验所选镜像的可用性 */
        validateResourcePoolImages(product, tagResourcePoolList);
    }

    /**
     * 获取启动配置中使用到的资源池标签并校验其对应的资源池
     *
     * @param launchConfiguration 启动配置
     * @return 标签对应的资源池
     */
    private List<ResourcePool> validForTagResourcePools(String launchConfiguration, String platform) {
        // Collects the values of launch-configuration fields flagged resourcePoolTag; a field
        // without the flag counts as false.
        List<String> resourcePoolTag = pluginService.getValuesByNameFromLaunchConfiguration(launchConfiguration,
                jsonObject -> Optional.ofNullable(jsonObject.getBoolean("resourcePoolTag")).orElse(false));
        if (CollectionUtils.isEmpty(resourcePoolTag)) {
            F2CException.throwException("未指定资源池标签");
        }
        return validateResourcePoolTags(resourcePoolTag, platform);
    }

    /**
     * 根据标签查询标签所包含的资源池
     *
     * @param tagKeys 标签键
     */
    private List<ResourcePool> validateResourcePoolTags(List<String> tagKeys, String platform) {
        // Fails when no pool of the platform matches the tags; the message lists each tag's
        // display value, or the raw id when the tag is unknown.
        List<ResourcePool> resourcePools = extResourcePoolMapper.selectResourcePoolsByTagsAndPlatform(tagKeys, platform);
        if (CollectionUtils.isEmpty(resourcePools)) {
            Map<String, ResourcePoolTag> maps = this.maps();
            StringBuilder msg = new StringBuilder();
            // Example: ids [a, b] where a has value GPU and b is unknown build "GPU,b," and the
            // substring drops the trailing comma; the caller guarantees the list is non-empty.
            for (String s : tagKeys) {
                if (maps.containsKey(s)) {
                    msg.append(maps.get(s).getTagValue());
                } else {
                    msg.append(s);
                }
                msg.append(",");
            }
            F2CException.throwException("标签：" + msg.substring(0, msg.length() - 1) + " 没有对应的资源池");
        }
        return resourcePools;
    }

    /**
     * 校验资源池::镜像
     *
     * @param product 商品
     * @param pools   资源池信息
     */
    private void validateResourcePoolImages(JSONObject product, List<ResourcePool> pools) {
        String vmOs = product.getJSONObject("extendData").getString("vm_os");
        String vmOsVersion = product.getJSONObject("extendData").getString("vm_os_version");
        // Looks up the display name of the OS code; the message below falls back to the raw vm_os
        // code when the dictionary value is null.
        Dictionary osKey = dictionaryService.getDictionary(CategoryConstants.vm_os.name(), vmOs);
        // Checks pools in order and stops at the first one whose account and region, taken from
        // the pool's launch configuration, list no image for the OS and version.
        for (ResourcePool resourcePool : pools) {
            String regionId = pluginService.getValueByNameFromLaunchConfiguration(resourcePool.getLaunchConfiguration(), "regionId", String.class);
            if (CollectionUtils.isEmpty(imageService.listImage(resourcePool.getAccountId(), regionId, vmOs, vmOsVersion, null))) {
                CloudAccount cloudAccount = accountService.selectAccountById(resourcePool.getAccountId());
                // Uses the account id in the message, replaced by the account name when the
                // account can be loaded.
                String accountDesc = "[云账号ID:" + resourcePool.getAccountId() + ", 区域: " + regionId + "]";
                if (cloudAccount != null) {
                    accountDesc = "[云账号: " + cloudAccount.getName() + ", 区域: " + regionId + "]";
                }
                throw new RuntimeException(
                        "当前标签匹配的资源池 " + resourcePool.getName() + accountDesc + " 中未找到 " + Optional.ofNullable(osKey.getDictionaryValue()).orElse(vmOs) + " " + vmOsVersion + " 镜像"
                );
            }
        }
    }

    /**
     * 查询标签树详情
     *
     * @return 标签树
     */
    public List<ResourcePoolTagDTO> listTree() {
        return extResourcePoolMapper.selectResourcePoolTags();
    }

    /**
     * 获取指定资源池标签
     *
     * @param tagKeys  标签键
     * @param platform 平台
     */
    public List<ResourcePoolTag> matchResourcePoolTags(List<String> tagKeys, String platform) {
        // Without tag ids, all tags available on the platform are returned instead of an empty
        // list.
        if (CollectionUtils.isEmpty(tagKeys)) {
            return listPlatformResourcePoolTags(platform);
        }
        /** 找到当前平台对应的所有账号并提取账号id */
        List<CloudAccount> cloudAccounts = accountService.getAccountByPluginName(platform);
        List<String> accountIds = cloudAccounts.stream().map(CloudAccount::getId).collect(Collectors.toList());
        if (accountIds.size() == 0) {
            return Collections.emptyList();
        }
        // A session user is required because the permission filter below reads its workspace and
        // organization ids.
        if (SessionUtils.getUser() == null) {
            F2CException.throwException("无法获取session用户");
        }

        /** 找到满足标签值的资源池 */
        List<String> resourcePoolIds = extResourcePoolMapper.selectResourcePoolByTags(tagKeys, accountIds);
        if (CollectionUtils.isEmpty(resourcePoolIds)) {
            return Collections.emptyList();
        }
        /** 过滤用户组织或工作空间没有权限的资源池 */
        List<ResourcePoolDTO> resourcePoolDTOS = extResourcePoolMapper.selectResourcePoolWithPermission(resourcePoolIds);
        // A pool with no source ids is open to everyone; otherwise it is kept only if it lists the
        // user's workspace id or organization id.
        resourcePoolIds = resourcePoolDTOS.stream().filter(resourcePoolDTO -> {
            if (CollectionUtils.isEmpty(resourcePoolDTO.getSourceIds())) {
                return true;
            }
            return resourcePoolDTO.getSourceIds().contains(SessionUtils.getUser().getWorkspaceId()) ||
                    resourcePoolDTO.getSourceIds().contains(SessionUtils.getUser().getOrganizationId());
        }).map(ResourcePool::getId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(resourcePoolIds)) {
            return Collections.emptyList();
        }
        // Returns the tags mapped to the pools that passed the filter.
        return extResourcePoolMapper.selectTags(resourcePoolIds);
    }
}
