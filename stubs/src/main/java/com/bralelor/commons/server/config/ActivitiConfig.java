package com.bralelor.commons.server.config;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.RepositoryService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import javax.sql.DataSource;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): runs Activiti's engine in-process on the
 * program's database and hands out its RepositoryService as bean "activitiRepositoryService".
 */
@Configuration
public class ActivitiConfig {

    @Bean
    public ProcessEngine activitiProcessEngine(DataSource dataSource) {
        return ProcessEngineConfiguration.createStandaloneProcessEngineConfiguration()
                .setDataSource(dataSource)
                .setDatabaseType("mysql")
                .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE)
                .buildProcessEngine();
    }

    @Bean
    public RepositoryService activitiRepositoryService(ProcessEngine activitiProcessEngine) {
        return activitiProcessEngine.getRepositoryService();
    }
}
