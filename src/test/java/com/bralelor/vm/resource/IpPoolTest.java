/*
 * Drives the IP pool endpoints and the two scheduled jobs, as an admin session or by calling the
 * job beans directly, and checks the outcome in the database. Small helpers insert accounts,
 * pools, addresses and servers with JDBC. Each created pool, server and account id goes into a
 * list that the after-each hook uses to delete those rows and their children again. A test builds
 * its fixtures, calls one endpoint or job, then reads rows back through ipRow and state. Each test
 * uses its own 127.x.0.0 block (127.20 to 127.28), so rows read by address value belong to one
 * test only.
 */
package com.bralelor.vm.resource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.job.IpPoolJob;
import com.bralelor.vm.service.sync.SyncIpPoolService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * IP pools and their addresses, and the automatic jobs: usage sync and nightly ping scan.
 * Pings stay on this machine: addresses meant to answer are loopback (127.x), addresses meant not to answer are
 * link-local addresses scoped to the loopback device (fe80::x%1), which the kernel refuses to route, so no packet
 * is sent at all.
 */
class IpPoolTest extends ResourceTestSupport {

    /**
     * Used only by nightlyPingJob, which starts the scan itself instead of waiting for the
     * schedule.
     */
    @Autowired
    private IpPoolJob ipPoolJob;
    /**
     * Called synchronously by ipUsageSyncJob, so its results can be asserted right after the call
     * returns.
     */
    @Autowired
    private SyncIpPoolService syncIpPoolService;

    /**
     * Ids that removeTestData deletes after each test; a pool made through the add endpoint is
     * added to this list by the test, because no helper created it.
     */
    private final List<String> pools = new ArrayList<>();
    private final List<String> servers = new ArrayList<>();
    private final List<String> accounts = new ArrayList<>();

    /**
     * Children of each pool go first (addresses, account links, network links), then the pool row,
     * then servers and accounts; cloud_network rows are not covered here, so the test that inserts
     * one deletes it itself.
     */
    @AfterEach
    void removeTestData() {
        for (String pool : pools) {
            jdbcTemplate.update("delete from vm_ip where ip_pool_id = ?", pool);
            jdbcTemplate.update("delete from ip_pool_account where ip_pool_id = ?", pool);
            jdbcTemplate.update("delete from network_ip_pool where ip_pool_id = ?", pool);
            jdbcTemplate.update("delete from vm_ip_pool where id = ?", pool);
        }
        servers.forEach(id -> jdbcTemplate.update("delete from cloud_server where id = ?", id));
        accounts.forEach(id -> jdbcTemplate.update("delete from cloud_account where id = ?", id));
    }

    /** A cloud account of no installed plugin, so no sync job picks it up. */
    private String account() {
        String id = unique("acc");
        // The name is "account " plus the id; the refusal message and export assertions rebuild it
        // that way.
        jdbcTemplate.update("insert into cloud_account (id, name, plugin_name, status) values (?, ?, 'no-such-plugin', 'VALID')", id, "account " + id);
        accounts.add(id);
        return id;
    }

    /**
     * One ip_pool_account link per given account id; with no ids the pool belongs to no account,
     * which the overlap and nightly tests need.
     */
    private String pool(String name, String... accountIds) {
        String id = unique("pool");
        jdbcTemplate.update("insert into vm_ip_pool (id, name, create_time) values (?, ?, ?)", id, name, System.currentTimeMillis());
        for (String account : accountIds) {
            jdbcTemplate.update("insert into ip_pool_account (id, cloud_account_id, ip_pool_id) values (?, ?, ?)", unique("pa"), account, id);
        }
        pools.add(id);
        return id;
    }

    /**
     * The mask is fixed; status, resource_type and resource_id are the three values state reads
     * back, and null resource fields are what a free address looks like.
     */
    private String ip(String pool, String ip, String status, String resourceType, String resourceId) {
        String id = unique("ip");
        jdbcTemplate.update("insert into vm_ip (id, ip_pool_id, ip, mask, status, resource_type, resource_id) values (?, ?, ?, '255.255.255.0', ?, ?, ?)",
                id, pool, ip, status, resourceType, resourceId);
        return id;
    }

