/*
 * MyBatis mapper for dashboard chart statistics, where each method returns ChartData rows or a
 * single count. Parameters are bound by the names given in @Param, so the mapped statements refer
 * to them as start, end, type and instanceStatus.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.commons.server.model.ChartData;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExtChartStatisticMapper {

    List<ChartData> selectOrder(@Param("start") String startDate, @Param("end") String endDate);

    List<ChartData> selectMachine(@Param("start") String startDate, @Param("end") String endDate);

    /**
     * Beside the start and end strings, this takes a list of instance status strings that is bound
     * as instanceStatus.
     */
    List<ChartData> selectServer(@Param("start") String startDate, @Param("end") String endDate, @Param("instanceStatus") List<String> instanceStatus);

    List<ChartData> selectOrderTrend(@Param("type") String type);

    List<ChartData> selectMachineTrend(@Param("type") String type);

    /**
     * Takes the same start, end and instanceStatus parameters as selectServer, but returns one int
     * instead of rows.
     */
    int countExpireServer(@Param("start") String startDate, @Param("end") String endDate, @Param("instanceStatus") List<String> instanceStatus);
}
