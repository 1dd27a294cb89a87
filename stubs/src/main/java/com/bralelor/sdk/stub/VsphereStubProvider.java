/*
 * Every change here takes effect in memory at once, and each call returns only when it is done. On
 * vCenter, power, clone, reconfigure and delete operations instead run as tasks that finish later.
 */
package com.bralelor.sdk.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.constants.InitMethod;
import com.bralelor.sdk.model.F2CAlarm;
import com.bralelor.sdk.model.F2CCapacity;
import com.bralelor.sdk.model.F2CDataStore;
import com.bralelor.sdk.model.F2CDatastoreMetric;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CDiskMetric;
import com.bralelor.sdk.model.F2CEntityPerfMetric;
import com.bralelor.sdk.model.F2CEntityType;
import com.bralelor.sdk.model.F2CEvent;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.F2CImage;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.F2CInstanceSize;
import com.bralelor.sdk.model.F2CSnapshot;
import com.bralelor.sdk.model.GetDiskMetricRequest;
import com.bralelor.sdk.model.GetEventsRequest;
import com.bralelor.sdk.model.GetMetricsRequest;
import com.bralelor.sdk.model.RebootOSRequest;
import com.bralelor.sdk.model.Request;
import com.bralelor.sdk.model.StartInstanceRequest;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.sdk.model.TerminateInstanceRequest;
import com.bralelor.sdk.stub.VsphereStubInventory.Datastore;
import com.bralelor.sdk.stub.VsphereStubInventory.Host;
import com.bralelor.sdk.stub.VsphereStubInventory.Snapshot;
import com.bralelor.sdk.stub.VsphereStubInventory.Vm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.bralelor.sdk.stub.VsphereStubInventory.CLUSTERS;
import static com.bralelor.sdk.stub.VsphereStubInventory.DATACENTER;
import static com.bralelor.sdk.stub.VsphereStubInventory.DATASTORES;
import static com.bralelor.sdk.stub.VsphereStubInventory.HOSTS;
import static com.bralelor.sdk.stub.VsphereStubInventory.NETWORKS;

/**
 * Plain stand-in for the bralelor-vsphere-plugin cloud plugin and the vCenter behind it (not rebuilt): answers
 * the plugin methods the module calls directly, by name and through invokeCustomMethod, from the in-memory
 * inventory of {@link VsphereStubInventory}, whose machines its methods create, clone, power, resize and delete.
 * Every call that carries an account credential is refused unless it names the vCenter user and password the
 * inventory accepts. Sizes: memory options in MB, machine memory and disks in GB, host cpu in MHz.
 */
public class VsphereStubProvider implements ICloudProvider {

    private static final String PAGE_TEMPLATE = """
            {"data":[
            {"name":"regionId","label":"数据中心","inputType":"combobox","method":"getRegions","valueField":"name","textField":"name","required":true,"related":["cluster"]},
            {"name":"cluster","label":"集群","inputType":"combobox","method":"getClusters","valueField":"name","textField":"name","required":true,"related":["hosts","datastoreNames","network"]},
            {"name":"location","label":"放置位置","inputType":"radio","value":"host","valueField":"value","textField":"label","optionList":[{"value":"host","label":"宿主机"}]},
            {"name":"drsType","label":"宿主机分配","inputType":"radio","value":"f2c-drs-flag","valueField":"value","textField":"label","optionList":[{"value":"f2c-drs-flag","label":"按容量自动选择"},{"value":"drs-flag","label":"vSphere DRS 自动分配"},{"value":"manual","label":"手动选择"}]},
            {"name":"hosts","label":"宿主机","inputType":"multiSelect","method":"getHosts","valueField":"name","textField":"description","autoSelectAll":"true","required":true,"related":["datastoreNames","network"]},
            {"name":"datastoreNames","label":"存储","inputType":"multiSelect","method":"getDatastores","valueField":"name","textField":"description","autoSelectAll":"true","required":true},
            {"name":"network","label":"网络","inputType":"multiSelect","method":"getNetworks","valueField":"id","textField":"name","required":true,"$children":{}},
            {"name":"deploy_policy","label":"分配策略","inputType":"combobox","value":"DISPERSION","valueField":"value","textField":"label","optionList":[{"value":"RANDOM","label":"随机"},{"value":"DISPERSION","label":"分散"},{"value":"CONCENTRATED","label":"集中"}]},
            {"name":"cpuCount","label":"CPU(核)","inputType":"number","value":2,"required":true},
            {"name":"memory","label":"内存","inputType":"combobox","value":4096,"valueField":"value","textField":"label","required":true,"optionList":[{"value":2048,"label":"2G"},{"value":4096,"label":"4G"},{"value":8192,"label":"8G"},{"value":16384,"label":"16G"}]},
            {"name":"diskSize","label":"系统盘(GB)","inputType":"number","value":40,"required":true},
            {"name":"dataDiskSize","label":"数据盘(GB)","inputType":"number","value":0},
            {"name":"mountDir","label":"数据盘挂载目录","inputType":"text"},
            {"name":"vmName","label":"虚拟机名称","inputType":"text","required":true},
            {"name":"hostname","label":"主机名","inputType":"text"},
            {"name":"remark","label":"备注","inputType":"text"},
            {"name":"changePasswordPolicy","label":"密码策略","inputType":"combobox","value":"dontChange","valueField":"value","textField":"label","optionList":[{"value":"dontChange","label":"不修改"},{"value":"changeTemplateUserPwd","label":"修改模板用户密码"},{"value":"changGuestUserPwd","label":"修改指定用户密码"}]},
            {"name":"loginUser","label":"登录用户","inputType":"text","value":"root","imageProperty":true},
            {"name":"imageLoginPassword","label":"模板密码","inputType":"password","imageProperty":true,"required":true},
            {"name":"loginPassword","label":"新密码","inputType":"password"},
            {"name":"loginPort","label":"登录端口","inputType":"number","value":22,"imageProperty":true}
            ]}""";