    private String server(String accountId, String status, String... ips) {
        String id = unique("vm");
        jdbcTemplate.update("insert into cloud_server (id, account_id, instance_id, instance_name, instance_status, ip_array) values (?, ?, ?, ?, ?, ?)",
                id, accountId, id, id, status, JSON.toJSONString(ips));
        servers.add(id);
        return id;
    }

    private Map<String, Object> ipRow(String id) {
        return jdbcTemplate.queryForMap("select status, resource_type, resource_id, order_item_id, gateway from vm_ip where id = ?", id);
    }

    /**
     * Arrays.asList rather than List.of, because resource_type and resource_id are often null and
     * List.of throws on null elements.
     */
    private List<String> state(String id) {
        Map<String, Object> row = ipRow(id);
        return Arrays.asList((String) row.get("status"), (String) row.get("resource_type"), (String) row.get("resource_id"));
    }

    /**
     * The create test passes a dummy id here and then looks the real id up by name.
     */
    private static Map<String, Object> poolBody(String id, String name, List<String> accountIds, List<String> networkIds) {
        return Map.of("id", id, "name", name, "accountIds", accountIds, "networkIds", networkIds);
    }

    /**
     * Column and table are spliced into the SQL text; only the pool id is a bind parameter, so
     * callers pass literal names only.
     */
    private List<String> links(String column, String table, String pool) {
        return jdbcTemplate.queryForList("select " + column + " from " + table + " where ip_pool_id = ?", String.class, pool);
    }

    /** A pool is created with its account and network links, edited and deleted with everything in it. */
    @Test
    void createEditAndDeleteAPool() throws Exception {
        MockHttpSession admin = admin();
        String first = account(), second = account();
        String name = "pool " + unique();
        // The body's id is not what the pool gets: the new row is found by its unique name and
        // then registered for cleanup.
        postAs(admin, "/ip/pool/add", poolBody("ignored", name, List.of(first), List.of("net-1")));
        String pool = jdbcTemplate.queryForObject("select id from vm_ip_pool where name = ?", String.class, name);
        pools.add(pool);
        assertEquals(List.of(first), links("cloud_account_id", "ip_pool_account", pool));
        assertEquals(List.of("net-1"), links("cloud_network_id", "network_ip_pool", pool));
        // A second add with the same name, empty id and no links must be refused with the
        // duplicate-pool message.
        assertTrue(failure(() -> postAs(admin, "/ip/pool/add", poolBody("", name, List.of(), List.of()))).contains("当前 IP 池已存在"));

        // Update replaces the links rather than adding to them: afterwards only the second account
        // and net-2 remain.
        postAs(admin, "/ip/pool/update", poolBody(pool, name + " edited", List.of(second), List.of("net-2")));
        assertEquals(name + " edited", jdbcTemplate.queryForObject("select name from vm_ip_pool where id = ?", String.class, pool));
        assertEquals(List.of(second), links("cloud_account_id", "ip_pool_account", pool));
        assertEquals(List.of("net-2"), links("cloud_network_id", "network_ip_pool", pool));

        // An address is added first, so the delete can be seen to remove the pool's addresses
        // along with it.
        ip(pool, "127.20.0.1", "available", null, null);
        getAs(admin, "/ip/pool/delete/{id}", pool);
        assertEquals(0, count("select count(*) from vm_ip_pool where id = ?", pool));
        assertEquals(List.of(), links("id", "vm_ip", pool));
        assertEquals(List.of(), links("id", "ip_pool_account", pool));
        assertEquals(List.of(), links("id", "network_ip_pool", pool));
        // Create, update and delete each leave one operation_log row for the pool, read back in
        // create_time order.
        assertEquals(List.of("新建", "更新", "删除"), jdbcTemplate.queryForList(
                "select operation from operation_log where resource_id = ? order by create_time", String.class, pool));
    }

