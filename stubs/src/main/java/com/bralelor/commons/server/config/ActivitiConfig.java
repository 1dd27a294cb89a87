package com.bralelor.commons.server.config;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.RepositoryService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): runs Activiti's engine in-process on the
 * program's database and hands out its RepositoryService as bean "activitiRepositoryService".
 */
@Configuration
public class ActivitiConfig {

    @Bean
    public ProcessEngine activitiProcessEngine(DataSource dataSource) throws SQLException {
        // the engine looks its tables up in this database only, not in every database of the server
        String catalog;
        try (Connection connection = dataSource.getConnection()) {
            catalog = connection.getCatalog();
        }
        return ProcessEngineConfiguration.createStandaloneProcessEngineConfiguration()
                .setDataSource(dataSource)
                .setDatabaseType("mysql")
                .setDatabaseCatalog(catalog)
                .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE)
                .buildProcessEngine();
    }

    @Bean
    public RepositoryService activitiRepositoryService(ProcessEngine activitiProcessEngine) {
        return activitiProcessEngine.getRepositoryService();
    }
}
