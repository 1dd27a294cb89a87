package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): text colours of dashboard figures. */
public enum DashboardColor {
    BLACK("#303133"), RED("#F56C6C");

    private final String color;

    DashboardColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
