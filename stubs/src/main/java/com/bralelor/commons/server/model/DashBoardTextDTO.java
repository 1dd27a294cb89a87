package com.bralelor.commons.server.model;

/** Stand-in for the platform's shared library (com.bralelor.commons): a labelled count on the dashboard. */
public class DashBoardTextDTO {
    private final String name;
    private final int value;
    private final String color;

    public DashBoardTextDTO(String name, int value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
