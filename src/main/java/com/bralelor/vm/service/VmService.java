/*
 * Allocates IP addresses and builds VM names for VM order items, and records name reservations so
 * that two orders cannot claim the same VM name. parseIp and parseVmCloneIps choose IPs inside a
 * distributed lock keyed ALLOCATE_IP_LOCK, then poll an AtomicReference that the lock callback
 * fills. Pool and manual IPs are screened by the concurrent reachability probe in
 * getConnectableIps. setVmNames expands the vmName template for each VM and, for pool or manual IP
 * modes, reads the finalIpList item that parseIp writes into the launch configuration, so parseIp
 * has to run before it. Name checks compare against live cloud servers in the account and against
 * reservation rows in the order-check table; rows are inserted under VM_NAME_CHECK_LOCK and
 * removed by deleteOrderCheck or releasePreHandled.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerExample;
import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.commons.server.base.domain.TagValue;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.base.mapper.OrganizationMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.DistributedLock;
import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmOrderCheck;
import com.bralelor.vm.base.domain.VmOrderCheckExample;
import com.bralelor.vm.base.mapper.VmOrderCheckMapper;
import com.bralelor.vm.common.constants.DistributeLockConstants;
import com.bralelor.vm.common.constants.ResourceConstants;
import com.bralelor.vm.dto.CloudServerCloneDTO;
import com.bralelor.vm.dto.OrderItemVmNameCheckDTO;
import com.bralelor.vm.dto.request.OrderApplyRequest;
import com.bralelor.vm.utils.CheckUtils;
import com.bralelor.vm.utils.StringParseUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no mutable fields of its own, so concurrent calls are coordinated only through the
 * distributed locks and the database tables the mappers reach.
 */
@Service
public class VmService {

    /**
     * Runs a callback while holding a named lock; IP allocation and name reservation both pass
     * their work through it with a 60-minute hold.
     */
    @Resource
    private DistributedLockService distributedLockService;
    @Resource
    private IpPoolService ipPoolService;
    @Resource
    private PluginService pluginService;
    @Resource
    private CloudServerMapper cloudServerMapper;
    /**
     * Reservation table for VM names, one row per name carrying order id, order item id and
     * account id; the name checks insert rows and deleteOrderCheck removes them.
     */
    @Resource
    private VmOrderCheckMapper vmOrderCheckMapper;
    @Resource
    private ResourcePoolService resourcePoolService;
    @Resource
    private WorkspaceService workspaceService;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private VmTagService vmTagService;


