/*
 * Holds one immutable Outcome, which AnsibleService builds and reads back through getStdOut and
 * getMsg.
 */
package com.bralelor.ansible.model;

/** Stand-in for the Ansible runner's client library (com.bralelor.ansible): a task of the runner and how it ended. */
public class TaskResult {
    private final Outcome result;

    public TaskResult(Outcome result) {
        this.result = result;
    }

    public Outcome getResult() {
        return result;
    }

    /** How a finished task ended: success, standard output and message. */
    public static class Outcome {
        private final boolean success;
        private final String stdout;
        private final String msg;

        public Outcome(boolean success, String stdout, String msg) {
            this.success = success;
            this.stdout = stdout;
            this.msg = msg;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getStdout() {
            return stdout;
        }

        public String getMsg() {
            return msg;
        }
    }
}
