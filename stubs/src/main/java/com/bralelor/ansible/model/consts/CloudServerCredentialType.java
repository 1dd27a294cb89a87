/*
 * Only two login kinds exist.
 */
package com.bralelor.ansible.model.consts;

/** Stand-in for the Ansible runner's client library (com.bralelor.ansible): how a machine's credential logs in. */
public enum CloudServerCredentialType {
    KEY, PASSWORD
}