    /**
     * Undoes pre-allocation for one order item by returning its IPs to the pool and deleting its
     * name reservations. NOT_SUPPORTED suspends any caller transaction, so both steps run outside
     * it. The null order id makes deleteOrderCheck filter on the order item alone.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void releasePreHandled(String orderItemId) {
        ipPoolService.releaseOrderItemIps(orderItemId, null);
        deleteOrderCheck(null, orderItemId);
    }

    /**
     * Returns launchConfiguration unchanged when the ip mode is empty or "dhcp". Otherwise it
     * picks one IP per VM under the allocation lock, writes them as the finalIpList item, and
     * returns the array produced by that write. When takeUpIps is non-null, it also receives the
     * chosen IPs.
     */
    public JSONArray parseIp(JSONArray launchConfiguration, String orderItemId, Integer vmCount, ResourcePool resourcePool, JSONArray selectResourcePoolIds, List<VmIp> takeUpIps) throws Exception {
        // 从启动配置中获取ip列表策略
        JSONObject object = pluginService.jsonArrToObject(launchConfiguration);
        String ipSelectMode = object.getString("ip");
        // An absent or empty ip setting means no address policy applies, so the configuration
        // passes through untouched.
        if (StringUtils.isEmpty(object.getString("ip"))) {
            return launchConfiguration;
        }

        // With dhcp the network assigns the addresses, so neither the lock nor the pool is
        // touched.
        if (ipSelectMode != null && !StringUtils.equals(ipSelectMode, "dhcp")) {
            String accountId = resourcePool.getAccountId();
            // Starts empty because the poll loop below treats a size of zero as "not finished";
            // only the callback's final set makes it non-empty.
            AtomicReference<JSONArray> result = new AtomicReference<>(new JSONArray());

            DistributedLock distributedLock = new DistributedLock();
            distributedLock.setKey(DistributeLockConstants.ALLOCATE_IP_LOCK.name());
            distributedLockService.run(distributedLock, () -> {

                List<VmIp> vmIpList = null;
                // pintIp true means the final list is probed for reachability once more after
                // selection. The auto-from-pool path already probes each batch, so it clears the
                // flag.
                boolean pintIp = true;

                if (StringUtils.equalsAny(ipSelectMode, "auto_from_ippool", "select_from_ippool")) {
                    // 从ip池获取ip
                    JSONArray ipPoolArray = JSONObject.parseArray(object.getString("ipPool"));
                    // A missing pool list and an empty one both end in the same exception.
                    if (ipPoolArray == null) {
                        F2CException.throwException("\u672a\u9009\u62e9ip\u6c60");
                    }
                    List<String> ipPoolIds = new ArrayList<>();

                    for (int i = 0; i < ipPoolArray.size(); i++) {
                        ipPoolIds.add(ipPoolArray.getString(i));
                    }
                    if (CollectionUtils.isEmpty(ipPoolIds)) {
                        F2CException.throwException("\u672a\u9009\u62e9ip\u6c60");
                    }
                    if (StringUtils.equals(ipSelectMode, "auto_from_ippool")) {
                        // 从ip池分配ip时，需要进行ping检查，如果Ip联通则剔除掉
                        vmIpList = ipPoolService.getAvailableIp(ipPoolIds, orderItemId);
                        if (CollectionUtils.isEmpty(vmIpList)) {
                            F2CException.throwException("IP\u6c60\u4e2d\u6ca1\u6709\u53ef\u7528\u7684IP");
                        }
                        List<VmIp> ipsToSet = new ArrayList<>();
                        // Walks the available IPs in batches of vmCount, drops reachable ones and
                        // accumulates until there are at least vmCount. Example: vmCount 3 and 7
                        // available IPs; batch [0,3) keeps 2, batch [3,6) keeps 3, giving 5, which
                        // is trimmed to the first 3. If every batch is used and fewer than vmCount
                        // remain, the size check below throws.
                        for (int i = 0; i < vmIpList.size(); i += vmCount) {

                            // The last batch is clipped at the list end; for example, i=6 with 7
                            // IPs gives the range [6,7).
                            List<VmIp> readyList = vmIpList.subList(i, i + vmCount > vmIpList.size() ? vmIpList.size() : i + vmCount);
                            // getConnectableIps also marks the reachable IPs as used in the pool,
                            // besides returning them for removal here.
                            readyList.removeAll(getConnectableIps(readyList));
                            ipsToSet.addAll(readyList);
                            if (ipsToSet.size() >= vmCount) {
                                ipsToSet = ipsToSet.subList(0, vmCount);
                                break;
                            }
                        }
                        if (CollectionUtils.isEmpty(ipsToSet)) {
                            F2CException.throwException("IP\u6c60\u4e2d\u6ca1\u6709\u53ef\u7528\u7684IP");
                        }
                        // Zero usable IPs and a partial count raise different messages; both stop
                        // the allocation.
                        if (ipsToSet.size() != vmCount) {
                            F2CException.throwException("IP\u6c60\u4e2d\u53ef\u7528IP\u6570\u91cf\u4e0d\u8db3");
                        }
                        vmIpList = ipsToSet;
                        pintIp = false;

                    } else if (StringUtils.equals(ipSelectMode, "select_from_ippool")) {
                        JSONArray ipArray = JSONObject.parseArray(object.getString("selectIps"));
                        // The user's chosen IPs are kept as a mutable list so that the returned
                        // ones can be removed when building the error message.
                        List<String> selectIps = ipArray == null ? null : ipArray.toJavaList(String.class);

                        if (ipArray == null || ipArray.size() == 0) {
                            F2CException.throwException("\u672a\u9009\u62e9IP");
                        }
                        if (selectResourcePoolIds == null || selectResourcePoolIds.size() == 0) {
                            F2CException.throwException("\u672a\u9009\u62e9\u8d44\u6e90\u6c60");
                        }

                        // Only the first selected resource pool is consulted, and getAvailableIp
                        // returns the subset of the chosen IPs that is still free for this order
                        // item.
                        vmIpList = ipPoolService.getAvailableIp(selectResourcePoolIds.getString(0), selectIps, orderItemId);
                        // Removing the returned IPs leaves only the rejected ones in the message.
                        // Example: chose [a,b,c], got back [a,c], so the error lists [b].
                        if (vmIpList.size() != selectIps.size()) {
                            vmIpList.forEach(vmIp -> {
                                selectIps.remove(vmIp.getIp());
                            });
                            F2CException.throwException("\u68c0\u6d4b\u5230\u5982\u4e0bIP\u91cd\u590d\u6216\u88ab\u5360\u7528\uff0c\u8bf7\u4fee\u6539\uff1a" + Arrays.toString(selectIps.toArray()));
                        }
                    }

                } else if (StringUtils.equalsAny(object.getString("ip"), "manual")) {
                    // 手动输入ip
                    JSONObject manualIpItem = pluginService.getLaunchConfigurationItem(launchConfiguration, "manualIp");
                    JSONObject gatewayItem = pluginService.getLaunchConfigurationItem(launchConfiguration, "gateway");
                    JSONObject maskItem = pluginService.getLaunchConfigurationItem(launchConfiguration, "mask");
                    // Throws IllegalArgumentException if any of the manualIp, gateway or mask
                    // items is missing from the launch configuration.
                    Validate.noNullElements(new JSONObject[]{manualIpItem, gatewayItem, maskItem}, "\u65e0\u6cd5\u83b7\u53d6 %s", "IP", "gateway", "mask");
                    String manualIp = manualIpItem.getString("value");
                    String gateway = gatewayItem.getString("value");
                    String mask = maskItem.getString("value");
                    // Every manual IP receives the same gateway and mask, and the count must match
                    // vmCount.
                    vmIpList = handleManualIp(manualIp, gateway, mask, accountId, vmCount);
                }

                // vmIpList stays null only when the mode matched none of the branches above, so
                // any unrecognised mode ends here.
                if (vmIpList == null) {
                    F2CException.throwException("\u65e0\u6cd5\u5904\u7406\u7684IP\u7c7b\u578b\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\uff01");
                } else {

                    // Any address that answers the probe is taken to be in use by another device,
                    // and the whole allocation fails with the list of such addresses.
                    if (pintIp) {
                        List<VmIp> connectableIps = getConnectableIps(vmIpList);
                        if (connectableIps.size() > 0) {
                            F2CException.throwException("\u68c0\u67e5\u5230\u6240\u9009\u53ef\u7528IP\u5df2\u88ab\u5176\u4ed6\u8bbe\u5907\u4f7f\u7528, ip\u5730\u5740\u5982\u4e0b:" + Arrays.toString(connectableIps.stream().map(VmIp::getIp).toArray()));
                        }
                    }

                    if (takeUpIps != null) {
                        takeUpIps.addAll(vmIpList);
                    }
                    // Publishing the updated configuration into result is what ends the poll loop
                    // in the calling thread.
                    result.set(pluginService.setValueByName4LaunchConfiguration(launchConfiguration, "finalIpList", vmIpList, true));
                }
            }, 60L, TimeUnit.MINUTES);

            // 加锁分配IP以防重复 这里轮训查询是否完成
            while (result.get().size() < 1) {
                // Checks every 10 seconds until the lock callback has stored a non-empty array.
                Thread.sleep(10000L);
            }
            return result.get();
        } else {
            // dhcp直接返回，无需做任何处理
            return launchConfiguration;
        }

    }

