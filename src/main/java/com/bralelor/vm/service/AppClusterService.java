/*
 * Looks up and stores application clusters and their roles. Both query methods narrow results by
 * the logged-in user's parent role, read from SessionUtils. A USER sees only the current
 * workspace, an ORGADMIN sees only the current organization, and any other role gets no scope
 * filter. The two save methods read an order, copy its applicant and workspace, and resolve the
 * workspace's organization. They then upsert by a natural key, so saving the same order data twice
 * reuses the existing row. deleteCluster removes a cluster's roles before the cluster itself and
 * can go on to remove its cloud instances.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.constants.RoleConstants;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.AppCluster;
import com.bralelor.vm.base.domain.AppClusterExample;
import com.bralelor.vm.base.domain.AppRole;
import com.bralelor.vm.base.domain.AppRoleExample;
import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.mapper.AppClusterMapper;
import com.bralelor.vm.base.mapper.AppRoleMapper;
import com.bralelor.vm.base.mapper.ext.ExtAppClusterMapper;
import com.bralelor.vm.base.mapper.ext.ExtAppRoleMapper;
import com.bralelor.vm.dto.AppClusterDTO;
import com.bralelor.vm.dto.AppRoleDTO;
import com.bralelor.vm.dto.OrderExtendDataDTO;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AppClusterService {

    @Resource
    private AppClusterMapper appClusterMapper;
    @Resource
    private AppRoleMapper appRoleMapper;

    @Resource
    private OrderService orderService;
    @Resource
    private ExtAppClusterMapper extAppClusterMapper;
    @Resource
    private ExtAppRoleMapper extAppRoleMapper;
    @Resource
    private CloudServerService cloudServerService;

    @Resource
    private WorkspaceService workspaceService;

    /**
     * A null argument is allowed and skips every field filter, leaving only the session scope. The
     * name is a substring match, so "redis" finds "my-redis-01". Type and version must match
     * exactly, and blank values are ignored.
     */
    public List<AppClusterDTO> getClusters(AppCluster appCluster) {
        AppClusterExample example = new AppClusterExample();
        AppClusterExample.Criteria criteria = example.createCriteria();
        if (appCluster != null) {
            if (StringUtils.isNotBlank(appCluster.getName())) {
                criteria.andNameLike("%" + appCluster.getName() + "%");
            }
            if(StringUtils.isNotBlank(appCluster.getType())){
                criteria.andTypeEqualTo(appCluster.getType());
            }
            if(StringUtils.isNotBlank(appCluster.getVersion())){
                criteria.andVersionEqualTo(appCluster.getVersion());
            }
        }
        // The two role checks are separate equality tests on the same parent role id, so at most
        // one of them adds a condition.
        if (RoleConstants.Id.USER.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andWorkspaceIdEqualTo(SessionUtils.getWorkspaceId());
        }
        if (RoleConstants.Id.ORGADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andOrganizationIdEqualTo(SessionUtils.getOrganizationId());
        }
        return extAppClusterMapper.search(example);
    }

    /**
     * Unlike getClusters, appRole is dereferenced without a null check, so callers must pass an
     * instance even when they filter by nothing.
     */
    public List<AppRoleDTO> getRoles(AppRole appRole) {
        AppRoleExample example = new AppRoleExample();
        AppRoleExample.Criteria criteria = example.createCriteria();
        if (StringUtils.isNotBlank(appRole.getAppClusterId())) {
            criteria.andAppClusterIdEqualTo(appRole.getAppClusterId());
        }
        if(StringUtils.isNotBlank(appRole.getRoleName())){
            criteria.andRoleNameLike("%" + appRole.getRoleName() + "%");
        }

        if (RoleConstants.Id.USER.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andWorkspaceIdEqualTo(SessionUtils.getWorkspaceId());
        }
        if (RoleConstants.Id.ORGADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andOrganizationIdEqualTo(SessionUtils.getOrganizationId());
        }
        return extAppRoleMapper.search(example);
    }

    /**
     *  把订单中关于项目的相关信息保存
     * @param orderId
     */
    public AppCluster saveAppCLuster(String orderId) {
        // Upsert keyed on workspace id plus cluster name. The selective update changes matching
        // rows, and a fresh row with a new UUID is inserted only when the update reports zero
        // rows. The id is still unset during the update, so existing rows keep their ids.
        Order order = orderService.getOrder(orderId);
        // The order's extendData is a JSON string that must carry the cluster name and description
        // and the middleware type and version.
        OrderExtendDataDTO extendData = JSONObject.parseObject(order.getExtendData(), OrderExtendDataDTO.class);

        AppCluster cluster = new AppCluster();
        cluster.setApplyUser(order.getApplyUser());
        cluster.setCreateTime(System.currentTimeMillis());
        cluster.setDescription(extendData.getClusterDescription());
        cluster.setName(extendData.getClusterName());
        cluster.setOrderId(orderId);
        cluster.setType(extendData.getMiddlewareType());
        cluster.setVersion(extendData.getMiddlewareVersion());
        cluster.setWorkspaceId(order.getWorkspaceId());

        // The organization id comes from the workspace rather than the order, so the workspace
        // must exist for the save to continue.
        Workspace workspace = workspaceService.selectWorkspaceById(order.getWorkspaceId());

        cluster.setOrganizationId(workspace.getOrganizationId());

        AppClusterExample example = new AppClusterExample();
        example.createCriteria()
                .andWorkspaceIdEqualTo(order.getWorkspaceId())
                .andNameEqualTo(extendData.getClusterName());
        if(appClusterMapper.updateByExampleSelective(cluster, example) == 0){
            cluster.setId(UUIDUtil.newUUID());
            appClusterMapper.insert(cluster);
            return cluster;
        }else{
            // On the update path the row is read back, so the caller gets the stored row with its
            // id, not the unsaved object built above.
            return appClusterMapper.selectByExample(example).get(0);
        }
    }

    /**
     *  保存角色信息
     * @param clusterId
     * @param roleName
     * @param orderId
     */
    public AppRole saveAppRole(String clusterId, String roleName, String orderId) {
        // Uses the same upsert pattern as saveAppCLuster, keyed on workspace, role name and
        // cluster id together, so a role name exists once per cluster within a workspace.
        Order order = orderService.getOrder(orderId);
        AppRole role = new AppRole();
        role.setAppClusterId(clusterId);
        role.setCreateTime(System.currentTimeMillis());
        role.setDescription("");
        role.setOrderId(orderId);
        role.setRoleName(roleName);

        Workspace workspace = workspaceService.selectWorkspaceById(order.getWorkspaceId());

        role.setOrganizationId(workspace.getOrganizationId());
        role.setWorkspaceId(order.getWorkspaceId());
        role.setApplyUser(order.getApplyUser());

        AppRoleExample example = new AppRoleExample();
        example.createCriteria().andWorkspaceIdEqualTo(order.getWorkspaceId()).andRoleNameEqualTo(roleName).andAppClusterIdEqualTo(clusterId);
        if(appRoleMapper.updateByExampleSelective(role, example) == 0){
            role.setId(UUIDUtil.newUUID());
            appRoleMapper.insert(role);
            return role;
        }else{
            return appRoleMapper.selectByExample(example).get(0);
        }
    }

    /**
     *  删除project同时删除关联的资源
     * @param deleteResource
     * @param clusterId
     */
    public boolean deleteCluster(boolean deleteResource, String clusterId) {
        // 删除角色
        AppRoleExample appRoleExample = new AppRoleExample();
        // Roles are deleted before the cluster row so that no role is left pointing at a missing
        // cluster id.
        appRoleExample.createCriteria().andAppClusterIdEqualTo(clusterId);
        appRoleMapper.deleteByExample(appRoleExample);
        // 删除项目
        appClusterMapper.deleteByPrimaryKey(clusterId);
        // 删除资源
        if(deleteResource){
            // Instances are removed only when deleteResource is set. The method returns true on
            // every path that completes, so a failure shows up only as an exception.
            cloudServerService.deleteInstanceByClusterId(clusterId);
        }
        return true;
    }
}