    /** An account whose pools already hold one of the pool's addresses is refused, and nothing of the edit stays. */
    @Test
    void aPoolIsNotGivenToAnAccountThatHasItsAddresses() throws Exception {
        String account = account();
        ip(pool("taken " + unique(), account), "127.21.0.5", "available", null, null);
        String name = "overlapping " + unique();
        String overlapping = pool(name);
        ip(overlapping, "127.21.0.5", "available", null, null);

        // Linking the overlapping pool to that account is refused, and the checks after it show
        // that neither the account link nor the requested network link was written.
        String refused = failure(() -> postAs(admin(), "/ip/pool/update", poolBody(overlapping, name, List.of(account), List.of("net-3"))));
        // The message carries the account's name, "account " plus its id, as the account helper
        // set it.
        assertTrue(refused.contains("IP池不能分配给：account " + account), refused);
        assertEquals(List.of(), links("id", "ip_pool_account", overlapping));
        assertEquals(List.of(), links("id", "network_ip_pool", overlapping));
    }

    /** Pools with their accounts and networks, filtered by name, address or account; their capacity. */
    @Test
    void browsePools() throws Exception {
        String first = account(), second = account();
        String tag = unique();
        // withIps gets the network link and two addresses, one free and one used, so its capacity
        // later reads total 2 and used 1.
        String withIps = pool("browse a " + tag, first);
        String other = pool("browse b " + tag, second);
        jdbcTemplate.update("insert into network_ip_pool (id, cloud_network_id, ip_pool_id) values (?, 'net-4', ?)", "np-" + tag, withIps);
        ip(withIps, "127.22.0.1", "available", null, null);
        ip(withIps, "127.22.0.2", "used", "manual", null);
        MockHttpSession admin = admin();

        // A HashMap because the filter is changed between calls; sort=name lists "browse a" before
        // "browse b".
        Map<String, Object> filter = new HashMap<>();
        filter.put("name", tag);
        filter.put("sort", "name");
        JSONArray listed = JSON.parseObject(postAs(admin, "/ip/pool/list/1/10", filter)).getJSONArray("listObject");
        assertEquals(List.of(withIps, other), ids(listed.toJSONString()));
        assertEquals(List.of(first), listed.getJSONObject(0).getJSONArray("accountIds").toJavaList(String.class));
        assertEquals(List.of("net-4"), listed.getJSONObject(0).getJSONArray("networkIds").toJavaList(String.class));
        // An address held by a pool finds that pool; an address in no pool finds nothing.
        filter.put("ip", "127.22.0.2");
        assertEquals(List.of(withIps), ids(postAs(admin, "/ip/pool/list/1/10", filter)));
        filter.put("ip", "127.22.9.9");
        assertEquals(List.of(), ids(postAs(admin, "/ip/pool/list/1/10", filter)));
        filter.remove("ip");
        filter.put("accountId", second);
        assertEquals(List.of(other), ids(postAs(admin, "/ip/pool/list/1/10", filter)));
        // A fresh account with no pools gives an empty page.
        filter.put("accountId", account());
        assertEquals(List.of(), ids(postAs(admin, "/ip/pool/list/1/10", filter)));

        // JSONObject implements Map, so it equals Map.of when it holds the same keys with Integer
        // values.
        assertEquals(Map.of("total", 2, "used", 1), JSON.parseObject(getAs(admin, "/ip/pool/capacity/{id}", withIps)));
    }

    /** The export of the pools a name filter finds, one row per pool with its cells in column order. */
    @Test
    void exportPools() throws Exception {
        String first = account(), second = account();
        String tag = unique();
        pool("export a " + tag, first);
        pool("export b " + tag, second);

        Map<String, Object> export = new HashMap<>();
        // Each column pairs a field key with its header; the expected text is the header row, then
        // one row per pool in name order, with cells ended by ';' and rows by a newline.
        export.put("columns", List.of(Map.of("key", "name", "value", "名称"), Map.of("key", "account_name", "value", "云账号")));
        export.put("params", Map.of("name", tag, "sort", "name"));
        assertEquals("名称;云账号;\nexport a " + tag + ";account " + first + ";\nexport b " + tag + ";account " + second + ";\n",
                sheet(postForBytes(admin(), "/ip/exportIpPool", export)));
    }