    private final VsphereStubInventory inventory = new VsphereStubInventory();
    /**
     * Only failures reach this list: those raised through fail, and a terminateInstance that finds
     * no machine. Nothing is ever removed from it. vCenter, by contrast, also logs events for
     * successful operations such as power changes and clones.
     */
    private final List<F2CEvent> events = new ArrayList<>();

    @Override
    public String getName() {
        return "bralelor-vsphere-plugin";
    }

    @Override
    public String getF2CPricePolicy() {
        return "resourceConfiguration";
    }

    @Override
    public boolean isSupportGetMetricByHost() {
        return true;
    }

    @Override
    public boolean validateCredential(String credential) {
        // Only the user name and password are compared with the fixed account. vCenterIp is never
        // contacted or checked, whereas the plugin logs in to the vCenter at that address.
        JSONObject account = JSON.parseObject(credential);
        return account != null && VsphereStubInventory.USER.equals(account.getString("userName"))
                && VsphereStubInventory.PASSWORD.equals(account.getString("password"));
    }

    // ---------------------------------------------------------------- sync

    @Override
    public synchronized List<F2CInstance> getF2CInstances(String request) throws PluginException {
        auth(request);
        return inventory.vms.values().stream().filter(v -> !v.template).map(this::instance).collect(Collectors.toList());
    }

    @Override
    public synchronized List<F2CHost> getF2CHosts(Request request) throws PluginException {
        check(request.getCredential());
        List<F2CHost> hosts = new ArrayList<>();
        for (Host h : HOSTS) {
            F2CHost host = new F2CHost();
            // the plugin's host id is the host's name: the module finds hosts by name in cloud_host.host_id
            host.setHostId(h.name());
            host.setHostName(h.name());
            host.setRegion(DATACENTER);
            host.setZone(h.cluster());
            host.setNumCpuCores(h.cores());
            host.setCpuTotal(h.cores() * h.mhz());
            host.setMemoryTotal(h.memoryMb());
            host.setVmCpuCores(inventory.vms.values().stream().filter(v -> !v.template && v.host.equals(h.name())).mapToInt(v -> v.cpu).sum());
            host.setVmRunningCpuCores(inventory.runningCpu(h));
            host.setCpuAllocated(inventory.runningCpu(h) * h.mhz());
            host.setMemoryAllocated(inventory.runningMemoryMb(h));
            host.setVmRunningMemoryTotal(inventory.runningMemoryMb(h));
            hosts.add(host);
        }
        return hosts;
    }

    @Override
    public synchronized List<F2CImage> getF2CImages(Request request) throws PluginException {
        check(request.getCredential());
        return inventory.vms.values().stream().filter(v -> v.template).map(v -> {
            F2CImage image = new F2CImage();
            image.setId(v.id);
            image.setName(v.name);
            image.setDescription(v.os);
            image.setRegion(DATACENTER);
            image.setZones(VsphereStubInventory.clusters(VsphereStubInventory.datastore(v.datastore)));
            image.setDatastores(new TreeSet<>(List.of(v.datastore)));
            return image;
        }).collect(Collectors.toList());
    }

    @Override
    public synchronized List<F2CDataStore> getF2CDataStores(Request request) throws PluginException {
        check(request.getCredential());
        List<F2CDataStore> datastores = new ArrayList<>();
        for (Datastore d : DATASTORES) {
            F2CDataStore datastore = new F2CDataStore();
            datastore.setDataCenterId(VsphereStubInventory.DATACENTER_ID);
            datastore.setDatastoreId(d.id());
            datastore.setDatastoreName(d.name());
            datastore.setRegion(DATACENTER);
            datastore.setZone(VsphereStubInventory.clusters(d).iterator().next());
            datastore.setCapacity((long) d.capacityGb());
            datastore.setFreeSpace(d.capacityGb() - inventory.usedGb(d));
            datastore.setProvisioned(inventory.usedGb(d));
            datastores.add(datastore);
        }
        return datastores;
    }

