package com.solrevex.obsavo.proxy.controller.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A Spark job submitted on behalf of a Kerberos principal, whose keytab travels Base64-encoded.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "keytab")
@NoArgsConstructor
@SuperBuilder
public class KerberizedSparkSubmitRequest extends SparkSubmitRequest {

    private String principal;
    private String keytab;

}