    /** The pickers of pools for a network's account, a cloud network, and an account. */
    @Test
    void poolPickers() throws Exception {
        String account = account();
        String pool = pool("picker " + unique(), account);
        String networkId = unique("portgroup");
        String network = unique("net");
        // The network's cloud_credential_id is the account, and its network_id differs from the
        // row id: pool links use the row id, while the byNetwork lookup below takes account id
        // plus network_id.
        jdbcTemplate.update("insert into cloud_network (id, cloud_credential_id, network_id, network_name) values (?, ?, ?, 'network')", network, account, networkId);
        jdbcTemplate.update("insert into network_ip_pool (id, cloud_network_id, ip_pool_id) values (?, ?, ?)", unique("np"), network, pool);
        MockHttpSession admin = admin();
        // cloud_network is not in the cleanup lists, so the finally block deletes it even when an
        // assertion fails.
        try {
            JSONArray byAccount = JSON.parseObject(postAs(admin, "/ip/pool/listByNetwork/1/10", Map.of("cloudCredentialId", account))).getJSONArray("listObject");
            assertEquals(List.of(pool), ids(byAccount.toJSONString()));
            assertEquals(List.of(account), byAccount.getJSONObject(0).getJSONArray("accountIds").toJavaList(String.class));
            assertEquals(List.of(network), byAccount.getJSONObject(0).getJSONArray("networkIds").toJavaList(String.class));

            assertEquals(List.of(pool), ids(getAs(admin, "/ip/pool/byNetwork/{accountId}/{networkId}", account, networkId)));
            JSONArray ofAccount = JSON.parseArray(getAs(admin, "/ip/pool/account/{accountId}", account));
            assertEquals(List.of(pool), ids(ofAccount.toJSONString()));
            // The per-account picker tags each pool with the account it was asked for.
            assertEquals(account, ofAccount.getJSONObject(0).getString("accountId"));
        } finally {
            jdbcTemplate.update("delete from cloud_network where id = ?", network);
        }
    }

    /** The addresses of a pool in numeric order, filtered by status, and their export with the status label. */
    @Test
    void browseAndExportAddresses() throws Exception {
        String account = account();
        String pool = pool("addresses " + unique(), account);
        // Inserted out of order, with .10 before .9, so a text sort (.10, .2, .3, .9) would fail
        // the expected numeric order .2, .3, .9, .10.
        ip(pool, "127.23.0.10", "available", null, null);
        ip(pool, "127.23.0.9", "available", null, null);
        ip(pool, "127.23.0.2", "used", "vm", server(account, "Running", "127.23.0.2"));
        ip(pool, "127.23.0.3", "used", "manual", null);
        MockHttpSession admin = admin();

        Map<String, Object> filter = new HashMap<>();
        filter.put("ipPoolId", pool);
        List<String> listed = JSON.parseObject(postAs(admin, "/ip/list/1/10", filter)).getJSONArray("listObject").stream()
                .map(row -> ((JSONObject) row).getString("ip")).collect(Collectors.toList());
        assertEquals(List.of("127.23.0.2", "127.23.0.3", "127.23.0.9", "127.23.0.10"), listed);
        filter.put("status", "used");
        // The VM's address and the manual one are the two used rows, giving itemCount 2.
        assertEquals(2, JSON.parseObject(postAs(admin, "/ip/list/1/10", filter)).getLongValue("itemCount"));

        Map<String, Object> export = new HashMap<>();
        // The platform key is the status column; one row of each state is checked: used by a VM,
        // used by hand, free.
        export.put("columns", List.of(Map.of("key", "ip", "value", "IP"), Map.of("key", "platform", "value", "状态")));
        String sheet = sheet(postForBytes(admin, "/ip/exportIps/{id}", export, pool));
        for (String row : List.of("127.23.0.2;已分配;", "127.23.0.3;被占用;", "127.23.0.9;空闲;")) {
            // Each expected row is wrapped in newlines, so it must match a whole line.
            assertTrue(sheet.contains("\n" + row + "\n"), sheet);
        }
    }

