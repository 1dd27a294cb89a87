/*
 * Turns IPv4 addresses into 32-bit numbers held in a long, so ranges can be walked by counting,
 * then turns them back into dotted text; it also pings candidates to find a free one. Both
 * getIpRange forms go through range, and the subnet form first clips the bounds to the subnet.
 */
package com.bralelor.vm.utils;

import com.bralelor.vm.base.domain.VmIp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * IPv4 ranges and the ping check used when handing out pool addresses.
 */
public class IpUtil {

    /**
     * Every address from startIp to endIp, both included; empty when endIp is below startIp.
     */
    public static List<String> getIpRange(String startIp, String endIp) {
        return range(toLong(startIp), toLong(endIp), -1);
    }

    /**
     * The addresses of startIp..endIp that are host addresses of the subnet given by gateway and
     * mask: the network and broadcast addresses, the gateway itself and anything outside the
     * subnet are left out. mask is dotted ("255.255.255.0") or a prefix length ("24").
     */
    public static List<String> getIpRange(String startIp, String endIp, String gateway, String mask) {
        // Prefix form: "24" gives 0xFFFFFFFF << 8 masked to 32 bits, i.e. 0xFFFFFF00; the final
        // mask drops the bits shifted above bit 31.
        long maskBits = mask.contains(".") ? toLong(mask) : (0xFFFFFFFFL << (32 - Integer.parseInt(mask.trim()))) & 0xFFFFFFFFL;
        long gatewayIp = toLong(gateway);
        long network = gatewayIp & maskBits;
        long broadcast = network | (~maskBits & 0xFFFFFFFFL);
        return range(Math.max(toLong(startIp), network + 1), Math.min(toLong(endIp), broadcast - 1), gatewayIp);
    }

    /**
     * The first address that does not answer within 3 seconds, i.e. is not taken by another
     * device; null when all of them answer.
     */
    public static VmIp getConnectableIp(List<VmIp> vmIps) {
        for (VmIp vmIp : vmIps) {
            if (!isReachable(vmIp.getIp())) {
                return vmIp;
            }
        }
        return null;
    }

    private static boolean isReachable(String ip) {
        try {
            return InetAddress.getByName(ip).isReachable(3000);
        } catch (IOException e) {
            // An address that cannot be resolved or pinged is treated as unreachable, so
            // getConnectableIp returns it as free.
            return false;
        }
    }

    private static List<String> range(long start, long end, long skip) {
        List<String> ips = new ArrayList<>();
        for (long ip = start; ip <= end; ip++) {
            // A skip of -1 never equals a real address, since addresses run from 0 up.
            if (ip != skip) {
                ips.add(toIp(ip));
            }
        }
        return ips;
    }

    private static long toLong(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("IP格式错误: " + ip);
        }
        long value = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("IP格式错误: " + ip);
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    private static String toIp(long value) {
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
