/*
 * Manages virtual machine quotas for organizations and workspaces. Each quota is stored as a JSON
 * QuotaSetting in a VM configuration row keyed by a quota key and an owner id, and default quotas
 * are rows keyed only by their default key. getDefaultQuota and getQuotaUsage resolve the
 * effective quota, which is the owner's own row or else the default, and fill in usage summed from
 * cloud servers that are not deleted. The save methods first check that workspace limits fit
 * inside their organization's limits before they write. validateQuota and validateSnapshotCount
 * throw when a request would go past a limit, and the list methods filter by name and by whether
 * the stored quota differs from the default.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerExample;
import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.commons.server.base.domain.OrganizationExample;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.base.domain.WorkspaceExample;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.base.mapper.OrganizationMapper;
import com.bralelor.commons.server.base.mapper.WorkspaceMapper;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.sdk.model.F2CInstanceSize;
import com.bralelor.vm.base.domain.VmConfiguration;
import com.bralelor.vm.base.domain.VmConfigurationExample;
import com.bralelor.vm.base.mapper.VmConfigurationMapper;
import com.bralelor.vm.common.constants.GeneralConstants;
import com.bralelor.vm.common.constants.ResourceConstants;
import com.bralelor.vm.dto.QuotaSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in a transaction that rolls back on any exception, so a RuntimeException
 * thrown by a quota check undoes any writes made earlier in the same call.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class QuotaService {

    @Resource
    private OrganizationMapper organizationMapper;
    /**
     * Holds every quota row. For organization rows the workspaceId column carries the organization
     * id, because saveQuota writes whatever owner id it is given into that column.
     */
    @Resource
    private VmConfigurationMapper vmConfigurationMapper;
    @Resource
    private CloudServerMapper cloudServerMapper;
    @Resource
    private WorkspaceMapper workspaceMapper;


    /**
     * Name is a substring match. Description is not matched as text; it selects a mode, where
     * "default" keeps organizations whose stored quota equals the organization default and
     * "nonDefault" keeps the rest.
     */
    public List<Organization> listAllOrg(Organization organization) {
        OrganizationExample organizationExample = new OrganizationExample();
        OrganizationExample.Criteria criteria = organizationExample.createCriteria();
        if (StringUtils.isNotBlank(organization.getName())) {
            criteria.andNameLike("%" + organization.getName() + "%");
        }
        if (StringUtils.isNotBlank(organization.getDescription())) {
            // The effective organization default is loaded once and compared with every stored
            // organization quota using QuotaSetting.equals.
            QuotaSetting defaultQuotaSetting = getDefaultQuota("org_default_quota_setting");
            List<String> notDefaultGroupIds = new ArrayList<>();
            notDefaultGroupIds.add("-1");  // 占位，避免 IN 条件列表为空
            VmConfigurationExample sfConfigurationExample = new VmConfigurationExample();
            sfConfigurationExample.createCriteria().andKeyEqualTo("org_quota_setting");
            List<VmConfiguration> sfConfigurations = vmConfigurationMapper.selectByExampleWithBLOBs(sfConfigurationExample);
            // Example: org A's row equals the default and org B's differs, so the list becomes
            // ["-1","B"]. "default" then returns every organization except B, and "nonDefault"
            // returns only B. Organizations with no row at all count as default.
            for (VmConfiguration vmConfiguration : sfConfigurations) {
                QuotaSetting quotaSetting = JSONObject.parseObject(vmConfiguration.getValue(), QuotaSetting.class);
                if (!defaultQuotaSetting.equals(quotaSetting)) {
                    notDefaultGroupIds.add(vmConfiguration.getWorkspaceId());
                }
            }
            // Not equal
            if (StringUtils.equals(organization.getDescription(), "default")) {
                criteria.andIdNotIn(notDefaultGroupIds);
            }
            // Equal
            if (StringUtils.equals(organization.getDescription(), "nonDefault")) {
                criteria.andIdIn(notDefaultGroupIds);
            }
        }
        return organizationMapper.selectByExample(organizationExample);
    }

    /**
     * A blank organizationId means no organization filter. Name and default/nonDefault filtering
     * are added to the same criteria, so all the conditions must hold together.
     */
    public List<Workspace> listAllGroup(Workspace workspace, String organizationId) {
        WorkspaceExample workspaceExample = new WorkspaceExample();
        WorkspaceExample.Criteria criteria = workspaceExample.createCriteria();
        if (StringUtils.isNotBlank(organizationId)) {
            criteria.andOrganizationIdEqualTo(organizationId);
        }
        if (StringUtils.isNotBlank(workspace.getName())) {
            criteria.andNameLike("%" + workspace.getName() + "%");
        }
        getCriteria(workspace, criteria);
        return workspaceMapper.selectByExample(workspaceExample);
    }

    /**
     * Applies the same default/nonDefault filter as listAllOrg, but against workspace quota rows
     * and the workspace default. Any other non-blank description value adds no condition.
     */
    private void getCriteria(Workspace workspace, WorkspaceExample.Criteria criteria) {
        if (StringUtils.isNotBlank(workspace.getDescription())) {
            QuotaSetting defaultQuotaSetting = getDefaultQuota("workspace_default_quota_setting");
            List<String> notDefaultGroupIds = new ArrayList<>();
            notDefaultGroupIds.add("-1");  // 占位，避免 IN 条件列表为空
            VmConfigurationExample vmConfigurationExample = new VmConfigurationExample();
            vmConfigurationExample.createCriteria().andKeyEqualTo("workspace_quota_setting");
            List<VmConfiguration> vmConfigurations = vmConfigurationMapper.selectByExampleWithBLOBs(vmConfigurationExample);
            for (VmConfiguration vmConfiguration : vmConfigurations) {
                QuotaSetting quotaSetting = JSONObject.parseObject(vmConfiguration.getValue(), QuotaSetting.class);
                if (!defaultQuotaSetting.equals(quotaSetting)) {
                    notDefaultGroupIds.add(vmConfiguration.getWorkspaceId());
                }
            }
            // Not equal
            if (StringUtils.equals(workspace.getDescription(), "default")) {
                criteria.andIdNotIn(notDefaultGroupIds);
            }
            // Equal
            if (StringUtils.equals(workspace.getDescription(), "nonDefault")) {
                criteria.andIdIn(notDefaultGroupIds);
            }
        }
    }

    /**
     * Accepts either a quota key or a default key, because the two quota keys are translated to
     * their default keys. Any other key is looked up unchanged, only the first matching row is
     * used, and QuotaSetting.getDefault() is returned when no row exists.
     */
    public QuotaSetting getDefaultQuota(String key) {
        if (StringUtils.equals(key, "workspace_quota_setting")) {
            key = "workspace_default_quota_setting";
        }
        if (StringUtils.equals(key, "org_quota_setting")) {
            key = "org_default_quota_setting";
        }
        VmConfigurationExample sfConfigurationExample = new VmConfigurationExample();
        VmConfigurationExample.Criteria criteria = sfConfigurationExample.createCriteria();
        criteria.andKeyEqualTo(key);
        List<VmConfiguration> sfConfigurations = vmConfigurationMapper.selectByExampleWithBLOBs(sfConfigurationExample);
        if (CollectionUtils.isNotEmpty(sfConfigurations))
            return JSONObject.parseObject(sfConfigurations.get(0).getValue(), QuotaSetting.class);
        return QuotaSetting.getDefault();
    }

    /**
     * The key is a quota key and id is a workspace or organization id to match. The result holds
     * the limits that apply to that owner plus usage counted from its non-deleted cloud servers.
     */
    public QuotaSetting getQuotaUsage(String id, String key) {
        QuotaSetting defaultQuotaSetting = getDefaultQuota(key);
        VmConfigurationExample sfConfigurationExample = new VmConfigurationExample();
        VmConfigurationExample.Criteria criteria = sfConfigurationExample.createCriteria();
        criteria.andWorkspaceIdEqualTo(id).andKeyLike(key);
        List<VmConfiguration> sfConfigurations = vmConfigurationMapper.selectByExampleWithBLOBs(sfConfigurationExample);
        QuotaSetting quotaSetting;
        if (CollectionUtils.isNotEmpty(sfConfigurations)) {
            quotaSetting = JSONObject.parseObject(sfConfigurations.get(0).getValue(), QuotaSetting.class);
            // A stored row can ask to follow the defaults for its four VM limits. Only those four
            // limits are copied, so other stored fields such as the snapshot count and the exceed
            // option keep their own values.
            if (quotaSetting.isVmDefaultSetting()) {
                quotaSetting.setVmCount(defaultQuotaSetting.getVmCount());
                quotaSetting.setVmCpuCount(defaultQuotaSetting.getVmCpuCount());
                quotaSetting.setVmMemSize(defaultQuotaSetting.getVmMemSize());
                quotaSetting.setVmDiskSize(defaultQuotaSetting.getVmDiskSize());
            }
        } else {
            // 默认使用默认的配置信息
            quotaSetting = defaultQuotaSetting;
            // An owner with no row of its own takes the default object and gets the DEFAULT
            // option. This makes the exceed checks fall back to the default row's own option.
            quotaSetting.setVmAllocateResourceIfExceed(GeneralConstants.Options.DEFAULT);
        }
        CloudServerExample cloudServerExample = new CloudServerExample();
        CloudServerExample.Criteria cloudServerExampleCriteria = cloudServerExample.createCriteria();
        cloudServerExampleCriteria.andInstanceStatusNotEqualTo(ResourceConstants.ServerStatus.Deleted.toString());
        // An organization's usage covers the servers of all its workspaces. If it has no
        // workspaces, no server can count toward it, so the quota is returned before the server
        // query.
        if (StringUtils.equals(key, "org_quota_setting")) {
            WorkspaceExample workspaceExample = new WorkspaceExample();
            workspaceExample.createCriteria().andOrganizationIdEqualTo(id);
            List<Workspace> workspaces = workspaceMapper.selectByExample(workspaceExample);
            List<String> workspaceIds = workspaces.stream().map(Workspace::getId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(workspaceIds)) {
                return quotaSetting;
            }
            cloudServerExampleCriteria.andWorkspaceIdIn(workspaceIds);
        } else {
            cloudServerExampleCriteria.andWorkspaceIdEqualTo(id);
        }
        List<CloudServer> cloudServers = cloudServerMapper.selectByExample(cloudServerExample);
        // Used counters are reset before summing. Example: servers with 2 CPU/4 memory/40 disk and
        // 4/8/100 give 2 VMs, 6 CPUs, 12 memory and 140 disk used.
        quotaSetting.clearUsed();
        for (CloudServer cloudServer : cloudServers) {
            quotaSetting.setVmCountUsed(quotaSetting.getVmCountUsed() + 1);
            quotaSetting.setVmCpuCountUsed(quotaSetting.getVmCpuCountUsed() + cloudServer.getCpu());
            quotaSetting.setVmMemSizeUsed(quotaSetting.getVmMemSizeUsed() + cloudServer.getMemory());
            quotaSetting.setVmDiskSizeUsed(quotaSetting.getVmDiskSizeUsed() + cloudServer.getDisk());
        }
        return quotaSetting;
    }

    /**
     * An empty or null workspaceIds list adds no id restriction, so the result is not empty in
     * that case. The default/nonDefault filter can add a second id condition on top of it.
     */
    public List<Workspace> listAllWorkspaces(Workspace workspace, List<String> workspaceIds) {
        WorkspaceExample workspaceExample = new WorkspaceExample();
        WorkspaceExample.Criteria criteria = workspaceExample.createCriteria();
        if (CollectionUtils.isNotEmpty(workspaceIds)) {
            criteria.andIdIn(workspaceIds);
        }
        if (StringUtils.isNotBlank(workspace.getName())) {
            criteria.andNameLike("%" + workspace.getName() + "%");
        }
        getCriteria(workspace, criteria);
        return workspaceMapper.selectByExample(workspaceExample);
    }

    /**
     * Checks first, so a rejected quota throws before anything is written. The owner id goes into
     * the workspaceId column for both workspace and organization keys.
     */
    public void saveQuota(String id, QuotaSetting quotaSetting, String key) {
        checkQuota(id, quotaSetting, key);
        VmConfigurationExample sfConfigurationExample = new VmConfigurationExample();
        VmConfigurationExample.Criteria criteria = sfConfigurationExample.createCriteria();
        criteria.andWorkspaceIdEqualTo(id).andKeyEqualTo(key);
        // A setting equal to the default is stored by removing the owner's row, and getQuotaUsage
        // then falls back to the default for it.
        if (quotaSetting.isDefault()) {
            vmConfigurationMapper.deleteByExample(sfConfigurationExample);
            return;
        }
        // Usage is computed at read time, so the used counters are zeroed before the setting is
        // written.
        quotaSetting.clearUsed();
        List<VmConfiguration> vmConfigurations = vmConfigurationMapper.selectByExampleWithBLOBs(sfConfigurationExample);
        if (CollectionUtils.isNotEmpty(vmConfigurations)) {
            VmConfiguration vmConfiguration = vmConfigurations.get(0);
            vmConfiguration.setValue(JSONObject.toJSONString(quotaSetting));
            vmConfigurationMapper.updateByPrimaryKeyWithBLOBs(vmConfiguration);
        } else {
            VmConfiguration vmConfiguration = new VmConfiguration();
            vmConfiguration.setWorkspaceId(id);
            vmConfiguration.setKey(key);
            vmConfiguration.setValue(JSONObject.toJSONString(quotaSetting));
            // A new row records the current session user's id and the time in epoch milliseconds.
            vmConfiguration.setLastUpdateBy(SessionUtils.getUser().getId());
            vmConfiguration.setLastUpdateTime(System.currentTimeMillis());
            vmConfigurationMapper.insertSelective(vmConfiguration);
        }
    }

    /**
     * For a workspace key, the limits to fit under are the parent organization's effective quota.
     * For an organization key, they are the submitted setting itself, with id used as the
     * organization id.
     */
    private void checkQuota(String id, QuotaSetting quotaSetting, String key) {
        String orgId = id;
        QuotaSetting orgQuotaSetting = quotaSetting;
        // 查出上级组织id
        if ("workspace_quota_setting".equals(key)) {
            Workspace workspace = workspaceMapper.selectByPrimaryKey(id);
            if (workspace != null) {
                orgId = workspace.getOrganizationId();
                orgQuotaSetting = getQuotaUsage(orgId, "org_quota_setting");
            }
        }
        // 获取组
        WorkspaceExample workspaceExample = new WorkspaceExample();
        workspaceExample.createCriteria().andOrganizationIdEqualTo(orgId);
        // An organization with no workspaces has nothing to compare against, so every check,
        // including the snapshot checks, is skipped.
        List<Workspace> workspaces = workspaceMapper.selectByExample(workspaceExample);
        List<String> workspaceIds = workspaces.stream().map(Workspace::getId).collect(Collectors.toList());
        if (workspaceIds.size() == 0) {
            return;
        }
        QuotaSetting sumWorkspaceQuotaSetting = new QuotaSetting();
        int maxVmSnapshotCount = 0;
        for (String workspaceId : workspaceIds) {
            QuotaSetting workspaceQuotaSetting;
            // The workspace being saved is counted with its submitted setting instead of its
            // stored one, so the sum reflects the state after the save.
            if ("workspace_quota_setting".equals(key) && workspaceId.equals(id)) {
                workspaceQuotaSetting = quotaSetting;
            } else {
                workspaceQuotaSetting = getQuotaUsage(workspaceId, "workspace_quota_setting");
            }
            sumWorkspaceQuotaSetting = sumWorkspaceQuotaSetting.sum(workspaceQuotaSetting);
            if (workspaceQuotaSetting.getVmSnapshotCount() >= maxVmSnapshotCount) {
                maxVmSnapshotCount = workspaceQuotaSetting.getVmSnapshotCount();
            }
        }
        // Example: an organization limit of 10 VMs, with other workspaces at 4 and a submitted 7,
        // sums to 11 and throws. Any one of the four limits going past is enough.
        boolean exceed = orgQuotaSetting.getVmCount() < sumWorkspaceQuotaSetting.getVmCount() ||
                orgQuotaSetting.getVmCpuCount() < sumWorkspaceQuotaSetting.getVmCpuCount() ||
                orgQuotaSetting.getVmMemSize() < sumWorkspaceQuotaSetting.getVmMemSize() ||
                orgQuotaSetting.getVmDiskSize() < sumWorkspaceQuotaSetting.getVmDiskSize();
        if (exceed) {
            throw new RuntimeException("组织虚拟机配额必须大于工作空间虚拟机配额总和");
        }
        // The organization snapshot limit must be at least the largest workspace snapshot limit.
        // Snapshot limits are compared individually and are not summed.
        if ("org_quota_setting".equals(key) && quotaSetting.getVmSnapshotCount() < maxVmSnapshotCount) {
            throw new RuntimeException("组织快照数配额不能少于下属工作空间配额的最大值");
        }
        if ("workspace_quota_setting".equals(key) && quotaSetting.getVmSnapshotCount() > orgQuotaSetting.getVmSnapshotCount()) {
            throw new RuntimeException("工作空间快照数配额不能多于所属组织配额");
        }
    }

    /**
     * Writes the single row for a default key, which has no owner id. The row is updated in place
     * when it exists.
     */
    public void saveDefaultQuota(QuotaSetting quotaSetting, String key) {
        checkDefaultQuota(quotaSetting, key);
        VmConfigurationExample sfConfigurationExample = new VmConfigurationExample();
        VmConfigurationExample.Criteria criteria = sfConfigurationExample.createCriteria();
        criteria.andKeyEqualTo(key);
        List<VmConfiguration> sfConfigurations = vmConfigurationMapper.selectByExampleWithBLOBs(sfConfigurationExample);
        if (CollectionUtils.isNotEmpty(sfConfigurations)) {
            VmConfiguration vmConfiguration = sfConfigurations.get(0);
            vmConfiguration.setValue(JSONObject.toJSONString(quotaSetting));
            vmConfigurationMapper.updateByPrimaryKeyWithBLOBs(vmConfiguration);
        } else {
            VmConfiguration vmConfiguration = new VmConfiguration();
            vmConfiguration.setKey(key);
            vmConfiguration.setValue(JSONObject.toJSONString(quotaSetting));
            vmConfiguration.setLastUpdateBy(SessionUtils.getUser().getId());
            vmConfiguration.setLastUpdateTime(System.currentTimeMillis());
            vmConfigurationMapper.insertSelective(vmConfiguration);
        }
    }

    /**
     * Keeps the organization default snapshot limit at or above the workspace default. Both
     * current defaults are loaded even though each key checks only one of them.
     */
    private void checkDefaultQuota(QuotaSetting quotaSetting, String key) {
        QuotaSetting orgDefaultQuota = getDefaultQuota("org_default_quota_setting");
        QuotaSetting groupDefaultQuota = getDefaultQuota("workspace_default_quota_setting");
        if ("org_default_quota_setting".equals(key) && quotaSetting.getVmSnapshotCount() < groupDefaultQuota.getVmSnapshotCount()) {
            throw new RuntimeException("组织快照数默认配额不能少于工作空间默认配额");
        }
        if ("workspace_default_quota_setting".equals(key) && quotaSetting.getVmSnapshotCount() > orgDefaultQuota.getVmSnapshotCount()) {
            throw new RuntimeException("工作空间快照数默认配额不能多于组织默认配额");
        }
    }

    /**
     * 校验配额
     * 总配额
     * 剩余配额
     */
    public void validateQuota(String workspaceId, int count, F2CInstanceSize f2CInstanceSize) {
        // A zero-sized instance is only logged, and validation continues with it.
        if (f2CInstanceSize.getCpu() == 0 && f2CInstanceSize.getMem() == 0 && f2CInstanceSize.getDisk() == 0) {
            LogUtil.warn("f2CInstanceSize is 0");
        }
        // The workspace limits are checked only when that level does not allow going past its
        // quota.
        if (!validateAllocateResourceIfExceed4Group(workspaceId)) {
            // 工作空间配额
            QuotaSetting groupQuotaSetting = getQuotaUsage(workspaceId, "workspace_quota_setting");
            // count is added to the VM total, while the instance size's CPU, memory and disk are
            // each added once. Example: a limit of 10 VMs with 8 used and count 3 gives 11 and
            // throws.
            if (groupQuotaSetting.getVmCount() < groupQuotaSetting.getVmCountUsed() + count ||
                    groupQuotaSetting.getVmCpuCount() < groupQuotaSetting.getVmCpuCountUsed() + f2CInstanceSize.getCpu() ||
                    groupQuotaSetting.getVmMemSize() < groupQuotaSetting.getVmMemSizeUsed() + f2CInstanceSize.getMem() ||
                    groupQuotaSetting.getVmDiskSize() < groupQuotaSetting.getVmDiskSizeUsed() + f2CInstanceSize.getDisk()) {
                throw new RuntimeException("虚拟机资源超出工作空间配额");
            }
        }
        // The organization check is independent of the workspace check. It is skipped when the
        // organization allows going past its quota or when the workspace does not exist.
        if (!validateAllocateResourceIfExceed4Org(workspaceId)) {
            // 组织配额
            Workspace workspace = workspaceMapper.selectByPrimaryKey(workspaceId);
            if (workspace != null) {
                QuotaSetting orgQuotaSetting = getQuotaUsage(workspace.getOrganizationId(), "org_quota_setting");
                if (orgQuotaSetting.getVmCount() < orgQuotaSetting.getVmCountUsed() + count ||
                        orgQuotaSetting.getVmCpuCount() < orgQuotaSetting.getVmCpuCountUsed() + f2CInstanceSize.getCpu() ||
                        orgQuotaSetting.getVmMemSize() < orgQuotaSetting.getVmMemSizeUsed() + f2CInstanceSize.getMem() ||
                        orgQuotaSetting.getVmDiskSize() < orgQuotaSetting.getVmDiskSizeUsed() + f2CInstanceSize.getDisk()) {
                    throw new RuntimeException("虚拟机资源超出组织配额");
                }
            }
        }
    }

    /**
     * True only when both the workspace and its organization allow allocation past their quotas.
     */
    public boolean validateAllocateResourceIfExceed(String workspaceId) {
        return validateAllocateResourceIfExceed4Group(workspaceId) && validateAllocateResourceIfExceed4Org(workspaceId);
    }

    private boolean validateAllocateResourceIfExceed4Group(String workspaceId) {
        // 工作空间配额
        QuotaSetting groupQuotaSetting = getQuotaUsage(workspaceId, "workspace_quota_setting");
        QuotaSetting groupDefaultQuotaSetting = getDefaultQuota("workspace_quota_setting");
        // YES allows. DEFAULT defers to the workspace default row, which allows unless that row
        // says NO, and any other value refuses.
        return groupQuotaSetting.getVmAllocateResourceIfExceed() == GeneralConstants.Options.YES ||
                (groupQuotaSetting.getVmAllocateResourceIfExceed() == GeneralConstants.Options.DEFAULT && groupDefaultQuotaSetting.getVmAllocateResourceIfExceed() != GeneralConstants.Options.NO);
    }

    private boolean validateAllocateResourceIfExceed4Org(String workspaceId) {
        // 组织配额
        Workspace workspace = workspaceMapper.selectByPrimaryKey(workspaceId);
        if (workspace != null) {
            QuotaSetting orgQuotaSetting = getQuotaUsage(workspace.getOrganizationId(), "org_quota_setting");
            QuotaSetting orgDefaultQuotaSetting = getDefaultQuota("org_quota_setting");
            return orgQuotaSetting.getVmAllocateResourceIfExceed() == GeneralConstants.Options.YES ||
                    (orgQuotaSetting.getVmAllocateResourceIfExceed() == GeneralConstants.Options.DEFAULT && orgDefaultQuotaSetting.getVmAllocateResourceIfExceed() != GeneralConstants.Options.NO);
        }
        // An unknown workspace has no organization, so the answer is not to allow.
        return false;
    }

    public void validateSnapshotCount(String workspaceId, int snapshotCount) {
        QuotaSetting groupQuotaSetting = getQuotaUsage(workspaceId, "workspace_quota_setting");
        // snapshotCount is the number already present, so one more must fit. Example: with a quota
        // of 5, an existing 4 passes and an existing 5 throws. Only the workspace level is
        // checked.
        if (groupQuotaSetting.getVmSnapshotCount() <= snapshotCount) {
            throw new RuntimeException("快照数量超过配额");
        }
    }

    /**
     * Removes only the workspace's own quota row. Afterwards getQuotaUsage gives that workspace
     * the default quota.
     */
    public void releaseWorkspaceQuota(String workspaceId) {
        VmConfigurationExample example = new VmConfigurationExample();
        example.createCriteria().andWorkspaceIdEqualTo(workspaceId).andKeyEqualTo("workspace_quota_setting");
        vmConfigurationMapper.deleteByExample(example);
    }
}