    /** A range is added (gateway left out), addresses on a live VM are stored as used by it, the others are pinged; then an edit and a delete. */
    @Test
    void addEditAndDeleteAddresses() throws Exception {
        String account = account();
        String pool = pool("add " + unique(), account);
        String vm = server(account, "Running", "127.24.0.5");
        MockHttpSession admin = admin();
        Map<String, Object> range = new HashMap<>();
        range.put("newMode", "range");
        range.put("startIp", "127.24.0.1");
        range.put("endIp", "127.24.0.6");
        // The gateway equals the range start, and the expected rows begin at .2: the range .1 to
        // .6 yields five addresses with the gateway left out.
        range.put("gateway", "127.24.0.1");
        range.put("mask", "255.255.255.0");
        range.put("dns1", "127.0.0.53");
        postAs(admin, "/ip/add/{pool}", range, pool);
        // "order by ip" sorts as text, which matches numeric order here because every last octet
        // is one digit.
        assertEquals(List.of("127.24.0.2", "127.24.0.3", "127.24.0.4", "127.24.0.5", "127.24.0.6"),
                jdbcTemplate.queryForList("select ip from vm_ip where ip_pool_id = ? order by ip", String.class, pool));
        String onVm = jdbcTemplate.queryForObject("select id from vm_ip where ip_pool_id = ? and ip = '127.24.0.5'", String.class, pool);
        // Straight after the add, the VM's address already belongs to that VM, before any ping has
        // run.
        assertEquals(Arrays.asList("used", "vm", vm), state(onVm));
        // The ping runs after the add returns, so the test waits until all four other loopback
        // addresses answer and are marked used by ping; the VM's address must keep its VM state
        // through it.
        await("the ping of the new addresses", () -> count("select count(*) from vm_ip where ip_pool_id = ? and status = 'used' and resource_type = 'ping'", pool) == 4);
        assertEquals(Arrays.asList("used", "vm", vm), state(onVm));

        Map<String, Object> single = new HashMap<>();
        single.put("newMode", "single");
        single.put("ip", "127.24.0.4");
        // Adding a single address the pool already has is refused, and the message names it.
        assertTrue(failure(() -> postAs(admin, "/ip/add/{pool}", single, pool)).contains("IP已存在: 127.24.0.4"));

        // An edit that sends only the gateway changes it and leaves status and VM ownership as
        // they were.
        postAs(admin, "/ip/update", Map.of("id", onVm, "gateway", "127.24.0.254"));
        assertEquals("127.24.0.254", ipRow(onVm).get("gateway"));
        assertEquals(Arrays.asList("used", "vm", vm), state(onVm));
        getAs(admin, "/ip/delete/{id}", onVm);
        assertEquals(0, count("select count(*) from vm_ip where id = ?", onVm));
    }

    /** Reserving by hand, and enabling after the ping, VM and order checks. */
    @Test
    void reserveAndEnableAddresses() throws Exception {
        String account = account();
        String pool = pool("enable " + unique(), account);
        String free = ip(pool, "fe80::61%1", "available", null, null);
        String answering = ip(pool, "127.25.0.1", "used", "manual", null);
        String onVm = ip(pool, "fe80::62%1", "used", "manual", null);
        String vm = server(account, "Running", "fe80::62%1");
        // An order hold has an empty resource_id and an order_item_id, set just below.
        String ordered = ip(pool, "fe80::63%1", "used", "order", "");
        jdbcTemplate.update("update vm_ip set order_item_id = 'order-item' where id = ?", ordered);
        MockHttpSession admin = admin();

        // Reserving sets resource_type to manual; releasing clears both resource fields.
        postAs(admin, "/ip/change/status", Map.of("id", free, "ip", "fe80::61%1", "status", "used"));
        assertEquals(Arrays.asList("used", "manual", null), state(free));
        postAs(admin, "/ip/change/status", Map.of("id", free, "ip", "fe80::61%1", "status", "available"));
        assertEquals(Arrays.asList("available", null, null), state(free));

        assertTrue(failure(() -> postAs(admin, "/ip/change/status", Map.of("id", answering, "ip", "127.25.0.1", "status", "available")))
                .contains("检查到所选IP正在被其他设备使用"));
        // A refused release leaves the row unchanged.
        assertEquals(Arrays.asList("used", "manual", null), state(answering));

        assertTrue(failure(() -> postAs(admin, "/ip/change/status", Map.of("id", onVm, "ip", "fe80::62%1", "status", "available")))
                .contains("检查到所选IP已被虚拟机使用"));
        // The refusal also records the VM as the holder: the row, inserted as manual, now reads
        // used by vm with the server's id.
        assertEquals(Arrays.asList("used", "vm", vm), state(onVm));

        assertTrue(failure(() -> postAs(admin, "/ip/change/status", Map.of("id", ordered, "ip", "fe80::63%1", "status", "available")))
                .contains("检查到所选IP已被审批中的订单占用"));
        // The order hold keeps its order_item_id after the refusal.
        assertEquals("order-item", ipRow(ordered).get("order_item_id"));
    }

