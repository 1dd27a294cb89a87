package com.bralelor.commons.server.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): registers the platform's mappers (base and
 * ext); the vm module scans its own package in MybatisConfig.
 */
@Configuration
@MapperScan(basePackages = "com.bralelor.commons.server.base.mapper", sqlSessionFactoryRef = "sqlSessionFactory")
public class CommonsMapperConfig {
}
