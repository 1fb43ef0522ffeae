/*
 * Spring configuration that turns on @Async method handling and registers the auto-proxy creator
 * that wraps beans with advisors.
 */
package com.jalrenor.retention.config;

import lombok.NoArgsConstructor;

import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
@NoArgsConstructor
public class ServiceBeansConfig {

    /**
     * Applies the advisor beans, BundleFeatureToggleAdvisor among them, to the other beans.
     */
    @Bean
    public static DefaultAdvisorAutoProxyCreator advisorAutoProxyCreator() {
        // Declared static so Spring can create this bean post-processor without first
        // instantiating ServiceBeansConfig.
        return new DefaultAdvisorAutoProxyCreator();
    }
}
