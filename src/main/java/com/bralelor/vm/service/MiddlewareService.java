/*
 * Manages middleware records and filters them by the session user's role. USER sees its workspace,
 * ORGADMIN its organization, and ADMIN only global records whose organization and workspace are
 * both null. Saves stamp workspace and organization from the session, remove duplicate OS
 * versions, and choose insert or update by looking up the id. Every create, update and delete also
 * writes an operation log entry. The OS-version lookup first combines global and custom records in
 * an OR query, then narrows the rows in memory against the comma-separated osVersion column.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.constants.RoleConstants;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.vm.base.domain.Middleware;
import com.bralelor.vm.base.domain.MiddlewareExample;
import com.bralelor.vm.base.mapper.MiddlewareMapper;
import com.bralelor.vm.common.constants.ProductConstants;
import com.bralelor.vm.dto.request.MiddlewareRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 中间件管理
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class MiddlewareService {

    @Resource
    private MiddlewareMapper middlewareMapper;

    public List<Middleware> getMiddleware(String type) {
        MiddlewareExample example = new MiddlewareExample();
        MiddlewareExample.Criteria criteria = example.createCriteria();
        if(StringUtils.isNotBlank(type)) {
            criteria.andTypeEqualTo(type);
        }
        filterMiddleware(criteria);
        return middlewareMapper.selectByExampleWithBLOBs(example);
    }

    public List<Middleware> getMiddleware(MiddlewareRequest request) {
        // A null request is treated as an empty one, so only the role filter applies.
        request = Optional.ofNullable(request).orElse(new MiddlewareRequest());
        List<String> types = request.getTypes();
        MiddlewareExample example = new MiddlewareExample();
        MiddlewareExample.Criteria criteria = example.createCriteria();
        if (StringUtils.isNotBlank(request.getName())) {
            criteria.andNameLike("%" + request.getName() + "%");
        }
        if (StringUtils.isNotBlank(request.getOs())) {
            criteria.andOsEqualTo(request.getOs());
        }
        if (StringUtils.isNotBlank(request.getType())) {
            criteria.andTypeEqualTo(request.getType());
        }
        if(StringUtils.isNotBlank(request.getScriptType())) {
            // The script type goes to LIKE without added wildcards, so it matches exactly unless
            // the caller supplies "%".
            criteria.andScriptTypeLike(request.getScriptType());
        }
        if (CollectionUtils.isNotEmpty(types)) {
            // This adds to any single type filter above rather than replacing it. Both must hold.
            criteria.andTypeIn(types);
        }

        filterMiddleware(criteria);

        return middlewareMapper.selectByExampleWithBLOBs(example);
    }

    private void filterMiddleware(MiddlewareExample.Criteria criteria) {
        // Roles other than USER, ORGADMIN and ADMIN get no scoping and see all rows.
        if (RoleConstants.Id.USER.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andWorkspaceIdEqualTo(SessionUtils.getWorkspaceId());
        }
        if (RoleConstants.Id.ORGADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andOrganizationIdEqualTo(SessionUtils.getOrganizationId());
        }
        if (RoleConstants.Id.ADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andOrganizationIdIsNull().andWorkspaceIdIsNull();
        }
    }

    public Middleware saveMiddleware(Middleware middleware) {
        // Removes duplicate comma-separated OS versions, e.g. "7,8,7" becomes "7" and "8" joined
        // by a comma. Order is not kept because a HashSet is used.
        middleware.setOsVersion(StringUtils.join(new HashSet<>(Arrays.asList(StringUtils.split(middleware.getOsVersion(), ","))), ","));
        // A generated id guarantees the lookup below finds nothing, so new records always take the
        // insert branch. lastModified is set only here.
        if (StringUtils.isBlank(middleware.getId())) {
            middleware.setId(UUID.randomUUID().toString());
            middleware.setLastModified(System.currentTimeMillis());
        }
        // Ownership is always overwritten from the session, including on updates.
        middleware.setWorkspaceId(SessionUtils.getWorkspaceId());
        middleware.setOrganizationId(SessionUtils.getOrganizationId());


        // A caller-supplied id that does not exist yet is also inserted rather than updated.
        Middleware oldMiddleware = middlewareMapper.selectByPrimaryKey(middleware.getId());
        if (oldMiddleware == null) {
            OperationLogService.log(null, middleware.getId(), middleware.getName(), "VM_MIDDLEWARE", "新建", null);
            middlewareMapper.insertSelective(middleware);
        } else {
            OperationLogService.log(null, middleware.getId(), middleware.getName(), "VM_MIDDLEWARE", "更新", null);
            middlewareMapper.updateByPrimaryKeySelective(middleware);
        }
        return middleware;
    }

    public void deleteMiddleware(String id) {
        Middleware middleware = middlewareMapper.selectByPrimaryKey(id);
        if(middleware!=null){
            OperationLogService.log(null, middleware.getId(),middleware.getName(), "VM_MIDDLEWARE", "删除", null);
        }
        middlewareMapper.deleteByPrimaryKey(id);
    }


    public List<Middleware> listAllMiddleware() {
        MiddlewareExample example = new MiddlewareExample();
        return middlewareMapper.selectByExample(example);
    }

    public List<Middleware> getMiddlewareListByOsVersion(String vmOs, String vmOsVersion, String type) {
        List<Middleware> result = new ArrayList<>();
        MiddlewareExample example = new MiddlewareExample();

        // Each example.or() starts an OR-ed group. This first group keeps the global records of
        // the VM's OS, and a CLUSTER request also accepts STANDARD entries.
        MiddlewareExample.Criteria criteriaForAdmin = example.or().andOsEqualTo(vmOs);
        criteriaForAdmin.andOrganizationIdIsNull().andWorkspaceIdIsNull();
        if(ProductConstants.Type.CLUSTER.name().equals(type)) {
            List<String> types = Arrays.asList(type, ProductConstants.Type.STANDARD.name());
            criteriaForAdmin.andTypeIn(types);
        }else {
            criteriaForAdmin.andTypeEqualTo(type);
        }


        // A second group adds the caller's own USER_CUSTOM entries, scoped to their workspace or
        // organization. ADMIN gets only the global group.
        if (RoleConstants.Id.USER.name().equals(SessionUtils.getUser().getParentRoleId())) {
            MiddlewareExample.Criteria criteriaForUser = example.or().andOsEqualTo(vmOs);
            criteriaForUser.andWorkspaceIdEqualTo(SessionUtils.getWorkspaceId());
            criteriaForUser.andTypeEqualTo(ProductConstants.Type.USER_CUSTOM.name());
        }else  if (RoleConstants.Id.ORGADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            MiddlewareExample.Criteria criteriaForOrg = example.or().andOsEqualTo(vmOs);
            criteriaForOrg.andOrganizationIdEqualTo(SessionUtils.getOrganizationId());
            criteriaForOrg.andTypeEqualTo(ProductConstants.Type.USER_CUSTOM.name());
        }

        List<Middleware> sfMiddlewareList = middlewareMapper.selectByExample(example);
        for (Middleware sfMiddleware : sfMiddlewareList) {
            // Matching is exact per token. With osVersion "7.6,7.9", a vmOsVersion of "7.9"
            // matches but "7" does not.
            if (new HashSet<>(Arrays.asList(StringUtils.split(sfMiddleware.getOsVersion(), ","))).contains(vmOsVersion)) {
                result.add(sfMiddleware);
            }
        }

        return result;
    }

    public Middleware getMiddlewareById(String midwareId) {
        return middlewareMapper.selectByPrimaryKey(midwareId);
    }

    public Middleware getMiddlewareWithBLOBsById(String midwareId) {
        MiddlewareExample middlewareExample = new MiddlewareExample();
        middlewareExample.createCriteria().andIdEqualTo(midwareId);
        // Throws IndexOutOfBoundsException when no row has this id, since get(0) is called on the
        // result list without a check.
        return middlewareMapper.selectByExampleWithBLOBs(middlewareExample).get(0);
    }

    public List<Middleware> getMiddlewareListByOs(String os) {
        MiddlewareExample middlewareExample = new MiddlewareExample();
        MiddlewareExample.Criteria criteria = middlewareExample.createCriteria();
        if(StringUtils.isNotBlank(os)) {
            criteria.andOsEqualTo(os);
        }
        // An ADMIN is limited to STANDARD records here instead of global ones. The CLUSTER
        // exclusion below applies to every role.
        if (RoleConstants.Id.USER.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andWorkspaceIdEqualTo(SessionUtils.getWorkspaceId());
        }else  if (RoleConstants.Id.ORGADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andOrganizationIdEqualTo(SessionUtils.getOrganizationId());
        }else if (RoleConstants.Id.ADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            criteria.andTypeEqualTo(ProductConstants.Type.STANDARD.name());
        }
        criteria.andTypeNotEqualTo(ProductConstants.Type.CLUSTER.name());
        return middlewareMapper.selectByExampleWithBLOBs(middlewareExample);
    }
}