    private List<VmIp> handleManualIp(String manualIp, String gateway, String mask, String accountId, Integer vmCount) {
        String[] ips = StringUtils.split(manualIp, ',');
        if (ips.length != vmCount) {
            throw new RuntimeException(String.format("IP\u6570\u91cf[%s]\u4e0e\u4e3b\u673a\u6570\u91cf[%s]\u4e0d\u5339\u914d", ips.length, vmCount));
        }
        // 检查手动输入的IP是否已在IP池中被占用，已存在的IP沿用池中的记录
        List<VmIp> ipsInPool = ipPoolService.getIpByIp(Arrays.asList(ips), accountId);
        Map<String, VmIp> ipInPool = new HashMap<>();
        // The filter also fills ipInPool as a side effect, so the map holds every pool record
        // found, not only the unavailable ones.
        List<String> unavailableIp = ipsInPool.stream().filter(vmIp -> {
            ipInPool.put(vmIp.getIp(), vmIp);
            return !ResourceConstants.IpStatus.available.name().equals(vmIp.getStatus());
        }).map(VmIp::getIp).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(unavailableIp)) {
            throw new RuntimeException("\u68c0\u67e5\u5230\u6240\u9009\u53ef\u7528IP\u5df2\u88ab\u5176\u4ed6\u8bbe\u5907\u4f7f\u7528, ip\u5730\u5740\u5982\u4e0b:" + Arrays.toString(unavailableIp.toArray()));
        }
        List<VmIp> vmIpList = new ArrayList<>();
        for (int i = 0; i < ips.length; i++) {
            VmIp tmpVmIp;
            // Reusing the pool record keeps its id, which later steps use to update the pool
            // entry; new objects have no id.
            if (ipInPool.containsKey(ips[i])) {
                tmpVmIp = ipInPool.get(ips[i]);
            } else {
                tmpVmIp = new VmIp();
                tmpVmIp.setIp(ips[i]);
            }
            tmpVmIp.setMask(mask);
            tmpVmIp.setGateway(gateway);
            vmIpList.add(tmpVmIp);
        }
        return vmIpList;
    }

    /**
     * Produces one name per VM from the vmName template, substituting order, tag, configuration
     * and per-VM variables. The resolved names are also written back, joined by commas, into the
     * vmName item's value.
     */
    public List<String> setVmNames(JSONArray launchConfigurationArr, int vmCount, String productName, List<OrderApplyRequest.OrderTagMapping> mappings) {
        // find vmName item
        JSONObject vmNameItem = null;
        JSONObject launchConfigurationObj = pluginService.jsonArrToObject(launchConfigurationArr);
        // If no item is named vmName, the loop leaves the last element in vmNameItem; the name
        // check below catches that case.
        for (int i = 0; i < launchConfigurationArr.size(); i++) {
            vmNameItem = launchConfigurationArr.getJSONObject(i);
            if ("vmName".equals(vmNameItem.getString("name"))) {
                break;
            }
        }
        if (!"vmName".equals(vmNameItem.getString("name"))) {
            F2CException.throwException("\u65e0\u6cd5\u83b7\u53d6\u673a\u5668\u540d\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\uff01\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u4ea7\u54c1\u914d\u7f6e\uff01");
        }
        // 优先使用产品配置的"productDefaultValue"作为机器名
        if (vmNameItem.containsKey("productDefaultValue") && StringUtils.isNotBlank(vmNameItem.getString("productDefaultValue"))) {
            // The product's default value wins over user input. Otherwise the user's template is
            // copied into productDefaultValue, and because the resolved names overwrite value at
            // the end, a later call starts again from that template.
            vmNameItem.put("value", vmNameItem.getString("productDefaultValue"));
        } else {
            vmNameItem.put("productDefaultValue", vmNameItem.getString("value"));
        }
        String[] names = StringUtils.split(vmNameItem.getString("value"), ',');
        CheckUtils.checkNullWithExcetion(names, "\u673a\u5668\u540d");
        // A single template is repeated for every VM. For example, "web-${randomStr}" with vmCount
        // 3 gives three copies, each resolved with its own random string. Any other count that
        // differs from vmCount throws.
        if (names.length == 1) {
            String tmpName = names[0];
            names = new String[vmCount];
            for (int j = 0; j < vmCount; j++) {
                names[j] = tmpName;
            }
        } else if (names.length != vmCount) {
            F2CException.throwException("\u673a\u5668\u540d\u683c\u5f0f\u9519\u8bef\uff01");
        }


        Object hostnameVal = pluginService.getValueByNameFromLaunchConfigurationArr(launchConfigurationArr, hostNameItem -> "hostname".equals(hostNameItem.getString("name")), hostNameItem -> hostNameItem.getString("value"));
        String[] hostNames = new String[vmCount];
        JSONObject object = pluginService.jsonArrToObject(launchConfigurationArr);
        // Only the first selected network's child configuration supplies the ip policy and the
        // finalIpList.
        JSONArray networkIds = object.getJSONArray("network");
        if (networkIds == null || networkIds.size() < 1) {
            F2CException.throwException("\u65e0\u6cd5\u83b7\u53d6\u9009\u62e9\u7684\u7f51\u5361\uff0c\u8bf7\u68c0\u67e5");
        }
        JSONArray childConfig = pluginService.getChildrenConfiguration(JSONObject.toJSONString(launchConfigurationArr), networkIds.getString(0), "network");
        String ipPolicy = pluginService.getValueByNameFromLaunchConfigurationArr(childConfig, item -> "ip".equals(item.getString("name")), item -> item.getString("value"));
        // finalIpList is the item parseIp wrote; it is read back as a typed list of VmIp.
        List<VmIp> finalIpList = pluginService.getValueByNameFromLaunchConfigurationArr(childConfig, item -> "finalIpList".equals(item.getString("name")), item -> item.getObject("value", new TypeReference<ArrayList<VmIp>>() {
        }));
        List<String> ips = finalIpList == null ? new ArrayList<>() : finalIpList.stream().map(VmIp::getIp).collect(Collectors.toList());
        boolean isVsphere = false;
        // In pool or manual modes, the hostname list, the IP list and vmCount must all be equal in
        // length, because the i-th VM takes the i-th hostname and IP.
        if (StringUtils.equalsAny(ipPolicy, "select_from_ippool", "auto_from_ippool", "manual")) {
            // vsphere
            isVsphere = true;
            CheckUtils.checkNullWithExcetion(hostnameVal, "hostname");
            CheckUtils.checkNullWithExcetion(finalIpList, "IP");
            hostNames = StringUtils.split(hostnameVal.toString(), ',');
            if (hostNames.length != ips.size() || hostNames.length != vmCount) {
                F2CException.throwException("hostname\u6216IP\u6570\u91cf\u4e0e\u673a\u5668\u6570\u91cf\u4e0d\u7b26\uff01\u8bf7\u68c0\u67e5\uff01");
            }
        }
        List<String> resultNames = new ArrayList<>();
        //获取全部变量Map
        Map<String, Object> variables = getVariables(launchConfigurationObj, productName, mappings);
        for (int i = 0; i < vmCount; i++) {
            // A fresh 8-character lowercase UUID prefix for each VM, so repeated templates still
            // differ.
            variables.put("randomStr", UUID.randomUUID().toString().substring(0, 8).toLowerCase());
            if (isVsphere) {
                // Each hostname and IP is exposed under two variable names so that templates may
                // use either.
                variables.put("sfHostname", hostNames[i]);
                variables.put("hostname", hostNames[i]);
                variables.put("sfLoginIp", ips.get(i));
                variables.put("ipAddress", ips.get(i));
            }
            //替换变量，得到真正的虚拟机名
            String replacedVmName = StringParseUtil.merge2String(names[i], variables);
            //正则匹配剩余的变量
            Matcher matcher = Pattern.compile("\\$\\{.+\\}").matcher(replacedVmName);
            // The greedy pattern matches from the first "${" to the last "}", so any unresolved
            // placeholder left after merging fails the whole call.
            if (matcher.find()) {
                throw new RuntimeException("\u65e0\u6cd5\u5904\u7406\u7684\u53d8\u91cf\uff1a" + matcher.group());
            }
            resultNames.add(replacedVmName);
        }
        vmNameItem.put("value", StringUtils.join(resultNames, ','));
        return resultNames;
    }

    public void preCheck(JSONObject params) {
    }

    /**
     * At least one id is required; blank ids add no filter, and when both are given only rows
     * matching both are deleted.
     */
    public void deleteOrderCheck(String orderId, String orderItemId) {
        if (StringUtils.isAllBlank(orderId, orderItemId)) {
            F2CException.throwException("\u8ba2\u5355ID\u548c\u8ba2\u5355\u9879ID\u4e0d\u80fd\u540c\u65f6\u4e3a\u7a7a\uff01");
        }
        VmOrderCheckExample example = new VmOrderCheckExample();
        VmOrderCheckExample.Criteria criteria = example.createCriteria();
        if (StringUtils.isNotBlank(orderId)) {
            criteria.andOrderIdEqualTo(orderId);
        }
        if (StringUtils.isNotBlank(orderItemId)) {
            criteria.andOrderItemIdEqualTo(orderItemId);
        }
        vmOrderCheckMapper.deleteByExample(example);
    }

    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    public void deleteOrderCheck(List<String> orderItemIds) {
        if (CollectionUtils.isNotEmpty(orderItemIds)) {
            VmOrderCheckExample example = new VmOrderCheckExample();
            VmOrderCheckExample.Criteria criteria = example.createCriteria();
            criteria.andOrderItemIdIn(orderItemIds);
            vmOrderCheckMapper.deleteByExample(example);
        }
    }

    /**
     * Moves all reservation rows of an order item to a new order id; the selective update writes
     * only the orderId column.
     */
    public void updateOrderCheck(String newOrderId, String orderItemId) {
        VmOrderCheckExample example = new VmOrderCheckExample();
        example.createCriteria().andOrderItemIdEqualTo(orderItemId);
        VmOrderCheck record = new VmOrderCheck();
        record.setOrderId(newOrderId);
        vmOrderCheckMapper.updateByExampleSelective(record, example);
    }


    /**
     * Resolves the account from the resource pool named in the launch configuration, then runs
     * both checks.
     */
    public void checkVmNameExists(JSONArray launchConfiguration, List<String> vmNames, Integer vmCount, String orderId, String orderItemId) {
        ResourcePool resourcePool = resourcePoolService.getFromLaunchconfiguration(launchConfiguration);
        String accountId = resourcePool.getAccountId();
        checkCloudServerVmName(accountId, vmNames, vmCount);
        checkOrderVmName(accountId, vmNames, orderId, orderItemId);
    }

    public void checkVmNameExists(String accountId, List<String> vmNames, Integer vmCount, String orderId, String orderItemId) {
        checkCloudServerVmName(accountId, vmNames, vmCount);
        checkOrderVmName(accountId, vmNames, orderId, orderItemId);
    }

    /**
     * Fails unless the names are distinct and their count equals vmCount; for example, [a,a,b]
     * with vmCount 3 gives 2 distinct names and throws. Then any cloud server in the account with
     * one of these names and a status other than Deleted causes a failure.
     */
    private void checkCloudServerVmName(String accountId, List<String> vmNames, Integer vmCount) {
        // 需要检查虚机机名是否重复
        if (vmNames.stream().distinct().collect(Collectors.toList()).size() != vmCount) {
            F2CException.throwException(String.format("\u865a\u673a\u540d\u4e0d\u53ef\u91cd\u590d\uff0c\u4e14\u5fc5\u987b\u4e0e\u865a\u673a\u6570\u91cf\u76f8\u540c\uff01\u865a\u673a\u540d\uff1a %s ;\u865a\u673a\u6570\u91cf\uff1a%s", StringUtils.join(vmNames, ','), vmCount));
        }
        // The double-brace anonymous subclass builds the criteria inside its initializer.
        List<CloudServer> existsServers = cloudServerMapper.selectByExample(new CloudServerExample() {{
            createCriteria().andAccountIdEqualTo(accountId)
                    .andInstanceNameIn(vmNames)
                    .andInstanceStatusNotEqualTo(ResourceConstants.ServerStatus.Deleted.name());
        }});
        if (existsServers.size() > 0) {
            F2CException.throwException(String.format("\u5df2\u5b58\u5728\u4ee5\u4e0b\u673a\u5668\u540d\u7684\u673a\u5668\uff0c\u8bf7\u4fee\u6539\uff1a%s", Arrays.toString(existsServers.stream().map(CloudServer::getInstanceName).toArray())));
        }
    }

    /**
     * Under the name-check lock, looks for reservations of these names held by other order items,
     * and throws listing those names and their order ids. Otherwise it inserts one row per name.
     * Rows of the same order item are excluded, so re-checking an item does not conflict with its
     * own reservations. The lookup does not filter by account.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    private void checkOrderVmName(String accountId, List<String> vmNames, String orderId, String orderItemId) {
        // 根据虚机名批量搜索，不存在则批量新增
        if (CollectionUtils.isEmpty(vmNames)) {
            return;
        }
        DistributedLock distributedLock = new DistributedLock();
        distributedLock.setKey(DistributeLockConstants.VM_NAME_CHECK_LOCK.name());
        distributedLock.setResource("VmName");
        try {
            distributedLockService.run(distributedLock, () -> {
                VmOrderCheckExample example = new VmOrderCheckExample();
                example.createCriteria().andVmNameIn(vmNames).andOrderItemIdNotEqualTo(orderItemId);
                List<VmOrderCheck> exists = vmOrderCheckMapper.selectByExample(example);
                if (exists.size() > 0) {
                    List<String> existsVmNames = new ArrayList<>();
                    Set<String> existsOrderId = new HashSet<>();
                    exists.forEach(vmOrderCheck -> {
                        existsVmNames.add(vmOrderCheck.getVmName());
                        existsOrderId.add(vmOrderCheck.getOrderId());
                    });
                    F2CException.throwException(String.format("\u4ee5\u4e0b\u865a\u673a\u540d\u5df2\u88ab\u5360\u7528\uff0c\u8bf7\u4fee\u6539\uff1a %s\uff0c \u5360\u7528\u8ba2\u5355\u53f7\uff1a %s", StringUtils.join(existsVmNames, ','), StringUtils.join(existsOrderId, ',')));
                } else {
                    vmNames.forEach(vmname -> {
                        VmOrderCheck orderCheck = new VmOrderCheck();
                        orderCheck.setId(UUIDUtil.newUUID());
                        orderCheck.setOrderId(orderId);
                        orderCheck.setOrderItemId(orderItemId);
                        orderCheck.setVmName(vmname);
                        orderCheck.setAccountId(accountId);
                        vmOrderCheckMapper.insert(orderCheck);
                    });
                }
            }, 60L, TimeUnit.MINUTES);
        } catch (Exception e) {
            // Any failure inside the lock, including the conflict exception, is rethrown through
            // the shared exception helper.
            F2CException.throwException(e);
        }
    }

    /**
     * Probes every address concurrently with InetAddress.isReachable and a 3-second timeout, then
     * waits up to 4 minutes per result. Timeouts and task failures are logged and counted as
     * unreachable. The ids of the reachable IPs are passed to setReachableIpUsed before the list
     * is returned. Empty input returns an empty list without touching the pool.
     */
    List<VmIp> getConnectableIps(List<VmIp> vmIps) {
        if (vmIps == null || vmIps.size() == 0) {
            return Collections.EMPTY_LIST;
        }

        List<Future<VmIp>> futureList = Collections.synchronizedList(new ArrayList<>());
        int size = vmIps.size();
        // Caps the pool between 1 and 10 threads; for example, 25 IPs get 10 threads and 4 IPs get
        // 4.
        size = size == 0 ? 1 : size > 10 ? 10 : size;
        ExecutorService executorService = Executors.newFixedThreadPool(size);
        try {
            vmIps.forEach(ip -> {
                Future future = executorService.submit(() -> {
                    if (InetAddress.getByName(ip.getIp()).isReachable(3000)) {
                        return ip;
                    }
                    return null;
                });
                futureList.add(future);
            });

        } finally {
            if (!executorService.isShutdown()) {
                // shutdown lets the submitted probes finish while accepting no new ones, so the
                // futures below still complete.
                executorService.shutdown();
            }
        }
        List<VmIp> reachAbleIps = new ArrayList<>();
        futureList.forEach(future -> {
            VmIp reachAbleIp = null;
            try {
                reachAbleIp = future.get(4, TimeUnit.MINUTES);
            } catch (TimeoutException timeoutException) {
                LogUtil.getLogger().error("timeout to execute task", timeoutException);
            } catch (Exception exception) {
                LogUtil.getLogger().error("failed to execute task", exception);
            }
            if (reachAbleIp != null) {
                reachAbleIps.add(reachAbleIp);
            }
        });
        ipPoolService.setReachableIpUsed(reachAbleIps.stream().map(VmIp::getId).collect(Collectors.toList()));
        return reachAbleIps;
    }

    /**
     * Order defaults go in first, then every launch configuration key overrides a default of the
     * same name. Password-like keys and credential are removed last, so they cannot be substituted
     * into a VM name.
     */
    private Map<String, Object> getVariables(JSONObject object, String productName, List<OrderApplyRequest.OrderTagMapping> mappings) {
        Map<String, Object> result = new HashMap<>();
        getOrderVariables(result, productName, mappings);
        result.putAll(object);
        removeSensitiveValue(result);
        return result;
    }

    /**
     * 获取默认变量
     */
    void getOrderVariables(Map<String, Object> result, String productName, List<OrderApplyRequest.OrderTagMapping> mappings) {
        // Requires a session user; workspace and organization names are added only when those
        // records exist.
        result.put("applyUserName", SessionUtils.getUser().getName());
        Workspace workspace = workspaceService.selectWorkspaceById(SessionUtils.getWorkspaceId());
        if (workspace != null) {
            result.put("workspaceName", workspace.getName());
            Organization organization = organizationMapper.selectByPrimaryKey(workspace.getOrganizationId());
            if (organization != null) {
                result.put("organizationName", organization.getName());
            }
        }
        result.put("productName", productName);
        //渲染标签
        for (int i = 0; i < mappings.size(); i++) {
            OrderApplyRequest.OrderTagMapping tagObj = mappings.get(i);
            String tagKey = tagObj.getTagKey();
            // The first blank tag key stops the loop, so later mappings are ignored.
            if (StringUtils.isBlank(tagKey)) {
                break;
            }
            // Defaults to an empty string so that a template placeholder for the tag still
            // resolves when no tag value is set or found.
            result.put(tagKey, "");
            String tagValueId = tagObj.getTagValueId();
            if (!StringUtils.isEmpty(tagValueId)) {
                TagValue tagsValues = vmTagService.getTagValueById(tagValueId);
                if (tagsValues != null) {
                    result.put(tagKey, tagsValues.getTagValueAlias());
                }
            }
        }
    }

    /**
     * Removes every key containing "password" in any case, such as "rootPassword", plus
     * "credential". The keys are collected first so the map is not changed while its key set is
     * being streamed. The same map is modified and returned.
     */
    public static Map<String, Object> removeSensitiveValue(Map<String, Object> result) {
        List<String> passwordKey = result.keySet().stream().filter(key -> StringUtils.containsIgnoreCase(key, "password")).collect(Collectors.toList());
        passwordKey.forEach(result::remove);
        result.remove("credential");
        return result;
    }


    /**
     * Allocates IPs for a clone from the DTO's settings under the same ALLOCATE_IP_LOCK as
     * parseIp, so both allocation paths are serialized. Select mode takes one IP looked up by
     * account, and manual mode expects exactly one IP. Chosen IPs that have an id are marked used
     * in the pool against the order item. Every failure is wrapped in a RuntimeException.
     */
    public List<VmIp> parseVmCloneIps(CloudServerCloneDTO vm, int vmCount, String orderItemId) {
        try {
            String ipSelectMode = vm.getNetworkDistribution();
            AtomicReference<List<VmIp>> result = new AtomicReference<>(new ArrayList<>());
            DistributedLock distributedLock = new DistributedLock();
            distributedLock.setKey(DistributeLockConstants.ALLOCATE_IP_LOCK.name());
            distributedLockService.run(distributedLock, () -> {
                List<VmIp> vmIpList = null;
                boolean pintIp = true;
                if (StringUtils.equalsAny(ipSelectMode, "auto_from_ippool")) {
                    // 从ip池获取ip
                    String ipPoolId = vm.getIpPool();
                    if (StringUtils.isBlank(ipPoolId)) {
                        F2CException.throwException("\u672a\u9009\u62e9ip\u6c60");
                    }
                    List<String> ipPoolIds = new ArrayList<String>() {{
                        add(ipPoolId);
                    }};

                    if (CollectionUtils.isEmpty(ipPoolIds)) {
                        F2CException.throwException("\u672a\u9009\u62e9ip\u6c60");
                    }
                    // 从ip池分配ip时，需要进行ping检查，如果Ip联通则剔除掉
                    vmIpList = ipPoolService.getAvailableIp(ipPoolIds, orderItemId);
                    if (CollectionUtils.isEmpty(vmIpList)) {
                        F2CException.throwException("IP\u6c60\u4e2d\u6ca1\u6709\u53ef\u7528\u7684IP");
                    }
                    List<VmIp> ipsToSet = new ArrayList<>();
                    for (int i = 0; i < vmIpList.size(); i += vmCount) {

                        // Copies the batch into a new list, so removeAll acts on the copy rather
                        // than on a view of vmIpList.
                        List<VmIp> readyList = new ArrayList<>(vmIpList.subList(i, i + vmCount >= vmIpList.size() ? vmIpList.size() : i + vmCount));
                        readyList.removeAll(getConnectableIps(readyList));
                        ipsToSet.addAll(readyList);
                        if (ipsToSet.size() >= vmCount) {
                            ipsToSet = ipsToSet.subList(0, vmCount);
                            break;
                        }
                    }
                    if (CollectionUtils.isEmpty(ipsToSet)) {
                        F2CException.throwException("IP\u6c60\u4e2d\u6ca1\u6709\u53ef\u7528\u7684IP");
                    }
                    if (ipsToSet.size() != vmCount) {
                        F2CException.throwException("IP\u6c60\u4e2d\u53ef\u7528IP\u6570\u91cf\u4e0d\u8db3");
                    }
                    vmIpList = ipsToSet;
                    pintIp = false;
                } else if (StringUtils.equals(ipSelectMode, "select_from_ippool")) {
                    // 从ip池直接选择的ip
                    String userInputIp = vm.getIp();
                    List<String> selectIps = new ArrayList<String>() {{
                        add(userInputIp);
                    }};

                    if (StringUtils.isBlank(userInputIp)) {
                        F2CException.throwException("\u672a\u9009\u62e9IP");
                    }
                    VmIp ip = ipPoolService.getAvailableVmIpByIpAndAccountId(vm.getAccountId(), userInputIp);
                    // A missing record and a record in any status other than available raise the
                    // same "occupied" error.
                    if (ip == null || !ResourceConstants.IpStatus.available.name().equals(ip.getStatus())) {
                        throw new RuntimeException(String.format("IP[%s]\u88ab\u5360\u7528\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\uff01", userInputIp));
                    } else {
                        vmIpList = new ArrayList<VmIp>() {{
                            add(ip);
                        }};
                    }
                } else if (StringUtils.equalsAny(ipSelectMode, "manual")) {
                    // 手动输入ip
                    vmIpList = handleManualIp(vm.getIp(), vm.getGateway(), vm.getMask(), vm.getAccountId(), 1);
                }

                if (vmIpList == null) {
                    F2CException.throwException("\u65e0\u6cd5\u5904\u7406\u7684IP\u7c7b\u578b\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\uff01");
                } else {

                    if (pintIp) {
                        List<VmIp> connectableIps = getConnectableIps(vmIpList);
                        if (connectableIps.size() > 0) {
                            F2CException.throwException("\u68c0\u67e5\u5230\u6240\u9009\u53ef\u7528IP\u5df2\u88ab\u5176\u4ed6\u8bbe\u5907\u4f7f\u7528, ip\u5730\u5740\u5982\u4e0b:" + Arrays.toString(connectableIps.stream().map(VmIp::getIp).toArray()));
                        }
                    }

                    vmIpList.forEach(vmIp -> {
                        // Only addresses that have a pool record (non-null id) are updated; manual
                        // addresses outside the pool have no id and are skipped.
                        if (vmIp.getId() != null) {
                            VmIp tmpSfIp = new VmIp();
                            tmpSfIp.setId(vmIp.getId());
                            tmpSfIp.setStatus(ResourceConstants.IpStatus.used.toString());
                            tmpSfIp.setResourceId("");
                            tmpSfIp.setResourceType("order");
                            tmpSfIp.setOrderItemId(orderItemId);
                            ipPoolService.updateIp(tmpSfIp);
                        }
                    });
                    result.set(vmIpList);
                }
            }, 60L, TimeUnit.MINUTES);
            // 加锁分配IP以防重复 这里轮训查询是否完成

            Long times = 0L;
            // Polls every 100 ms and gives up after 37000 tries, about 3700 seconds or roughly
            // 61.7 minutes, just beyond the 60-minute lock hold.
            while (result.get().size() < 1) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                times += 1;
                if (times > 37000L) {
                    throw new RuntimeException("\u5206\u914dIP\u8d85\u65f6\uff01");
                }
            }
            return result.get();
        } catch (Exception e) {
            // The message prefix is combined with the cause's message, and the cause is kept for
            // the stack trace.
            throw new RuntimeException("\u5206\u914dIP\u65f6\u5f02\u5e38\uff01" + e.getMessage(), e);
        }
    }

    /**
     * 批量检查
     *
     * @param vmNameCheckDTOS
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void checkOrderVmNamesExists(List<OrderItemVmNameCheckDTO> vmNameCheckDTOS, String orderId, boolean releasePreAllocated) {
        // Returns without any check or reservation when there are no items or the order id is
        // blank.
        if (CollectionUtils.isEmpty(vmNameCheckDTOS) || StringUtils.isBlank(orderId)) {
            return;
        }

        DistributedLock distributedLock = new DistributedLock();
        distributedLock.setKey(DistributeLockConstants.VM_NAME_CHECK_LOCK.name());
        distributedLock.setResource("VmName");
        try {
            distributedLockService.run(distributedLock, () -> {
                List<String> orderItemIdList = vmNameCheckDTOS.stream().map(OrderItemVmNameCheckDTO::getOrderItemId).collect(Collectors.toList());
                // When releasePreAllocated is set, the items' existing reservations are deleted
                // first, so their names are re-inserted fresh instead of conflicting.
                if (releasePreAllocated) {
                    deleteOrderCheck(orderItemIdList);
                }
                VmOrderCheckExample example = new VmOrderCheckExample();
                List<String> vmNames = new ArrayList<>();
                vmNameCheckDTOS.stream().forEach(checkDto -> {
                    vmNames.addAll(checkDto.getVmNames());
                });
                VmOrderCheckExample.Criteria criteria = example.createCriteria();
                // With no names across all items, the callback returns early and inserts nothing;
                // the cloud-server check after the lock still runs.
                if (CollectionUtils.isEmpty(vmNames)) {
                    return;
                }
                // 首先查询机器名是否被占用，如果被占用则不能保存成功
                criteria.andVmNameIn(vmNames);
                if (CollectionUtils.isNotEmpty(orderItemIdList)) {
                    // Reservations held by these same items are excluded, so only names held by
                    // other order items count as conflicts.
                    criteria.andOrderItemIdNotIn(orderItemIdList);
                    List<VmOrderCheck> exists = vmOrderCheckMapper.selectByExample(example);
                    if (exists.size() > 0) {
                        List<String> existsVmNames = new ArrayList<>();
                        Set<String> existsOrderId = new HashSet<>();
                        exists.forEach(vmOrderCheck -> {
                            existsVmNames.add(vmOrderCheck.getVmName());
                            existsOrderId.add(vmOrderCheck.getOrderId());
                        });
                        F2CException.throwException(String.format("\u4ee5\u4e0b\u865a\u673a\u540d\u5df2\u88ab\u5360\u7528\uff0c\u8bf7\u4fee\u6539\uff1a %s\uff0c \u5360\u7528\u8ba2\u5355\u53f7\uff1a %s", StringUtils.join(existsVmNames, ','), StringUtils.join(existsOrderId, ',')));
                    } else {
                        // Each inserted row carries the shared order id but the item's own order
                        // item id and account id.
                        vmNameCheckDTOS.forEach(checkDto -> {
                            if (checkDto.getVmNames() != null) {
                                checkDto.getVmNames().forEach(vmname -> {
                                    VmOrderCheck orderCheck = new VmOrderCheck();
                                    orderCheck.setId(UUIDUtil.newUUID());
                                    orderCheck.setOrderId(orderId);
                                    orderCheck.setOrderItemId(checkDto.getOrderItemId());
                                    orderCheck.setVmName(vmname);
                                    orderCheck.setAccountId(checkDto.getAccountId());
                                    vmOrderCheckMapper.insert(orderCheck);
                                });
                            }
                        });
                    }
                } else {
                    throw new RuntimeException("\u8ba2\u5355\u9879\u6807\u8bc6\u5217\u8868\u4e3a\u7a7a");
                }
            }, 60L, TimeUnit.MINUTES);
        } catch (Exception e) {
            F2CException.throwException(e);
        }

        // 检查虚机名是否重复，以及是否已存在同名云主机
        for (OrderItemVmNameCheckDTO checkDTO : vmNameCheckDTOS) {
            // Runs after the reservations are written and outside the lock, checking each item's
            // name count and existing servers in its account; the loop stops at the first item
            // with no names.
            checkCloudServerVmName(checkDTO.getAccountId(), checkDTO.getVmNames(), checkDTO.getVmCount());
            if (CollectionUtils.isEmpty(checkDTO.getVmNames())) {
                break;
            }
        }
    }
}
