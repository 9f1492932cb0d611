package com.solrevex.obsavo.proxy.controller.request;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A Spark job for the submit server, sent as JSON: the main class, application name and resource,
 * the Spark configuration and the application arguments.
 */
@Data
@NoArgsConstructor
@SuperBuilder
public class SparkSubmitRequest {

    private String mainClass;
    private String appName;
    private String appResource;
    private Map<String, String> config;
    private List<String> appArgs;

}
