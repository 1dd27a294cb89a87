/*
 * Stores and queries VM price policies and lists the platforms that a policy type applies to.
 * Every public method runs in a transaction that rolls back on any Exception, so a failure after a
 * write, such as in the operation log, undoes that write. The duplicate rule for a new policy
 * depends on the platform plugin's getF2CPricePolicy value: one policy per platform for
 * "resourceConfiguration", otherwise one per platform, region and instance type. Each create,
 * update and delete records an operation log entry.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.Plugin;
import com.bralelor.commons.server.base.mapper.PluginMapper;
import com.bralelor.commons.server.constants.PluginConstants;
import com.bralelor.commons.server.constants.ResourceTypeConstants;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.vm.base.domain.VmPricePolicy;
import com.bralelor.vm.base.domain.VmPricePolicyExample;
import com.bralelor.vm.base.mapper.VmPricePolicyMapper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class PricePolicyService {
    @Resource
    private VmPricePolicyMapper vmPricePolicyMapper;
    @Resource
    private PluginMapper pluginMapper;

    @Resource
    private CloudProviderManager cloudProviderManager;

    /**
     * Instance-type policies are the rows that have instance type, instance type price and region
     * all set.
     */
    public List<VmPricePolicy> selectPolicyTypeList() {
        VmPricePolicyExample example = new VmPricePolicyExample();
        example.createCriteria().andInstanceTypeIsNotNull().andInstanceTypePriceIsNotNull().andRegionIsNotNull();
        return vmPricePolicyMapper.selectByExample(example);
    }


    public List<Plugin> selectPlatforms(String type) {
        // A null example selects every plugin. Container plugins and plugins with no loaded
        // provider are skipped. A plugin is kept only when its provider reports the requested
        // policy type and the provider's name equals the plugin's name.
        List<Plugin> plugins = pluginMapper.selectByExample(null);
        List<Plugin> resultPlugins = new ArrayList<>();
        for (Plugin plugin : plugins) {
            if (StringUtils.equals(plugin.getPluginType(), PluginConstants.Type.container.name())) {
                continue;
            }
            ICloudProvider cloudProvider = (ICloudProvider) cloudProviderManager.getCloudProvider(plugin.getName());
            if (cloudProvider == null) {
                continue;
            }
            String f2CPricePolicy = cloudProvider.getF2CPricePolicy();
            if (StringUtils.equals(type, f2CPricePolicy)) {
                if (StringUtils.equals(plugin.getName(), cloudProvider.getName())) {
                    resultPlugins.add(plugin);
                }
            }
        }
        return resultPlugins;
    }

    public VmPricePolicy saveConfigurationPrice(VmPricePolicy pricePolicy) {
        // A non-blank id means update. The selective update writes only the non-null fields, and
        // no duplicate check is made.
        if (StringUtils.isNotBlank(pricePolicy.getId())) {
            vmPricePolicyMapper.updateByPrimaryKeySelective(pricePolicy);
            OperationLogService.log(null,
                    pricePolicy.getId(),
                    pricePolicy.getPlatform(),
                    ResourceTypeConstants.PRICE_POLICY.name(),
                    "更新",
                    "更新价格策略");
            return pricePolicy;
        }
        // A new policy gets a fresh UUID before the duplicate check. The platform's provider must
        // be loaded, because its policy type chooses the duplicate rule.
        pricePolicy.setId(UUIDUtil.newUUID());
        VmPricePolicyExample priceExample = new VmPricePolicyExample();
        ICloudProvider cloudProvider = (ICloudProvider) cloudProviderManager.getCloudProvider(pricePolicy.getPlatform());
        String f2CPricePolicy = cloudProvider.getF2CPricePolicy();
        // Resource-configuration pricing allows one policy per platform; e.g. a second policy for
        // the same platform throws even when its cpu or memory values differ.
        if (StringUtils.equals(f2CPricePolicy, "resourceConfiguration")) {
            priceExample.createCriteria().andPlatformEqualTo(pricePolicy.getPlatform());
            List<VmPricePolicy> pricePolicies = vmPricePolicyMapper
                    .selectByExample(priceExample);
            if (CollectionUtils.isNotEmpty(pricePolicies)) {
                throw new RuntimeException("已经存在此价格策略");
            }
            vmPricePolicyMapper.insertSelective(pricePolicy);
            OperationLogService.log(null,
                    pricePolicy.getId(),
                    pricePolicy.getPlatform(),
                    ResourceTypeConstants.PRICE_POLICY.name(),
                    "新建",
                    "新建价格策略");
        } else {
            // Other pricing types allow one policy for each platform, region and instance type
            // combination.
            priceExample.createCriteria().andPlatformEqualTo(pricePolicy.getPlatform())
                    .andRegionEqualTo(pricePolicy.getRegion())
                    .andInstanceTypeEqualTo(pricePolicy.getInstanceType());
            List<VmPricePolicy> pricePolicies = vmPricePolicyMapper
                    .selectByExample(priceExample);
            if (CollectionUtils.isNotEmpty(pricePolicies)) {
                throw new RuntimeException("已经存在此价格策略");
            }
            vmPricePolicyMapper.insertSelective(pricePolicy);
            OperationLogService.log(null,
                    pricePolicy.getId(),
                    pricePolicy.getPlatform(),
                    ResourceTypeConstants.PRICE_POLICY.name(),
                    "新建",
                    "新建价格策略");
        }
        return pricePolicy;
    }

    public List<VmPricePolicy> selectPolicyConfigList() {
        // Resource-configuration policies are the rows that have cpu, memory and disk all set.
        VmPricePolicyExample example = new VmPricePolicyExample();
        example.createCriteria().andCpuIsNotNull().andMemoryIsNotNull().andDiskIsNotNull();
        return vmPricePolicyMapper.selectByExample(example);
    }

    public void deletePolicy(String id) {
        // Loads the row first so the log entry can record its platform; an unknown id does
        // nothing.
        VmPricePolicy billsPricePolicy = vmPricePolicyMapper.selectByPrimaryKey(id);
        if (billsPricePolicy != null) {
            vmPricePolicyMapper.deleteByPrimaryKey(id);
            OperationLogService.log(null,
                    id,
                    billsPricePolicy.getPlatform(),
                    ResourceTypeConstants.PRICE_POLICY.name(),
                    "删除",
                    "删除价格策略");
        }
    }
}
