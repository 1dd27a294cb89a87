/*
 * Resource pool constants: DRS modes, each tied to a flag string, with a lookup from that string,
 * and the capacity kinds CPU, memory and disk.
 */
package com.bralelor.vm.common.constants;

public class ResourcePoolConstants {



    public enum DrsType {
        vmware("drs-flag"),
        f2c("f2c-drs-flag"),
        manual("manual");
        private String value ;
        DrsType(String value) {
            this.value = value ;
        }

        public String getValue() {
            return value;
        }
        public static String keyWord= "host";
        /**
         * Matches on the flag value, not the enum name, ignoring case. "DRS-FLAG" gives vmware,
         * but "vmware", null or any unknown string falls through to f2c.
         */
        public static DrsType fromType(String type) {
                for (DrsType drsType : values()) {
                    if (drsType.getValue().equalsIgnoreCase(type)) {
                        return drsType;
                    }
                }
                return f2c;
        }
    }

    public enum CapacityType {
        CPU ,
       MEMORY ,
       DISK ;
    }

}