    /** A ping scan of one pool marks answering free addresses as used by ping and leaves held ones alone. */
    @Test
    void pingScanOfAPool() throws Exception {
        String account = account();
        String pool = pool("ping " + unique(), account);
        String free = ip(pool, "127.26.0.1", "available", null, null);
        String vm = server(account, "Running", "127.26.0.2");
        String onVm = ip(pool, "127.26.0.2", "used", "vm", vm);
        String manual = ip(pool, "127.26.0.3", "used", "manual", null);
        // The body is the bare pool id, not a map.
        postAs(admin(), "/ip/ping", pool);
        // Only the free loopback address changes; the VM-held and manual rows keep their state.
        assertEquals(Arrays.asList("used", "ping", null), state(free));
        assertEquals(Arrays.asList("used", "vm", vm), state(onVm));
        assertEquals(Arrays.asList("used", "manual", null), state(manual));
    }

    /** Automatic job: the nightly ping scan of every pool runs on the ping thread pool. */
    @Test
    void nightlyPingJob() throws Exception {
        // A pool with no account holding a single free loopback address.
        String pool = pool("nightly " + unique());
        String free = ip(pool, "127.27.0.1", "available", null, null);
        // The job scans every pool, so the test is skipped if any free or ping-marked address lies
        // off this machine; in the pattern, the escaped \% matches a literal '%' before the '1'.
        assumeTrue(count("select count(*) from vm_ip where (status = 'available' or resource_type = 'ping')"
                + " and ip not like '127.%' and ip not like 'fe80::%\\%1'") == 0, "the job would ping addresses off this machine");
        long pools = count("select count(*) from vm_ip_pool");
        long start = System.currentTimeMillis();
        ipPoolJob.pingIpJob();
        // The deadline allows 11 s per pool and 5 s more; with 3 pools that is 3 × 11000 + 5000 =
        // 38000 ms after start.
        long end = start + pools * 11000 + 5000;
        // Polls every 200 ms until the free address is marked by ping, failing once the deadline
        // has passed.
        while (!"ping".equals(ipRow(free).get("resource_type"))) {
            assertTrue(System.currentTimeMillis() < end, "the job did not ping the pool");
            Thread.sleep(200);
        }
        assertEquals(Arrays.asList("used", "ping", null), state(free));
        // the job sleeps 10 s after each pool; let it finish the others before their tests go on
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
    }

    /** Automatic job: pool addresses follow the addresses that live VMs report. */
    @Test
    void ipUsageSyncJob() {
        String account = account();
        String pool = pool("sync " + unique(), account);
        // The Running VM reports .1; the Deleted one reports .5.
        String vm = server(account, "Running", "127.28.0.1");
        server(account, "Deleted", "127.28.0.5");
        String nowOnVm = ip(pool, "127.28.0.1", "available", null, null);
        // "old-vm" matches no server, so the sync frees its address.
        String vmGone = ip(pool, "127.28.0.2", "used", "vm", "old-vm");
        String manual = ip(pool, "127.28.0.3", "used", "manual", null);
        String ordered = ip(pool, "127.28.0.4", "used", "order", "");
        String onDeletedVm = ip(pool, "127.28.0.5", "used", "vm", "deleted-vm");

        // Expected afterwards: a free address on a live VM becomes used by it; addresses of
        // missing VMs become free, including .5, which only a Deleted server reports; manual and
        // order holds are left alone.
        syncIpPoolService.syncIpStatus();
        assertEquals(Arrays.asList("used", "vm", vm), state(nowOnVm));
        assertEquals(Arrays.asList("available", null, null), state(vmGone));
        assertEquals(Arrays.asList("used", "manual", null), state(manual));
        assertEquals(Arrays.asList("used", "order", ""), state(ordered));
        assertEquals(Arrays.asList("available", null, null), state(onDeletedVm));
    }
}