    @Override
    public synchronized List<F2CDisk> getF2CDiskList(Request request) throws PluginException {
        check(request.getCredential());
        return inventory.vms.values().stream().filter(v -> !v.template).flatMap(v -> disks(v).stream()).collect(Collectors.toList());
    }

    @Override
    public synchronized List<F2CDisk> getVmF2CDisks(String request) throws PluginException {
        return disks(vm(auth(request).getString("instanceId")));
    }

    /** A datastore that is 80% or more used raises an alarm. */
    @Override
    public synchronized List<F2CAlarm> getF2CAlarmList(Request request) throws PluginException {
        check(request.getCredential());
        List<F2CAlarm> alarms = new ArrayList<>();
        for (Datastore d : DATASTORES) {
            long usage = inventory.usedGb(d) * 100 / d.capacityGb();
            // This warns at 80% and has no higher level, and each alarm carries the time of the
            // call. vCenter's default datastore usage alarm warns at 75%, turns critical at 85%
            // and keeps the time it was triggered.
            if (usage >= 80) {
                F2CAlarm alarm = new F2CAlarm();
                alarm.setId("alarm-" + d.id());
                alarm.setResourceId(d.id());
                alarm.setResourceName(d.name());
                alarm.setLevel("warning");
                alarm.setStatus("active");
                alarm.setDescription("数据存储使用率 " + usage + "%");
                alarm.setCreateTime(System.currentTimeMillis());
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    @Override
    public synchronized List<F2CEvent> getF2CEventList(GetEventsRequest request) throws PluginException {
        check(request.getCredential());
        List<String> levels = Arrays.asList(request.getEventLevels());
        return events.stream().filter(e -> levels.contains(e.getLevel()) && e.getCreateTime() >= request.getStartTimeInMills()
                && e.getCreateTime() <= request.getEndTimeInMills()).collect(Collectors.toList());
    }

    /** Usage of a host is what its running machines take of it; machines run no guest load here. */
    @Override
    public synchronized List<F2CEntityPerfMetric> getF2CPerfMetricList(GetMetricsRequest request) throws PluginException {
        check(request.getCredential());
        List<String> hostIds = request.getHosts() == null ? null : Arrays.asList(request.getHosts());
        List<F2CEntityPerfMetric> metrics = new ArrayList<>();
        for (Host h : HOSTS) {
            if (hostIds != null && !hostIds.contains(h.name())) {
                continue;
            }
            // Host cpu usage here is the running machines' vCPUs over the host's cores, capped at
            // 100; for example, 16 vCPUs on 32 cores gives 50.0. Machine usage and all disk and
            // network rates are 0, whereas vCenter reports figures sampled from the hosts and
            // machines.
            metrics.add(metric(F2CEntityType.HOSTSYSTEM, h, h.name(), Math.min(100.0, inventory.runningCpu(h) * 100.0 / h.cores()),
                    inventory.runningMemoryMb(h) * 100.0 / h.memoryMb(), request.getTimepoint()));
            inventory.running(h).forEach(v -> metrics.add(metric(F2CEntityType.VIRTUALMACHINE, h, v.uuid, 0.0, 0.0, request.getTimepoint())));
        }
        return metrics;
    }

    @Override
    public synchronized List<F2CDatastoreMetric> getF2CDatastoreMetrics(GetMetricsRequest request) throws PluginException {
        check(request.getCredential());
        List<F2CDatastoreMetric> metrics = new ArrayList<>();
        for (Datastore d : DATASTORES) {
            long used = inventory.usedGb(d);
            F2CDatastoreMetric metric = new F2CDatastoreMetric();
            metric.setDatastoreName(d.name());
            metric.setDataStoreTotalSpace(d.capacityGb() * (1L << 30));
            metric.setDataStoreFreeSize((d.capacityGb() - used) * (1L << 30));
            metric.setDataStoreSpaceUsed(used << 20);
            metric.setDataStoreProvisioned(used << 20);
            metrics.add(metric);
        }
        return metrics;
    }

    @Override
    public synchronized F2CDiskMetric getF2CDiskMetric(GetDiskMetricRequest request) throws PluginException {
        check(request.getCredential());
        Vm vm = vm(request.getDiskId().substring(0, request.getDiskId().lastIndexOf(':')));
        F2CDiskMetric metric = new F2CDiskMetric();
        metric.setDiskId(disks(vm).get(diskIndex(request.getDiskId())).getDiskId());
        // Read and write rates and IOPS are always 0 here, whereas vCenter reports sampled disk
        // performance.
        metric.setDiskReadRate(0.0);
        metric.setDiskWriteRate(0.0);
        metric.setDiskReadIops(0.0);
        metric.setDiskWriteIops(0.0);
        return metric;
    }

    // ---------------------------------------------------------------- power

    @Override
    public synchronized F2CInstance startInstance(StartInstanceRequest request) throws PluginException {
        check(request.getCredential());
        Vm vm = vm(request.getInstanceId());
        // Templates are found by this lookup too, so a template can be marked Running here,
        // whereas vCenter refuses to power on a template.
        vm.status = "Running";
        return instance(vm);
    }

    @Override
    public synchronized boolean stopInstance(StopInstanceRequest request) throws PluginException {
        check(request.getCredential());
        vm(request.getInstanceId()).status = "Stopped";
        return true;
    }

    @Override
    public synchronized void rebootInstance(RebootOSRequest request) throws PluginException {
        check(request.getCredential());
        // Nothing restarts here: the call only fails for a machine that is not Running and
        // otherwise leaves it as it was. A guest reboot on vCenter restarts the operating system.
        running(vm(request.getInstanceId()));
    }

    /** False when the machine is not there (any more). */
    @Override
    public synchronized boolean terminateInstance(TerminateInstanceRequest request) throws PluginException {
        check(request.getCredential());
        Vm vm = inventory.vm(request.getInstanceId());
        if (vm == null || vm.template) {
            event("error", "terminateInstance", request.getInstanceId(), null, "找不到要删除的虚拟机: " + request.getInstanceId());
            return false;
        }
        inventory.vms.remove(vm.uuid);
        return true;
    }

    public synchronized void rebootResource(String request) throws PluginException {
        running(vm(auth(request).getString("resourceId")));
    }

    // ---------------------------------------------------------------- create and change

    public String getPageTemplate(String resourceType) {
        return "vm".equals(resourceType) ? PAGE_TEMPLATE : "{\"data\":[]}";
    }

    /** The guest settings createResource applies itself. */
    public List<InitMethod> getSupportedInitMethod(String request) {
        return Arrays.asList(InitMethod.values());
    }

    /**
     * Clones the template (or machine) named by templateName/imageId into the cluster's least loaded host among
     * the chosen ones, on the chosen datastore, with the configured size, networks, addresses and guest settings.
     */
    public synchronized String createResource(String request) throws PluginException {
        JSONObject params = auth(request);
        Vm source = vm(params.getString("templateName") != null ? params.getString("templateName") : params.getString("imageId"));
        List<Host> hosts = hosts(params, true);
        if (hosts.isEmpty()) {
            throw fail("createResource", params.getString("vmName"), "集群 " + params.getString("cluster") + " 中没有可用的宿主机");
        }
        Host host = hosts.stream().min(Comparator.comparingDouble(h -> inventory.runningMemoryMb(h) / (double) h.memoryMb())).get();
        JSONArray datastoreNames = params.getJSONArray("datastoreNames");
        String datastore = datastoreNames == null || datastoreNames.isEmpty()
                ? DATASTORES.stream().filter(d -> d.hosts().contains(host.name())).findFirst().get().name() : datastoreNames.getString(0);
        Vm vm = resize(create(params, source, host, datastore), params);
        setDisks(vm.disks, params);
        vm.domain = params.getBooleanValue("addDomain") ? params.getString("domainName") : null;
        return JSON.toJSONString(instance(vm));
    }

    /** Clones the machine named templateName next to it. */
    private F2CInstance cloneVm(JSONObject params) throws PluginException {
        Vm source = vm(params.getString("templateName"));
        return instance(create(params, source, VsphereStubInventory.host(source.host), source.datastore));
    }

    private Vm create(JSONObject params, Vm source, Host host, String datastore) throws PluginException {
        String name = params.getString("vmName");
        // Names must be unique across all machines and templates here, while vCenter only requires
        // a machine name to be unique within its folder.
        if (inventory.vm(name) != null) {
            throw fail("createResource", name, "虚拟机名称已存在: " + name);
        }
        Datastore target = VsphereStubInventory.datastore(datastore);
        if (target == null || !target.hosts().contains(host.name())) {
            throw fail("createResource", name, "宿主机 " + host.name() + " 上没有存储 " + datastore);
        }
        JSONArray networks = params.getJSONArray("network");
        for (String network : networks == null ? source.nics.keySet() : networks.toJavaList(String.class)) {
            if (VsphereStubInventory.network(network) == null || !VsphereStubInventory.network(network).hosts().contains(host.name())) {
                throw fail("createResource", name, "宿主机 " + host.name() + " 上没有网络 " + network);
            }
        }
        Vm vm = inventory.add(name, host.name(), datastore);
        (networks == null ? source.nics.keySet() : networks.toJavaList(String.class)).forEach(n -> vm.nics.put(n, inventory.mac()));
        vm.cpu = source.cpu;
        vm.memoryGb = source.memoryGb;
        vm.disks.addAll(source.disks);
        vm.os = source.os;
        vm.password = source.password;
        vm.status = "Running";
        vm.remark = params.getString("remark");
        setGuest(vm, params);
        return vm;
    }

    /** Addresses (one per NIC, space separated, NONE for none), host name and password from a launch configuration. */
    private void setGuest(Vm vm, JSONObject params) {
        if (params.getString("ip") != null) {
            vm.ips.clear();
            Arrays.stream(params.getString("ip").split(" ")).filter(ip -> !ip.isBlank() && !"NONE".equals(ip) && !"dhcp".equals(ip)).forEach(vm.ips::add);
        }
        vm.hostname = params.getString("hostname") != null ? params.getString("hostname") : vm.hostname;
        for (String key : List.of("imageLoginPassword", "loginPassword")) {
            vm.password = params.getString(key) != null && !params.getString(key).isBlank() ? params.getString(key) : vm.password;
        }
    }

    /** diskSize is the system disk, dataDiskSize and the dataDisk list add data disks (GB). */
    private static void setDisks(List<Integer> disks, JSONObject params) {
        if (params.getInteger("diskSize") != null) {
            disks.set(0, params.getInteger("diskSize"));
        }
        if (params.getIntValue("dataDiskSize") > 0) {
            disks.add(params.getInteger("dataDiskSize"));
        }
        if (params.getJSONArray("dataDisk") != null) {
            disks.addAll(params.getJSONArray("dataDisk").toJavaList(Integer.class));
        }
    }

    /** The size a launch configuration asks for, starting from the machine it changes (resourceId), if any. */
    public synchronized F2CInstanceSize getInstanceSizeInfo(String request) throws PluginException {
        JSONObject params = JSON.parseObject(request);
        Vm current = params.containsKey("credential") ? vm(auth(request).getString("resourceId")) : null;
        List<Integer> disks = new ArrayList<>(current == null ? List.of(0) : current.disks);
        setDisks(disks, params);
        F2CInstanceSize size = new F2CInstanceSize();
        size.setCpu(params.getInteger("cpuCount") != null ? params.getInteger("cpuCount") : current == null ? 0 : current.cpu);
        size.setMem(params.getLong("memory") != null ? params.getLong("memory") / 1024 : current == null ? 0L : current.memoryGb);
        size.setDisk(disks.stream().mapToInt(Integer::intValue).sum());
        return size;
    }

    /** Changes a machine's cpu and memory. */
    public synchronized F2CInstance allocateResource(String request, String resourceType) throws PluginException {
        JSONObject params = auth(request);
        return instance(resize(vm(params.getString("resourceId")), params));
    }

    /** cpuCount and memory (MB) of a launch configuration, where given. */
    private static Vm resize(Vm vm, JSONObject params) {
        vm.cpu = params.getInteger("cpuCount") != null ? params.getInteger("cpuCount") : vm.cpu;
        vm.memoryGb = params.getInteger("memory") != null ? params.getInteger("memory") / 1024 : vm.memoryGb;
        return vm;
    }

    /** Grows disks (newSize, GB; 0 keeps the size) and adds the ones marked isAdd; disks never shrink. */
    private void editDisk(JSONObject params) throws PluginException {
        Vm vm = vm(params.getString("resourceId"));
        List<Integer> disks = new ArrayList<>(vm.disks);
        int index = 0;
        for (JSONObject disk : params.getJSONArray("disks").toJavaList(JSONObject.class)) {
            int newSize = disk.getIntValue("newSize");
            if (disk.getBooleanValue("isAdd")) {
                disks.add(newSize);
                continue;
            }
            int i = disk.getString("diskId") != null ? diskIndex(disk.getString("diskId")) : index;
            index++;
            if (newSize > 0 && newSize < disks.get(i)) {
                throw fail("editDisk", vm.name, "磁盘不能缩小: " + disks.get(i) + "G -> " + newSize + "G");
            }
            disks.set(i, Math.max(newSize, disks.get(i)));
        }
        vm.disks.clear();
        vm.disks.addAll(disks);
    }

    public synchronized Map<String, String> getMultiNetworkAddressMap(String request) throws PluginException {
        return new LinkedHashMap<>(vm(auth(request).getString("resourceId")).nics);
    }

    public synchronized void allocateIp(String request) throws PluginException {
        JSONObject params = auth(request);
        setGuest(vm(params.getString("resourceId")), params);
    }

    public synchronized void resetPassword(String request) throws PluginException {
        JSONObject params = auth(request);
        setGuest(vm(params.getString("resourceId")), params);
    }

    public synchronized void resetHostname(String request) throws PluginException {
        JSONObject params = auth(request);
        setGuest(vm(params.getString("resourceId")), params);
    }

    public synchronized void addDomain(String request) throws PluginException {
        JSONObject params = auth(request);
        vm(params.getString("resourceId")).domain = params.getString("domainName");
    }

    /** Guest operations need a powered-on machine. */
    public synchronized void executeScript(String request) throws PluginException {
        // No script runs in the guest here; the call only fails for a machine that is not Running.
        running(vm(auth(request).getString("resourceId")));
    }

    public synchronized boolean validateLaunchInstanceConfiguration(String request) throws PluginException {
        JSONObject params = auth(request);
        if (params.getString("cluster") != null && VsphereStubInventory.cluster(params.getString("cluster")) == null) {
            throw new PluginException("集群不存在: " + params.getString("cluster"));
        }
        if (params.getInteger("cpuCount") != null && params.getInteger("cpuCount") < 1
                || params.getInteger("memory") != null && params.getInteger("memory") < 1024) {
            throw new PluginException("CPU 至少 1 核，内存至少 1024 MB");
        }
        return true;
    }

    // ---------------------------------------------------------------- snapshots and console

    public synchronized List<F2CSnapshot> getVmF2CSnapshots(String request) throws PluginException {
        return snapshotTree(vm(auth(request).getString("resourceId")), null);
    }

    private List<F2CSnapshot> snapshotTree(Vm vm, String parentId) {
        return vm.snapshots.stream().filter(s -> Objects.equals(s.parentId, parentId)).map(s -> {
            F2CSnapshot snapshot = new F2CSnapshot();
            snapshot.setSnapshotId(s.id);
            snapshot.setSnapshotName(s.name);
            snapshot.setDescription(s.description);
            snapshot.setCreateTime(s.createTime);
            snapshot.setChildren(snapshotTree(vm, s.id));
            return snapshot;
        }).collect(Collectors.toList());
    }

    /** The new snapshot follows the one the machine is at, and keeps its cpu, memory and disks. */
    public synchronized void createSnapshot(String request) throws PluginException {
        JSONObject params = auth(request);
        Vm vm = vm(params.getString("resourceId"));
        Snapshot snapshot = new Snapshot();
        snapshot.id = "snapshot-" + UUID.randomUUID().toString().substring(0, 8);
        snapshot.name = params.getString("name");
        snapshot.description = params.getString("description");
        snapshot.parentId = vm.currentSnapshot;
        snapshot.createTime = System.currentTimeMillis();
        snapshot.cpu = vm.cpu;
        snapshot.memoryGb = vm.memoryGb;
        snapshot.disks = new ArrayList<>(vm.disks);
        vm.snapshots.add(snapshot);
        vm.currentSnapshot = snapshot.id;
    }

    /** The snapshots taken after it move up to its parent. */
    public synchronized boolean deleteSnapshot(String request) throws PluginException {
        JSONObject params = auth(request);
        Vm vm = vm(params.getString("resourceId"));
        Snapshot snapshot = snapshot(vm, params.getString("snapshotId"));
        vm.snapshots.remove(snapshot);
        vm.snapshots.stream().filter(s -> snapshot.id.equals(s.parentId)).forEach(s -> s.parentId = snapshot.parentId);
        vm.currentSnapshot = snapshot.id.equals(vm.currentSnapshot) ? snapshot.parentId : vm.currentSnapshot;
        return true;
    }

    public synchronized boolean revertToSnapshot(String request) throws PluginException {
        JSONObject params = auth(request);
        Vm vm = vm(params.getString("resourceId"));
        Snapshot snapshot = snapshot(vm, params.getString("snapshotId"));
        vm.cpu = snapshot.cpu;
        vm.memoryGb = snapshot.memoryGb;
        vm.disks.clear();
        vm.disks.addAll(snapshot.disks);
        vm.currentSnapshot = snapshot.id;
        return true;
    }

    private Snapshot snapshot(Vm vm, String id) throws PluginException {
        return vm.snapshots.stream().filter(s -> s.id.equals(id)).findFirst()
                .orElseThrow(() -> fail("snapshot", vm.name, "找不到快照: " + id));
    }

    public synchronized String getRemoteConsoleUrl(String request) throws PluginException {
        JSONObject params = auth(request);
        Vm vm = vm(params.getString("resourceId"));
        String vcenter = JSON.parseObject(params.getString("credential")).getString("vCenterIp");
        return "https://" + vcenter + "/ui/webconsole.html?vmId=" + vm.id + "&vmName=" + vm.name + "&host=" + vcenter
                + ":443&sessionTicket=" + ticket(vm);
    }

    /** A new console ticket; the machine must be powered on. */
    private String ticket(Vm vm) throws PluginException {
        // The ticket is a random UUID that nothing checks, whereas a vCenter console ticket is
        // issued by vCenter and checked when the console connects.
        running(vm).ticket = UUID.randomUUID().toString();
        return vm.ticket;
    }

    // ---------------------------------------------------------------- option lists

    public List<JSONObject> getRegions(String request) throws PluginException {
        auth(request);
        return List.of(option("name", DATACENTER, "id", VsphereStubInventory.DATACENTER_ID));
    }

    public List<JSONObject> getClusters(String request) throws PluginException {
        JSONObject params = auth(request);
        return CLUSTERS.stream().filter(c -> params.getString("regionId") == null || DATACENTER.equals(params.getString("regionId")))
                .map(c -> c.drs() ? option("name", c.name(), "vsphereDrs", "true") : option("name", c.name())).collect(Collectors.toList());
    }

    public List<JSONObject> getFolders(String request) throws PluginException {
        auth(request);
        return VsphereStubInventory.FOLDERS.stream().map(f -> option("name", f)).collect(Collectors.toList());
    }

    /** With vSphere DRS chosen on a DRS cluster, one placeholder host stands for the whole cluster. */
    public synchronized List<JSONObject> getHosts(String request) throws PluginException {
        JSONObject params = auth(request);
        VsphereStubInventory.Cluster cluster = VsphereStubInventory.cluster(params.getString("cluster"));
        if ("drs-flag".equals(params.getString("drsType")) && cluster != null && cluster.drs()) {
            return List.of(option("name", "only-a-flag", "description", "自动选择(vSphere DRS群集自动分配)"));
        }
        return hosts(params, false).stream().map(h -> option("name", h.name(), "id", h.id(), "description",
                h.name() + " (空闲内存 " + (h.memoryMb() - inventory.runningMemoryMb(h)) / 1024 + "G)")).collect(Collectors.toList());
    }

    /** The datastores the chosen hosts (or the cluster's) mount. */
    public synchronized List<JSONObject> getDatastores(String request) throws PluginException {
        List<String> hosts = hosts(auth(request), true).stream().map(Host::name).toList();
        return DATASTORES.stream().filter(d -> d.hosts().stream().anyMatch(hosts::contains)).map(d -> option("name", d.name(), "id", d.id(),
                "description", d.name() + " (可用 " + (d.capacityGb() - inventory.usedGb(d)) + "G)")).collect(Collectors.toList());
    }

    /** The networks the chosen hosts (or the cluster's) carry. */
    public List<JSONObject> getNetworks(String request) throws PluginException {
        List<String> hosts = hosts(auth(request), true).stream().map(Host::name).toList();
        return NETWORKS.stream().filter(n -> n.hosts().stream().anyMatch(hosts::contains)).map(n -> option("id", n.id(), "name", n.name()))
                .collect(Collectors.toList());
    }

    /** Capacity of the chosen hosts (or the cluster's) and of the chosen datastores (or those the hosts mount). */
    public synchronized F2CCapacity getCapacity(String request) throws PluginException {
        JSONObject params = auth(request);
        List<Host> hosts = hosts(params, true);
        JSONArray chosen = params.getJSONArray("datastoreNames");
        List<Datastore> datastores = DATASTORES.stream().filter(d -> chosen == null ? hosts.stream().anyMatch(h -> d.hosts().contains(h.name()))
                : chosen.contains(d.name())).toList();
        F2CCapacity capacity = new F2CCapacity();
        capacity.setCpuTotal(hosts.stream().mapToLong(h -> (long) h.cores() * h.mhz()).sum());
        capacity.setCpuUsed(hosts.stream().mapToLong(h -> (long) inventory.runningCpu(h) * h.mhz()).sum());
        capacity.setMemoryTotal(hosts.stream().mapToLong(Host::memoryMb).sum());
        capacity.setMemoryUsed(hosts.stream().mapToLong(inventory::runningMemoryMb).sum());
        capacity.setStorageTotal(datastores.stream().mapToLong(Datastore::capacityGb).sum());
        capacity.setStorageUsed(datastores.stream().mapToLong(inventory::usedGb).sum());
        capacity.setStorageProvisioned(capacity.getStorageUsed());
        capacity.setStorageOversoldRatio(capacity.getStorageTotal() == 0 ? 0L : capacity.getStorageProvisioned() * 100 / capacity.getStorageTotal());
        return capacity;
    }

    // ---------------------------------------------------------------- custom methods

    @Override
    public synchronized Object invokeCustomMethod(String method, Object... params) throws PluginException {
        JSONObject request = auth((String) params[0]);
        switch (method) {
            case "getWebmksTicket":
                return ticket(vm(request.getString("resourceId")));
            case "getVsphereDataStores":
                return DATASTORES.stream().map(d -> option("datastoreId", d.id(), "datastore", d.name(), "datacenter", DATACENTER,
                        "capacity", d.capacityGb(), "freeSpace", d.capacityGb() - inventory.usedGb(d), "provisioned", inventory.usedGb(d),
                        "storeType", "datastore", "type", "VMFS", "multipleHostAccess", d.hosts().size() > 1,
                        "clusters", VsphereStubInventory.clusters(d), "hosts", d.hosts())).collect(Collectors.toList());
            case "getNetworks":
                return getNetworks((String) params[0]);
            case "getVmNetworks":
            case "getNetworksByVmName":
                return vm(request.getString("location")).nics.entrySet().stream().map(e -> option("id", e.getKey(),
                        "name", VsphereStubInventory.network(e.getKey()).name(), "mac", e.getValue())).collect(Collectors.toList());
            case "getCustomizationSpecs":
                return VsphereStubInventory.CUSTOMIZATION_SPECS.stream().map(s -> option("name", s)).collect(Collectors.toList());
            case "cloneVm":
                return cloneVm(request);
            case "editDisk":
                editDisk(request);
                return null;
            case "resetVmRemark":
                vm(request.getString("instanceId")).remark = request.getString("remark");
                return null;
            case "resetVmname":
                if (inventory.vm(request.getString("newVmname")) != null) {
                    throw fail(method, request.getString("instanceId"), "名称已存在: " + request.getString("newVmname"));
                }
                vm(request.getString("instanceId")).name = request.getString("newVmname");
                return "success";
            default:
                throw new PluginException("插件不支持的方法: " + method);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Parses a JSON request and checks the credential it carries. */
    private JSONObject auth(String request) throws PluginException {
        JSONObject params = request == null ? new JSONObject() : JSON.parseObject(request);
        check(params.getString("credential"));
        return params;
    }

    private void check(String credential) throws PluginException {
        if (!validateCredential(credential)) {
            throw new PluginException("vCenter 登录失败：用户名或密码错误");
        }
    }

    private Vm vm(String key) throws PluginException {
        Vm vm = inventory.vm(key);
        if (vm == null) {
            throw fail("find", key, "找不到虚拟机: " + key);
        }
        return vm;
    }

    private Vm running(Vm vm) throws PluginException {
        if (!"Running".equals(vm.status)) {
            throw fail("guest", vm.name, "虚拟机 " + vm.name + " 未开机");
        }
        return vm;
    }

    /** The hosts a request names (hosts, or the host of a machine) within its cluster (cluster, or zone). */
    private static List<Host> hosts(JSONObject params, boolean chosenOnly) {
        String cluster = params.getString("cluster") != null ? params.getString("cluster") : params.getString("zone");
        List<String> chosen = new ArrayList<>();
        if (chosenOnly && params.getJSONArray("hosts") != null) {
            chosen.addAll(params.getJSONArray("hosts").toJavaList(String.class));
        } else if (chosenOnly && params.getString("host") != null) {
            chosen.add(params.getString("host"));
        }
        chosen.remove("only-a-flag");
        return HOSTS.stream().filter(h -> (cluster == null || h.cluster().equals(cluster)) && (chosen.isEmpty() || chosen.contains(h.name())))
                .collect(Collectors.toList());
    }

    private F2CInstance instance(Vm vm) {
        F2CInstance instance = new F2CInstance();
        instance.setInstanceId(vm.id);
        instance.setInstanceUuid(vm.uuid);
        instance.setName(vm.name);
        instance.setInstanceStatus(vm.status);
        instance.setInstanceType(vm.cpu + "C" + vm.memoryGb + "G");
        instance.setInstanceTypeDescription(vm.cpu + "核CPU " + vm.memoryGb + "G内存");
        instance.setRegion(DATACENTER);
        instance.setZone(vm.cluster());
        instance.setHost(vm.host);
        instance.setHostname(vm.hostname);
        instance.setCpu(vm.cpu);
        instance.setMemory(vm.memoryGb);
        instance.setDisk(vm.diskGb());
        instance.setIpArray(new ArrayList<>(vm.ips));
        instance.setOsInfo(vm.os);
        instance.setRemark(vm.remark);
        instance.setCreateTime(vm.createTime);
        return instance;
    }

    /** Disk ids are the machine's uuid and the disk's device key (2000, 2001, ...). */
    private List<F2CDisk> disks(Vm vm) {
        List<F2CDisk> disks = new ArrayList<>();
        for (int i = 0; i < vm.disks.size(); i++) {
            F2CDisk disk = new F2CDisk();
            disk.setDiskId(vm.uuid + ":" + (2000 + i));
            disk.setDiskName("Hard disk " + (i + 1));
            disk.setSize(vm.disks.get(i));
            disk.setInstanceUuid(vm.uuid);
            disk.setDatastoreName(vm.datastore);
            disk.setBootable(i == 0);
            disk.setStatus("in_use");
            disk.setRegion(DATACENTER);
            disk.setZone(vm.cluster());
            disks.add(disk);
        }
        return disks;
    }

    private static int diskIndex(String diskId) {
        return Integer.parseInt(diskId.substring(diskId.lastIndexOf(':') + 1)) - 2000;
    }

    private static F2CEntityPerfMetric metric(F2CEntityType type, Host host, String id, double cpu, double memory, Long timepoint) {
        F2CEntityPerfMetric metric = new F2CEntityPerfMetric();
        metric.setEntityType(type);
        metric.setHostName(host.name());
        metric.setCloudUniqueId(id);
        metric.setTimestamp(timepoint);
        metric.setCpuUsage(cpu);
        metric.setMemoryUsage(memory);
        metric.setDiskReadRate(0.0);
        metric.setDiskWriteRate(0.0);
        metric.setNetworkInRate(0.0);
        metric.setNetworkOutRate(0.0);
        return metric;
    }

    private static JSONObject option(Object... keyValues) {
        JSONObject option = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            option.put((String) keyValues[i], keyValues[i + 1]);
        }
        return option;
    }

    /** Records the failure as an error event, as vCenter does, and returns it to be thrown. */
    private PluginException fail(String operation, String resource, String message) {
        event("error", operation, null, resource, message);
        return new PluginException(message);
    }

    private void event(String level, String type, String resourceId, String resourceName, String message) {
        F2CEvent event = new F2CEvent();
        event.setLevel(level);
        event.setEventType(type);
        event.setResourceId(resourceId);
        event.setResourceName(resourceName);
        event.setMessage(message);
        event.setCreateTime(System.currentTimeMillis());
        events.add(event);
    }
}
