package com.jalrenor.retention.config;

import lombok.NoArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
@NoArgsConstructor
public class ServiceBeansConfig {
}
