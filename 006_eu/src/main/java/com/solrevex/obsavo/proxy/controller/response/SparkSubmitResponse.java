package com.solrevex.obsavo.proxy.controller.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The YARN application id of a submitted Spark job and the exit code of its submission.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SparkSubmitResponse {

    private String applicationId;
    private int exitCode;

}
