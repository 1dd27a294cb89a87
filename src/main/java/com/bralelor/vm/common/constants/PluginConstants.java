/*
 * Holds plugin keys and enums: the password-change policy key and its choices, the key and
 * placeholder for dynamic attribute values, and platform and image-region enums that each map a
 * constant to a fixed string.
 */
package com.bralelor.vm.common.constants;

public class PluginConstants {
    public static final String CHANGE_PASSWORD_POLICY = "changePasswordPolicy";

    /**
     * 属性值动态的 key
     */
    public static final String DYNAMIC_EXPRESSION = "expression";
    /**
     *  动态属性值无意义
     */
    public static final String FLAG_FOR_NULL_VALUE = "only-a-flag";


    /**
     * 修改密码策略
     */
    public enum PasswordPolicy {
        dontChange,
        changeTemplateUserPwd,
        changGuestUserPwd
    }

    /**
     * 云平台
     */
    public enum PLATFORM{
        /**
         * getName returns this constructor string, not the enum name VSPHERE.
         */
        VSPHERE("bralelor-vsphere-plugin");


        private String name ;


        PLATFORM(String name) {
            this.name = name ;
        }
        public String getName() {
            return name;
        }
    }

    public enum IMAGE_REGION {
        VSPHERE("CONTENT_ALL");
        private String name;

         IMAGE_REGION(String name){this.name=name;}

        public String getName() {
            return name;
        }

        /**
         * setName overwrites the field on the single shared VSPHERE constant, so every later
         * caller of getName in the JVM sees the change.
         */
        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Display text for automatic placement by a vSphere DRS cluster.
     */
    public static final String DRS_ALLOCATION_POLICY_DESC = "自动选择(vSphere DRS集群自动分配)";


}
