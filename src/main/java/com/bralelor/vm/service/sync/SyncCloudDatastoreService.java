/*
 * Copies a cloud account's storage inventory into local tables and removes rows that the current
 * run no longer reports. The generic pass goes through SyncJob: the provider's getF2CDataStores
 * result is upserted into cloud_datastore by saveCloudDatastores. For vSphere accounts a second
 * pass calls the plugin's custom "getVsphereDataStores" method and fills the vSphere datastore
 * table and its datastore-to-cluster and datastore-to-host mapping tables. Both passes stamp every
 * upserted row with the run's timestamp and then delete the account's rows that carry a different
 * or older stamp. The V2 pass must upsert all datastores before it totals the storage pods and
 * before it deletes stale rows.
 */
package com.bralelor.vm.service.sync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudDatastore;
import com.bralelor.commons.server.base.domain.CloudDatastoreExample;
import com.bralelor.commons.server.base.mapper.CloudDatastoreMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.utils.ConvertUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CDataStore;
import com.bralelor.sdk.model.Request;
import com.bralelor.vm.base.domain.CloudDatastoreClusterMapping;
import com.bralelor.vm.base.domain.CloudDatastoreClusterMappingExample;
import com.bralelor.vm.base.domain.CloudDatastoreHostMapping;
import com.bralelor.vm.base.domain.CloudDatastoreHostMappingExample;
import com.bralelor.vm.base.domain.VsphereDatastore;
import com.bralelor.vm.base.domain.VsphereDatastoreExample;
import com.bralelor.vm.base.mapper.CloudDatastoreClusterMappingMapper;
import com.bralelor.vm.base.mapper.CloudDatastoreHostMappingMapper;
import com.bralelor.vm.base.mapper.VsphereDatastoreMapper;
import com.bralelor.vm.common.constants.PluginConstants;
import com.bralelor.vm.dto.VsphereDatastoreV2DTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods run in a Spring transaction that rolls back on any Exception, including checked
 * ones, not only on runtime exceptions.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SyncCloudDatastoreService {

    /**
     * Supplies the plugin's ICloudProvider: it is handed to SyncJob for the generic pass and
     * looked up by plugin name in syncCloudDatastoreV2.
     */
    @Resource
    private CloudProviderManager cloudProviderManager;

    @Resource
    private CloudDatastoreMapper cloudDatastoreMapper;

    /**
     * Only used to check whether the account still exists, which decides how much of
     * cloud_datastore the cleanup in saveCloudDatastores deletes.
     */
    @Resource
    private CloudAccountService cloudAccountService;

    @Resource
    private VsphereDatastoreMapper vsphereDatastoreMapper;

    /**
     * The two mapping tables hold one row per account, datastoreId and cluster (or host) name, and
     * are maintained only by the V2 pass.
     */
    @Resource
    private CloudDatastoreClusterMappingMapper cloudDatastoreClusterMappingMapper;

    @Resource
    private CloudDatastoreHostMappingMapper cloudDatastoreHostMappingMapper;

    /**
     * Runs the generic datastore sync for any plugin, then the vSphere-only V2 sync for vSphere
     * accounts.
     */
    public void syncCloudDatastore(CloudAccount cloudAccount) {
        String pluginName = cloudAccount.getPluginName();
        // SyncJob calls getF2CDataStores with an empty Request and passes the account, the
        // returned list and its own sync timestamp to saveCloudDatastores.
        SyncJob.<ICloudProvider, CloudAccount, List<F2CDataStore>>build(cloudProviderManager, cloudAccount)
                .runWithRequest(new Request(),
                        ICloudProvider::getF2CDataStores,
                        (account, dataStores, syncTimestamp) -> saveCloudDatastores(account, dataStores, syncTimestamp),
                        SyncJobType.DATASTORE);
        // A failure in the V2 pass is only logged here, so the generic cloud_datastore results and
        // the caller's flow are not interrupted by it.
        if (PluginConstants.PLATFORM.VSPHERE.getName().equals(pluginName)) {
            try {
                syncCloudDatastoreV2(cloudAccount);
            } catch (Exception e) {
                LogUtil.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes every cloud_datastore row whose account id is in the given list; the vSphere tables
     * are cleared separately by deleteResourceByAccounts.
     */
    public void deleteCloudDatastoreByCloudAccoundIds(List<String> idList) {
        CloudDatastoreExample cloudDatastoreExample = new CloudDatastoreExample();
        cloudDatastoreExample.createCriteria().andAccountIdIn(idList);
        cloudDatastoreMapper.deleteByExample(cloudDatastoreExample);
    }

    /**
     * Upserts each reported datastore keyed by account id and datastoreId, then deletes the
     * account's rows that this run did not touch.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    private void saveCloudDatastores(CloudAccount cloudAccount, List<F2CDataStore> f2CDataStores, Long lastSyncTimestamp) {
        CloudDatastoreExample example = new CloudDatastoreExample();
        String accountId = cloudAccount.getId();
        // A null list is treated as empty, so nothing is upserted but the cleanup below still runs
        // and removes every row stamped before this run.
        Optional.ofNullable(f2CDataStores).orElse(new ArrayList<>()).forEach(store -> {
            try {
                CloudDatastore cloudDatastore = ConvertUtils.datastore(store);

                String hostId = cloudDatastore.getDatastoreId();
                cloudDatastore.setLastSyncTimestamp(lastSyncTimestamp);
                // The single example object is reused for every store, so clearing it drops the
                // previous store's criteria before the new lookup is built.
                example.clear();
                example.createCriteria().andAccountIdEqualTo(accountId).andDatastoreIdEqualTo(hostId);
                List<CloudDatastore> ds = cloudDatastoreMapper.selectByExample(example);
                // No match gets a fresh id and the account id; if several rows already match, each
                // one is overwritten with the same datastore data under its own id.
                if (ds.size() == 0) {
                    cloudDatastore.setId(UUIDUtil.newUUID());
                    cloudDatastore.setAccountId(accountId);
                    cloudDatastoreMapper.insertSelective(cloudDatastore);
                } else {
                    ds.forEach(d -> {
                        cloudDatastore.setId(d.getId());
                        cloudDatastoreMapper.updateByPrimaryKeySelective(cloudDatastore);
                    });
                }
            } catch (Exception e) {
                LogUtil.error("保存 cloud_datastore 失败，datastoreId:{}, 错误:{}",
                        store.getDataCenterId(), ExceptionUtils.getStackTrace(e));
                // After logging, the exception is passed to F2CException.throwException, so a
                // single bad store ends the loop and the remaining stores and the cleanup are not
                // processed.
                F2CException.throwException(e);
            }
        });
        example.clear();
        // If the account no longer exists, all of its rows are selected for deletion; otherwise
        // only rows stamped before this run are, e.g. with a run timestamp of 1000 a row last
        // stamped 900 is deleted and one stamped 1000 is kept.
        if (cloudAccountService.selectAccountById(accountId) == null) {
            example.createCriteria().andAccountIdEqualTo(accountId);
        } else {
            example.createCriteria()
                    .andAccountIdEqualTo(accountId)
                    .andLastSyncTimestampLessThan(lastSyncTimestamp);
        }
        List<String> ids = cloudDatastoreMapper.selectByExample(example)
                .stream().map(CloudDatastore::getId).collect(Collectors.toList());
        // Appending "-1" keeps the id list non-empty, so the IN criterion always has at least one
        // value even when no row is stale.
        ids.add("-1");
        example.clear();
        example.createCriteria().andIdIn(ids);
        cloudDatastoreMapper.deleteByExample(example);
    }

    /**
     * Pulls vSphere datastores through the plugin's custom method and reconciles the vSphere
     * datastore table and both mapping tables for this account.
     */
    public void syncCloudDatastoreV2(CloudAccount cloudAccount) {
        ICloudProvider cloudProvider = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        LogUtil.info("开始同步数据存储，账号：{}",cloudAccount.getName());
        // This one value stamps every datastore and every new mapping of the run;
        // deleteVsphereDatastoreBySyncTime later treats any other stamp as stale.
        long syncTime = System.currentTimeMillis();
        JSONObject param = new JSONObject();
        param.put("credential", cloudAccount.getCredential());
        try {
            Object ds = cloudProvider.invokeCustomMethod("getVsphereDataStores", param.toJSONString());
            // Serializing the plugin's result and parsing it back turns whatever object type it
            // returns into a JSONArray; each element is round-tripped the same way into a
            // VsphereDatastoreV2DTO.
            JSONArray datastores = JSONArray.parseArray(JSON.toJSONString(ds));
            for (Object datastore : datastores) {
                VsphereDatastoreV2DTO vsphereDatastoreV2 = JSONObject.parseObject(JSON.toJSONString(datastore), VsphereDatastoreV2DTO.class);
                VsphereDatastore vsphereDatastore = convertToVsphereDatastore(vsphereDatastoreV2);
                // The account id must be set before insertDatastore2Db and the relation builders,
                // since their lookups and inserts filter by it.
                vsphereDatastore.setAccountId(cloudAccount.getId());
                vsphereDatastore.setLastSyncTimestamp(syncTime);
                List<String> clusters = vsphereDatastoreV2.getClusters();
                List<String> hosts = vsphereDatastoreV2.getHosts();
                // 存数据
                insertDatastore2Db(vsphereDatastore);
                // 存集群关系数据
                buildDatastoireClusterRelation(vsphereDatastore, clusters, syncTime);
                // 存主机关系数据
                buildDatastoreHostRelation(vsphereDatastore, hosts, syncTime);
            }
            // Runs after the loop because a pod's total is summed from the child datastores
            // upserted above.
            updateStoragePod(cloudAccount);
            // Stale removal comes last so that rows upserted in this run already carry syncTime
            // and survive.
            deleteVsphereDatastoreBySyncTime(syncTime, cloudAccount.getId());
            LogUtil.info("同步数据存储结束，账号：{}",cloudAccount.getName());
        } catch (Exception e) {
            LogUtil.error("同步数据存储失败，账号：{}, 错误：{}", cloudAccount.getName(), ExceptionUtils.getStackTrace(e));
            // The error is logged with the account name and passed on to
            // F2CException.throwException; the V2 call in syncCloudDatastore catches and logs it.
            F2CException.throwException(e);
        }
    }


    /**
     * Maps the DTO onto a new VsphereDatastore without id, account or timestamp; the caller sets
     * those.
     */
    private VsphereDatastore convertToVsphereDatastore(VsphereDatastoreV2DTO vsphereDatastoreV2) {
        VsphereDatastore vsphereDatastore = new VsphereDatastore();
        vsphereDatastore.setDatastoreId(vsphereDatastoreV2.getDatastoreId());
        vsphereDatastore.setDatastoreName(vsphereDatastoreV2.getDatastore());
        vsphereDatastore.setCapacity(vsphereDatastoreV2.getCapacity());
        vsphereDatastore.setFreeSpace(vsphereDatastoreV2.getFreeSpace());
        vsphereDatastore.setRegion(vsphereDatastoreV2.getDatacenter());
        vsphereDatastore.setStorageType(vsphereDatastoreV2.getStoreType()); // datastore || StoragePod
        vsphereDatastore.setType(vsphereDatastoreV2.getType()); // 存储类型
        vsphereDatastore.setDatastoreLimit(vsphereDatastoreV2.getDatastoreLimit());
        vsphereDatastore.setMultipleHostAccess(vsphereDatastoreV2.getMultipleHostAccess());
        String parent = vsphereDatastoreV2.getParent();
        // A blank parent leaves the field null, and because insertDatastore2Db updates every
        // column, a datastore that no longer has a parent gets its stored parent cleared.
        if (StringUtils.isNotBlank(parent)) {
            vsphereDatastore.setParent(parent);
        }
        // Only a plain "datastore" keeps its reported provisioned size (null becomes 0); any other
        // store type starts at 0, and "StoragePod" rows are recomputed later by updateStoragePod.
        if ("datastore".equals(vsphereDatastoreV2.getStoreType())) {
            if (vsphereDatastoreV2.getProvisioned() != null) {
                vsphereDatastore.setProvisioned(vsphereDatastoreV2.getProvisioned());
            } else {
                vsphereDatastore.setProvisioned(0L);
            }
        } else {
            vsphereDatastore.setProvisioned(0L);
        }
        return vsphereDatastore;
    }


    /**
     * Upserts by account id and datastoreId: no match inserts under a random UUID, otherwise the
     * existing row's id is reused.
     */
    private void insertDatastore2Db(VsphereDatastore vsphereDatastore) {
        VsphereDatastoreExample vsphereDatastoreExample = new VsphereDatastoreExample();
        vsphereDatastoreExample.createCriteria().andAccountIdEqualTo(vsphereDatastore.getAccountId()).andDatastoreIdEqualTo(vsphereDatastore.getDatastoreId());
        List<VsphereDatastore> vsphereDatastores = vsphereDatastoreMapper.selectByExample(vsphereDatastoreExample);
        if (CollectionUtils.isEmpty(vsphereDatastores)) {
            vsphereDatastore.setId(UUID.randomUUID().toString());
            vsphereDatastoreMapper.insert(vsphereDatastore);
        } else {
            // If several rows match, only the first is updated; the others keep their old stamp
            // and are removed by the stale cleanup.
            VsphereDatastore vsphereDatastoreUpdate = vsphereDatastores.get(0);
            vsphereDatastore.setId(vsphereDatastoreUpdate.getId());
            // updateByPrimaryKey writes every column, so null fields in the freshly converted
            // object overwrite stored values.
            vsphereDatastoreMapper.updateByPrimaryKey(vsphereDatastore);
        }
    }

    /**
     * Removes the account's vSphere datastores not stamped by this run, together with their
     * cluster and host mappings.
     */
    private void deleteVsphereDatastoreBySyncTime(long time, String accountId) {
        VsphereDatastoreExample vsphereDatastoreExample = new VsphereDatastoreExample();
        // The not-equal test also removes rows whose stamp is newer than this run's, not only
        // older ones.
        vsphereDatastoreExample.createCriteria()
                .andLastSyncTimestampNotEqualTo(time)
                .andAccountIdEqualTo(accountId);
        List<VsphereDatastore> vsphereDatastores = vsphereDatastoreMapper.selectByExample(vsphereDatastoreExample);
        if (CollectionUtils.isNotEmpty(vsphereDatastores)) {
            for (VsphereDatastore vsphereDatastore : vsphereDatastores) {
                vsphereDatastoreMapper.deleteByPrimaryKey(vsphereDatastore.getId());
                //删除存储资源集群关系表
                CloudDatastoreClusterMappingExample cloudDatastoreClusterMappingExample = new CloudDatastoreClusterMappingExample();
                // Mappings are found by account id and the datastore's datastoreId, not by the row
                // id just deleted.
                cloudDatastoreClusterMappingExample.createCriteria()
                        .andAccountIdEqualTo(accountId)
                        .andDatastoreIdEqualTo(vsphereDatastore.getDatastoreId());
                List<CloudDatastoreClusterMapping> cloudDatastoreClusterMappings = cloudDatastoreClusterMappingMapper.selectByExample(cloudDatastoreClusterMappingExample);
                if (CollectionUtils.isNotEmpty(cloudDatastoreClusterMappings)) {
                    for (CloudDatastoreClusterMapping cloudDatastoreClusterMapping : cloudDatastoreClusterMappings) {
                        cloudDatastoreClusterMappingMapper.deleteByPrimaryKey(cloudDatastoreClusterMapping.getId());
                    }
                }
                //删除存储资源主机关系表
                CloudDatastoreHostMappingExample cloudDatastoreHostMappingExample = new CloudDatastoreHostMappingExample();
                cloudDatastoreHostMappingExample.createCriteria()
                        .andAccountIdEqualTo(accountId)
                        .andDatastoreIdEqualTo(vsphereDatastore.getDatastoreId());
                List<CloudDatastoreHostMapping> cloudDatastoreHostMappings = cloudDatastoreHostMappingMapper.selectByExample(cloudDatastoreHostMappingExample);
                if (CollectionUtils.isNotEmpty(cloudDatastoreHostMappings)) {
                    for (CloudDatastoreHostMapping cloudDatastoreHostMapping : cloudDatastoreHostMappings) {
                        cloudDatastoreHostMappingMapper.deleteByPrimaryKey(cloudDatastoreHostMapping.getId());
                    }
                }
            }
        }
    }

    /**
     * Ensures one cluster mapping per distinct cluster name for this datastore, then removes
     * mappings to clusters no longer listed; e.g. clusters [A, A, B] against stored A and C
     * inserts B and deletes C.
     */
    private void buildDatastoireClusterRelation(VsphereDatastore vsphereDatastore, List<String> clusters, long syncTime) {
        String accountId = vsphereDatastore.getAccountId();
        String datastoreId = vsphereDatastore.getDatastoreId();
        String datastoreName = vsphereDatastore.getDatastoreName();
        // A null cluster list becomes empty, so the loop is skipped and the cleanup then removes
        // all of this datastore's cluster mappings.
        clusters = listDuplicate(clusters);
        for (String cluster : clusters) {
            CloudDatastoreClusterMappingExample cloudDatastoreClusterMappingExample = new CloudDatastoreClusterMappingExample();
            cloudDatastoreClusterMappingExample.createCriteria()
                    .andAccountIdEqualTo(accountId)
                    .andDatastoreIdEqualTo(datastoreId)
                    .andClusterEqualTo(cluster);
            List<CloudDatastoreClusterMapping> cloudDatastoreClusterMappings = cloudDatastoreClusterMappingMapper.selectByExample(cloudDatastoreClusterMappingExample);
            // Existing mappings are left untouched, so their syncTime keeps the value from the run
            // that first inserted them.
            if (CollectionUtils.isEmpty(cloudDatastoreClusterMappings)) {
                CloudDatastoreClusterMapping cloudDatastoreClusterMapping = new CloudDatastoreClusterMapping();
                cloudDatastoreClusterMapping.setId(UUID.randomUUID().toString());
                cloudDatastoreClusterMapping.setDatastoreId(datastoreId);
                cloudDatastoreClusterMapping.setDatastoreName(datastoreName);
                cloudDatastoreClusterMapping.setAccountId(accountId);
                cloudDatastoreClusterMapping.setCluster(cluster);
                cloudDatastoreClusterMapping.setSyncTime(syncTime);
                cloudDatastoreClusterMappingMapper.insert(cloudDatastoreClusterMapping);
            }
        }
        deleteDatastoreClusterRelation(vsphereDatastore, clusters);
    }

    /**
     * Deletes this datastore's cluster mappings whose cluster is not in the given list, matching
     * by datastoreId and account id.
     */
    private void deleteDatastoreClusterRelation(VsphereDatastore vsphereDatastore, List<String> clusters) {
        CloudDatastoreClusterMappingExample cloudDatastoreClusterMappingExample = new CloudDatastoreClusterMappingExample();
        CloudDatastoreClusterMappingExample.Criteria clusterCriteria = cloudDatastoreClusterMappingExample.createCriteria()
                .andDatastoreIdEqualTo(vsphereDatastore.getDatastoreId())
                .andAccountIdEqualTo(vsphereDatastore.getAccountId());
        // With an empty list the NOT IN filter is not added, so every cluster mapping of the
        // datastore is deleted.
        if (CollectionUtils.isNotEmpty(clusters)) {
            clusterCriteria.andClusterNotIn(clusters);
        }
        List<CloudDatastoreClusterMapping> cloudDatastoreClusterMappings = cloudDatastoreClusterMappingMapper.selectByExample(cloudDatastoreClusterMappingExample);
        if (CollectionUtils.isNotEmpty(cloudDatastoreClusterMappings)) {
            for (CloudDatastoreClusterMapping cloudDatastoreClusterMapping : cloudDatastoreClusterMappings) {
                cloudDatastoreClusterMappingMapper.deleteByPrimaryKey(cloudDatastoreClusterMapping.getId());
            }
        }
    }


    /**
     * Same insert-missing-then-prune pattern as the cluster relation, applied to host mappings.
     */
    private void buildDatastoreHostRelation(VsphereDatastore vsphereDatastore, List<String> hosts, long syncTime) {
        String accountId = vsphereDatastore.getAccountId();
        String datastoreId = vsphereDatastore.getDatastoreId();
        String datastoreName = vsphereDatastore.getDatastoreName();
        // Duplicates are removed so the same host is not inserted twice in one run, and a null
        // list becomes empty.
        hosts = listDuplicate(hosts);
        for (String host : hosts) {
            CloudDatastoreHostMappingExample cloudDatastoreHostMappingExample = new CloudDatastoreHostMappingExample();
            cloudDatastoreHostMappingExample.createCriteria()
                    .andAccountIdEqualTo(accountId)
                    .andDatastoreIdEqualTo(datastoreId)
                    .andHostEqualTo(host);
            List<CloudDatastoreHostMapping> cloudDatastoreHostMappings = cloudDatastoreHostMappingMapper.selectByExample(cloudDatastoreHostMappingExample);
            // Only absent pairs are inserted; an existing host mapping keeps its original
            // syncTime.
            if (CollectionUtils.isEmpty(cloudDatastoreHostMappings)) {
                CloudDatastoreHostMapping cloudDatastoreHostMapping = new CloudDatastoreHostMapping();
                cloudDatastoreHostMapping.setId(UUID.randomUUID().toString());
                cloudDatastoreHostMapping.setDatastoreId(datastoreId);
                cloudDatastoreHostMapping.setDatastoreName(datastoreName);
                cloudDatastoreHostMapping.setAccountId(accountId);
                cloudDatastoreHostMapping.setHost(host);
                cloudDatastoreHostMapping.setSyncTime(syncTime);
                cloudDatastoreHostMappingMapper.insert(cloudDatastoreHostMapping);
            }
        }
        // Runs after the inserts so the pruning compares stored mappings against the deduplicated
        // current host list.
        deleteDatastoreHostRelation(vsphereDatastore, hosts);
    }

    /**
     * Deletes this datastore's host mappings whose host is not in the list; an empty list skips
     * the NOT IN filter and deletes all of them.
     */
    private void deleteDatastoreHostRelation(VsphereDatastore vsphereDatastore, List<String> hosts) {
        CloudDatastoreHostMappingExample cloudDatastoreHostMappingExample = new CloudDatastoreHostMappingExample();
        CloudDatastoreHostMappingExample.Criteria hostCriteria = cloudDatastoreHostMappingExample.createCriteria()
                .andDatastoreIdEqualTo(vsphereDatastore.getDatastoreId())
                .andAccountIdEqualTo(vsphereDatastore.getAccountId());
        if (CollectionUtils.isNotEmpty(hosts)) {
            hostCriteria.andHostNotIn(hosts);
        }
        List<CloudDatastoreHostMapping> cloudDatastoreHostMappings = cloudDatastoreHostMappingMapper.selectByExample(cloudDatastoreHostMappingExample);
        if (CollectionUtils.isNotEmpty(cloudDatastoreHostMappings)) {
            for (CloudDatastoreHostMapping cloudDatastoreHostMapping : cloudDatastoreHostMappings) {
                cloudDatastoreHostMappingMapper.deleteByPrimaryKey(cloudDatastoreHostMapping.getId());
            }
        }
    }

    /**
     * Recomputes provisioned size and usage percentage for each "StoragePod" row of the account
     * from the datastores that name it as parent.
     */
    private void updateStoragePod(CloudAccount cloudAccount) {
        VsphereDatastoreExample vsphereDatastoreExample = new VsphereDatastoreExample();
        vsphereDatastoreExample.createCriteria()
                .andAccountIdEqualTo(cloudAccount.getId())
                .andStorageTypeEqualTo("StoragePod");
        List<VsphereDatastore> vsphereDatastores = vsphereDatastoreMapper.selectByExample(vsphereDatastoreExample);
        for (VsphereDatastore vsphereDatastore : vsphereDatastores) {
            long provisioned = 0;
            String datastoreName = vsphereDatastore.getDatastoreName();
            VsphereDatastoreExample example = new VsphereDatastoreExample();
            // Children are linked by name: their parent value must equal the pod's datastoreName
            // within the same account.
            example.createCriteria().andParentEqualTo(datastoreName).andAccountIdEqualTo(cloudAccount.getId());
            List<VsphereDatastore> stores = vsphereDatastoreMapper.selectByExample(example);
            for (VsphereDatastore store : stores) {
                // Children with a null provisioned value add nothing to the total.
                if (store.getProvisioned() != null) {
                    provisioned += store.getProvisioned();
                }
            }
            vsphereDatastore.setProvisioned(provisioned);
            // Stored as a percentage of capacity: children of 300 and 200 against a capacity of
            // 1000 give 500 * 100.0 / 1000 = 50; a zero capacity yields NaN (rounded to 0) or
            // Infinity (rounded to Long.MAX_VALUE).
            vsphereDatastore.setDatastoreLimit(Math.round((provisioned * 100.0 / vsphereDatastore.getCapacity())));
            vsphereDatastoreMapper.updateByPrimaryKey(vsphereDatastore);
        }
    }

    /**
     * Returns a new list holding each distinct value once in first-seen order; null input gives an
     * empty list, and a null element is kept once like any other value.
     */
    private List<String> listDuplicate(List<String> listStr) {
        List<String> ret = new ArrayList<>();
        Optional.ofNullable(listStr).orElse(new ArrayList<>()).forEach(str -> {
            if (!ret.contains(str)) {
                ret.add(str);
            }
        });
        return ret;
    }


    /**
     * Deletes the vSphere datastores and both mapping tables for every account id in the list;
     * cloud_datastore rows are left to deleteCloudDatastoreByCloudAccoundIds.
     */
    public void deleteResourceByAccounts(List<String> idList) {
        VsphereDatastoreExample example = new VsphereDatastoreExample();
        example.createCriteria().andAccountIdIn(idList);
        vsphereDatastoreMapper.deleteByExample(example);
        CloudDatastoreHostMappingExample cloudDatastoreHostMappingExample = new CloudDatastoreHostMappingExample();
        cloudDatastoreHostMappingExample.createCriteria().andAccountIdIn(idList);
        cloudDatastoreHostMappingMapper.deleteByExample(cloudDatastoreHostMappingExample);
        CloudDatastoreClusterMappingExample cloudDatastoreClusterMappingExample = new CloudDatastoreClusterMappingExample();
        cloudDatastoreClusterMappingExample.createCriteria().andAccountIdIn(idList);
        cloudDatastoreClusterMappingMapper.deleteByExample(cloudDatastoreClusterMappingExample);
    }

}
