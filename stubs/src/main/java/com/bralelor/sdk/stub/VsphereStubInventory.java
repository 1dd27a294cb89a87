package com.bralelor.sdk.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for the vCenter behind bralelor-vsphere-plugin (not rebuilt): one datacenter with its clusters, hosts,
 * datastores and networks, and the templates and machines it holds in memory.
 */
class VsphereStubInventory {

    /** The vCenter account the stand-in accepts; credential JSON {"vCenterIp": ..., "userName": ..., "password": ...}. */
    static final String USER = "administrator";
    static final String PASSWORD = "vcenter-stub-1";
    static final String DATACENTER = "Datacenter";
    static final String DATACENTER_ID = "datacenter-2";

    record Cluster(String name, boolean drs) {
    }

    record Host(String id, String name, String cluster, int cores, int mhz, int memoryMb) {
    }

    record Datastore(String id, String name, int capacityGb, List<String> hosts) {
    }

    record Network(String id, String name, List<String> hosts) {
    }

    static final List<Cluster> CLUSTERS = List.of(new Cluster("Cluster-A", true), new Cluster("Cluster-B", false));
    static final List<Host> HOSTS = List.of(
            new Host("host-11", "esxi-a1.local", "Cluster-A", 32, 2400, 262144),
            new Host("host-12", "esxi-a2.local", "Cluster-A", 32, 2400, 262144),
            new Host("host-21", "esxi-b1.local", "Cluster-B", 16, 2600, 131072));
    static final List<Datastore> DATASTORES = List.of(
            new Datastore("datastore-31", "ds-a-shared", 4096, List.of("esxi-a1.local", "esxi-a2.local")),
            new Datastore("datastore-32", "ds-b1-local", 2048, List.of("esxi-b1.local")));
    static final List<Network> NETWORKS = List.of(
            new Network("network-41", "VM Network", List.of("esxi-a1.local", "esxi-a2.local", "esxi-b1.local")),
            new Network("dvportgroup-42", "VLAN-100", List.of("esxi-a1.local", "esxi-a2.local")));
    static final List<String> FOLDERS = List.of("vm", "vm/Templates", "vm/Self-Service");
    static final List<String> CUSTOMIZATION_SPECS = List.of("linux-spec", "windows-spec");

    static class Snapshot {
        String id, name, description, parentId;
        long createTime;
        int cpu, memoryGb;
        List<Integer> disks;
    }

    static class Vm {
        String id, uuid, name, status, host, datastore, os, hostname, remark, password, domain, ticket, currentSnapshot;
        boolean template;
        int cpu, memoryGb;
        long createTime;
        final List<Integer> disks = new ArrayList<>();
        /** network id to MAC address, one per NIC */
        final Map<String, String> nics = new LinkedHashMap<>();
        final List<String> ips = new ArrayList<>();
        final List<Snapshot> snapshots = new ArrayList<>();

        int diskGb() {
            return disks.stream().mapToInt(Integer::intValue).sum();
        }

        String cluster() {
            return host(host).cluster();
        }
    }

    /** by uuid, templates included */
    final Map<String, Vm> vms = new LinkedHashMap<>();
    private int sequence = 100;
    private int macs;

    VsphereStubInventory() {
        template("CentOS 7.9 64bit template", "esxi-a1.local", "ds-a-shared", 2, 4, 40, "CentOS 7 (64-bit)");
        template("Windows Server 2019 template", "esxi-b1.local", "ds-b1-local", 4, 8, 60, "Microsoft Windows Server 2019 (64-bit)");
    }

    private void template(String name, String host, String datastore, int cpu, int memoryGb, int diskGb, String os) {
        Vm vm = add(name, host, datastore);
        vm.template = true;
        vm.status = "Stopped";
        vm.cpu = cpu;
        vm.memoryGb = memoryGb;
        vm.disks.add(diskGb);
        vm.os = os;
        vm.password = "template-pass-1";
        vm.nics.put("network-41", mac());
    }

    Vm add(String name, String host, String datastore) {
        Vm vm = new Vm();
        vm.id = "vm-" + (++sequence);
        vm.uuid = UUID.randomUUID().toString();
        vm.name = name != null ? name : vm.id;
        vm.host = host;
        vm.datastore = datastore;
        vm.createTime = System.currentTimeMillis();
        vms.put(vm.uuid, vm);
        return vm;
    }

    String mac() {
        int n = ++macs;
        // Addresses are numbered in order within 00:50:56:00:00:00 to 3F:FF:FF, the block vSphere
        // leaves for MACs set by hand. vCenter gives generated NICs addresses from 00:50:56:80 to
        // BF.
        return String.format("00:50:56:%02x:%02x:%02x", (n >> 16) & 0x3f, (n >> 8) & 0xff, n & 0xff);
    }

    /** A template or machine by uuid, managed object id or name. */
    Vm vm(String key) {
        Vm vm = vms.get(key);
        return vm != null ? vm : vms.values().stream().filter(v -> v.id.equals(key) || v.name.equals(key)).findFirst().orElse(null);
    }

    static Cluster cluster(String name) {
        return CLUSTERS.stream().filter(c -> c.name().equals(name)).findFirst().orElse(null);
    }

    static Host host(String name) {
        return HOSTS.stream().filter(h -> h.name().equals(name)).findFirst().orElse(null);
    }

    static Datastore datastore(String name) {
        return DATASTORES.stream().filter(d -> d.name().equals(name)).findFirst().orElse(null);
    }

    static Network network(String id) {
        return NETWORKS.stream().filter(n -> n.id().equals(id)).findFirst().orElse(null);
    }

    static Set<String> clusters(Datastore datastore) {
        Set<String> clusters = new TreeSet<>();
        datastore.hosts().forEach(h -> clusters.add(host(h).cluster()));
        return clusters;
    }

    List<Vm> running(Host host) {
        return vms.values().stream().filter(v -> !v.template && v.host.equals(host.name()) && "Running".equals(v.status)).toList();
    }

    int runningCpu(Host host) {
        return running(host).stream().mapToInt(v -> v.cpu).sum();
    }

    long runningMemoryMb(Host host) {
        return running(host).stream().mapToLong(v -> v.memoryGb * 1024L).sum();
    }

    /** Disks are thick provisioned: what a datastore's templates and machines provision is used. */
    long usedGb(Datastore datastore) {
        // Only disk sizes count here, so a datastore's use never includes the swap, snapshot and
        // log files that also take space on a real vCenter datastore.
        return vms.values().stream().filter(v -> v.datastore.equals(datastore.name())).mapToLong(Vm::diskGb).sum();
    }
}
